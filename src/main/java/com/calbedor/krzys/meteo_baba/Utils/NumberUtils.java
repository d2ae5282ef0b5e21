/*
 * Formats floats as fixed-decimal text, whatever the device locale.
 */
package com.calbedor.krzys.meteo_baba.Utils;

import java.util.Locale;

public class NumberUtils {

    /** The value rounded to that many decimals, with a dot, as Float.parseFloat reads it. */
    public static String getFormattedValue(float value, int decimals) {
        // e.g. (-5.2f, 0) gives "-5".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
