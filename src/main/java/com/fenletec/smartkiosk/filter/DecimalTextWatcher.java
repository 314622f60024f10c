/*
 * Formats the number typed into one EditText while the user types, grouping the whole part and
 * keeping at most two fraction digits. onTextChanged records whether the new text contains the
 * decimal separator, and afterTextChanged reads that flag to choose a pattern, rewrites the field
 * and moves the cursor to the end. The static toNumber and toString convert between grouped text
 * and numbers with the same two patterns. As a focus listener, it also moves the cursor to the end
 * when the field gains focus.
 */
package com.fenletec.smartkiosk.filter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DecimalTextWatcher implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Both patterns are static and shared by every instance: longFormat groups by thousands and
     * has no fraction, while floatFormat allows up to two fraction digits.
     */
    private static DecimalFormat longFormat = new DecimalFormat("###,###");
    private static DecimalFormat floatFormat = new DecimalFormat("###,###.##");
    private EditText editText;
    private boolean isFloat;
    public DecimalTextWatcher(EditText editText) {
        this.editText = editText;
    }
    /**
     * Grouping separators are removed before parsing, so with comma grouping "1,234.5" is parsed
     * as 1234.5. Text that does not start with a number gives 0 instead of an exception.
     */
    public static Number toNumber(String stringValue) {
        Number number;
        try {
            number = floatFormat.parse(stringValue.replace(String.valueOf(floatFormat.getDecimalFormatSymbols().getGroupingSeparator()), ""));
        } catch (ParseException e) {
            number = 0;
        }
        return number;
    }
    /**
     * A value whose float and int forms are equal is written without a fraction, so 1500 becomes
     * "1,500" and 2.5 becomes "2.5".
     */
    public static String toString(Number numberValue) {
        if (numberValue.floatValue() == numberValue.intValue()) {
            return longFormat.format(numberValue);
        } else {
            return floatFormat.format(numberValue);
        }
    }
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }
    /**
     * afterTextChanged only receives the Editable, so the float or whole choice is stored here
     * from the latest text.
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence.toString().contains(String.valueOf(floatFormat.getDecimalFormatSymbols().getDecimalSeparator()))) {
            isFloat = true;
        } else {
            isFloat = false;
        }
    }
    public void afterTextChanged(Editable editable) {
        // setText would call this watcher again and recurse, so the watcher is detached while it
        // rewrites the field and attached again at the end.
        editText.removeTextChangedListener(this);
        String text = editable.toString();
        Number numberValue = toNumber(editable.toString());
        if (isFloat) {
            // Formatting drops a trailing separator, so it is added back. "12." stays "12." and
            // the next digit can still be typed.
            if (text.endsWith(String.valueOf(floatFormat.getDecimalFormatSymbols().getDecimalSeparator()))) {
                editText.setText(floatFormat.format(numberValue) + floatFormat.getDecimalFormatSymbols().getDecimalSeparator());
            } else {
                // Zeros typed at the end of the fraction are kept, up to floatFormat's two digits,
                // so "1.0" can go on to "1.05".
                DecimalFormat typedFormat = (DecimalFormat) floatFormat.clone();
                // The digit count is the text length minus the separator index minus one, capped
                // at 2. For "1.50" that is 4 - 1 - 1 = 2, so the field keeps "1.50" instead of
                // showing "1.5".
                typedFormat.setMinimumFractionDigits(Math.min(floatFormat.getMaximumFractionDigits(), text.length() - text.indexOf(floatFormat.getDecimalFormatSymbols().getDecimalSeparator()) - 1));
                editText.setText(typedFormat.format(numberValue));
            }
        } else {
            editText.setText(longFormat.format(numberValue));
        }
        // setText moves the cursor to the start, so it is put back at the end where typing
        // continues.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            final EditText editText = (EditText) view;
            // The selection is posted to run after the current focus callback has finished,
            // instead of being applied inside it.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setSelection(editText.getText().length());
                }
            });
        }
    }
}
