/*
 * Lets a client in the same process reach a local service through its binder, without the binder
 * itself keeping the service reachable.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client in the same process casts the IBinder it
 * receives to this class and takes the service from serviceReference. The reference is weak, so it
 * does not keep a destroyed service alive and get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Package-private, so only code in this package can read the service out of the binder.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
