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
            // The candidate value is source appended to the whole current text.
            String newVal = dest.toString() + source.toString();
            // A lone "." is inserted as "0.".
            if (".".equals(newVal)) return "0.";
            // A lone "-" is accepted so a negative value can be started.
            if ("-".equals(newVal)) return null;
            float input = Float.parseFloat(newVal);
            if (isInRange(min, max, input)) return null;
        } catch (NumberFormatException e) {}
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        return c >= a && c <= b;
    }
}
