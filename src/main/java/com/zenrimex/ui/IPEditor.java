package com.zenrimex.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * One-line field for typing an IPv4 address (digits and dots only).
 */
public class IPEditor extends AppCompatEditText {

    public IPEditor(Context context) {
        super(context);
        init();
    }

    public IPEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
    }

    public String getIpText() {
        return getText() == null ? "" : getText().toString().trim();
    }

    public boolean isValid() {
        return isValid(getIpText());
    }

    /**
     * True for a dotted IPv4 address: four numbers 0-255 of at most three digits.
     */
    public static boolean isValid(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
