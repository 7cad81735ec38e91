package com.drabelor.graphics;

import android.graphics.Color;

/**
 * Useful utils to manipulate colors
 */
public class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Darkens a color by lowering its lightness by a given fraction.
     *
     * @param color Color to darken
     * @param fraction Darken fraction, between 0.0 and 1.0
     * @return darker color
     */
    public static int darken(int color, float fraction) {
        // Lightness drops by the fraction itself, not by a share of it: 0.2 takes L from 0.6 to
        // 0.4.
        if (fraction < 0) {
            fraction = 0;
        }

        if (fraction > 1) {
            fraction = 1;
        }

        float[] hsv = new float[3];
        float[] hsl = new float[3];

        // Alpha is kept apart because HSV carries none.
        int alpha = Color.alpha(color);

        Color.colorToHSV(color, hsv);
        HSVtoHSL(hsv, hsl);
        hsl[2] -= fraction;
        HSLtoHSV(hsl, hsv);
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Mixes two colors
     *
     * @param color1 source color that is 100% when dial is at 1.0f
     * @param color2 source color that is 100% when dial is at 0.0f
     * @param dial the weight value, clamped to between 0.0 and 1.0
     * @return the mixed color
     */
    public static int mix(int color1, int color2, float dial) {
        if (dial < 0) {
            dial = 0;
        }

        if (dial > 1) {
            dial = 1;
        }

        // With equal alphas the weight equals delta and ratioColor1 equals dial. For example, dial
        // 0.25 mixes red 200 with red 100 to give 125.
        float delta = 2 * dial - 1;       // Range [-1, 1]
        float alphaGap = (Color.alpha(color1) - Color.alpha(color2)) / 255f; // Alpha value of RGBA
        // The ternary avoids dividing by zero when delta * alphaGap is -1.
        float weight = (delta * alphaGap == -1) ? delta : (delta + alphaGap) / (1 + delta * alphaGap);

        float ratioColor1 = (1 + weight) / 2;
        float ratioColor2 = (float) 1 - ratioColor1;

        int red = (int) (Color.red(color1) * ratioColor1 + Color.red(color2) * ratioColor2);
        int green = (int) (Color.green(color1) * ratioColor1 + Color.green(color2) * ratioColor2);
        int blue = (int) (Color.blue(color1) * ratioColor1 + Color.blue(color2) * ratioColor2);
        int alpha = (int) (Color.alpha(color1) * dial + (1 - dial) * Color.alpha(color2));

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Converts an HSV-type color vector to its corresponding HSL-type color vector. Saturation,
     * value and lightness are normalized (between 0.0 and 1.0); hue is passed through unchanged.
     *
     * @param hsv the HSV color as input
     * @param hsl the HSL equivalent as output
     */
    public static void HSVtoHSL(float[] hsv, float[] hsl) {
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        // Example: pure red, HSV (0, 1, 1), gives lightness 1 before halving and saturation 1, so
        // the result is HSL (0, 1, 0.5).
        float newL = (2 - s) * v;
        s = s * v;
        float denom = (newL <= 1) ? newL : 2 - newL;
        s = (denom == 0) ? 0 : s / denom;
        newL /= 2;

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = newL;
    }

    /**
     * Converts an HSL-type color vector to its corresponding HSV-type color vector. Saturation,
     * lightness and value are normalized (between 0.0 and 1.0); hue is passed through unchanged.
     *
     * @param hsl the HSL color as input
     * @param hsv the HSV equivalent as output
     */
    public static void HSLtoHSV(float[] hsl, float[] hsv) {
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];

        // The inverse of the HSVtoHSL example: HSL (0, 1, 0.5) gives s 0.5, V 1 and S 1.
        s = s * ((l < 0.5) ? l : 1 - l);
        float newV = l + s;
        float newS = (newV == 0) ? 0 : (2 * s) / newV;

        hsv[0] = h;
        hsv[1] = newS;
        hsv[2] = newV;
    }
}
