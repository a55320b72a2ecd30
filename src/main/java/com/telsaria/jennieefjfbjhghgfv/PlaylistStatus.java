/*
 * Lists the states in order: UNKNOWN, then the loading, expanding and saving runs, each made of a
 * running state followed by its outcomes.
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * State of a playlist manager's last load, expand or save. Stored and broadcast by name(), so the
 * constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
