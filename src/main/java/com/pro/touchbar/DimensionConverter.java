package com.pro.touchbar;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension string such as "48dp" or "12sp" into pixels for the given display.
 */
public class DimensionConverter {

    private static final Pattern DIMENSION = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*(px|dp|dip|sp|pt|in|mm)\\s*$");

    /**
     * Throws IllegalArgumentException when the string is not a number followed by one of px, dp,
     * dip, sp, pt, in or mm.
     */
    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a dimension: " + dimension);
        }
        float value = Float.parseFloat(matcher.group(1));
        int unit;
        switch (matcher.group(3)) {
            case "px":
                unit = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "sp":
                unit = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                unit = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                unit = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                unit = TypedValue.COMPLEX_UNIT_MM;
                break;
            default:
                unit = TypedValue.COMPLEX_UNIT_DIP;
                break;
        }
        return TypedValue.applyDimension(unit, value, metrics);
    }
}
