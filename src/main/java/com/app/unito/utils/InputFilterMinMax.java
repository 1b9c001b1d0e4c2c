package com.app.unito.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    /**
     * dot_num is the allowed count of digits after the dot; plus_minus 0 leaves the minus-sign
     * shortcut off.
     */
    private float min, max;
    private int dot_num = 1;
    private int plus_minus = 0;

    public InputFilterMinMax(String min, String max) {
        this.min = Float.valueOf(min);
        this.max = Float.valueOf(max);
    }

    /**
     * Returning null keeps the typed text, "" rejects it, anything else replaces it; any parse
     * error rejects the input.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        try {
            // A leading dot becomes "0."
            if (source.equals(".") && dest.toString().length() == 0) {
                return "0.";
            }

            // If - sign is given
            if (plus_minus == 1 && source.equals("-") && start == 0) {
                return "-";
            }

            // Block a second leading zero
            if (source.equals("0") && start == 0 && dest.toString().equals("0")) {
                return "";
            }

            // Block input once the allowed number of digits after the dot is reached
            if (dest.toString().contains(".")) {
                int dot_index = dest.toString().indexOf(".");
                // With dot_num 1, dest "12.5" has substring ".5" of length 2, so any further key
                // is refused, even one typed before the dot.
                if (dest.toString().substring(dot_index).length() == (dot_num + 1)) {
                    return "";
                }
            }
            // The text is tested as if the new characters were appended, even when the cursor sits
            // elsewhere.
            String input = dest.toString() + source.toString();
            float input_flot = Float.valueOf(input);
            if (isInRange(min, max, input_flot))
                return null;
        } catch (Exception e) {
        }

        return "";
    }

    //    When min value is 100, values below 100 are accepted while typing
    private boolean isInRange(float a, float b, float value) {
        // With min 100, e.g. "1" then "10" must pass to reach "150"; this lets values below 100
        // through entirely.
        if (min == 100) {
            if (value < 100) {
                return true;
            }
        }
        // The bounds may be given in either order.
        return b > a ? value >= a && value <= b : value >= b && value <= a;
    }
}
