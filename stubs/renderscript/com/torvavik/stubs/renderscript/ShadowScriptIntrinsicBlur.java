/*
 * Stand-in for RenderScript, part of the Android host that doesn't compute under Robolectric: a
 * Robolectric shadow of the ScriptIntrinsicBlur calls BlurActivity.blurBitmap makes. forEach
 * really blurs the input allocation's pixels into the output's, with a Gaussian of the set
 * radius, one pass across and one down, edges clamped. Registered in robolectric.properties.
 */
package com.torvavik.stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        ShadowAllocation in = Shadow.extract(input);
        ShadowAllocation out = Shadow.extract(output);
        int reach = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * reach + 1];
        double sum = 0;
        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        int[] across = pass(in.pixels, in.width, in.height, weights, 1, 0);
        out.pixels = pass(across, in.width, in.height, weights, 0, 1);
    }

    /** One blur pass along (dx, dy), each of the four channels on its own. */
    private static int[] pass(int[] src, int width, int height, double[] weights, int dx, int dy) {
        int reach = weights.length / 2;
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double[] channels = new double[4];
                for (int k = -reach; k <= reach; k++) {
                    int sx = Math.min(width - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(height - 1, Math.max(0, y + k * dy));
                    int color = src[sy * width + sx];
                    for (int c = 0; c < 4; c++) {
                        channels[c] += weights[k + reach] * ((color >>> (c * 8)) & 0xFF);
                    }
                }
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (int) Math.round(channels[c]) << (c * 8);
                }
                dst[y * width + x] = color;
            }
        }
        return dst;
    }
}
