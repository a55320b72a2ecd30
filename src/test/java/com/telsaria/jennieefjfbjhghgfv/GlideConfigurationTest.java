/*
 * Checks under Robolectric that the Glide instance built for the test application decodes images
 * as PREFER_ARGB_8888, reading the format through reflection.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsDecodeFormat() throws Exception {
        // Glide.get reads the GlideModule meta-data from the manifest; without the module the
        // format would be Glide's default, PREFER_RGB_565. Glide 3.7.0 keeps its getter package-private.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod finds the method even though it is not public, and setAccessible must
        // come before invoke or the call fails with IllegalAccessException.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
