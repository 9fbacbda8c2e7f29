/*
 * Stand-in for RenderScript, part of the Android host that doesn't compute under Robolectric: a
 * Robolectric shadow of the Allocation calls BlurActivity.blurBitmap makes. The allocation keeps
 * its own copy of the bitmap's pixels, which ShadowScriptIntrinsicBlur reads and writes, and
 * copyTo hands them back to a bitmap. Registered in robolectric.properties.
 */
package com.torvavik.stubs.renderscript;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Allocation.class)
public class ShadowAllocation {

    int width, height;
    int[] pixels;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = Shadow.directlyOn(Allocation.class, "createFromBitmap",
                from(RenderScript.class, rs), from(Bitmap.class, bitmap));
        ShadowAllocation shadow = Shadow.extract(allocation);
        shadow.width = bitmap.getWidth();
        shadow.height = bitmap.getHeight();
        shadow.pixels = new int[shadow.width * shadow.height];
        bitmap.getPixels(shadow.pixels, 0, shadow.width, 0, 0, shadow.width, shadow.height);
        return allocation;
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
