package com.fenletec.smartkiosk.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class FloatInputFilter implements InputFilter {

    private float min;
    private float max;

    public FloatInputFilter(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Returns null to accept the edit and "" to reject it.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate value is the text as it would be after the edit: source[start, end)
            // put in place of dest[dstart, dend).
            String newVal = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
            // A lone "." is inserted as "0.".
            if (".".equals(newVal)) return "0.";
            // A lone "-" is accepted so a negative value can be started.
            if ("-".equals(newVal)) return null;
            float input = Float.parseFloat(newVal);
            // Between zero and the range are the values a number passes through while it is typed
            // digit by digit, e.g. "1" on the way to "15" in 10 to 100, so they are accepted too.
            if (isInRange(Math.min(min, 0), Math.max(max, 0), input)) return null;
        } catch (NumberFormatException e) {}
        return "";
    }

    private boolean isInRange(float low, float high, float value) {
        return value >= low && value <= high;
    }
}
