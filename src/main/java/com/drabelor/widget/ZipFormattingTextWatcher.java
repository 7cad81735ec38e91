package com.drabelor.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a ZIP code field in the form 12345 or 12345-6789: only digits are kept, at most nine,
 * with a dash after the fifth when more follow.
 */
public class ZipFormattingTextWatcher implements TextWatcher {
    private boolean mFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below calls this watcher again; that call has nothing to change.
        if (mFormatting) {
            return;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length() && digits.length() < 9; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() > 5) {
            digits.insert(5, '-');
        }
        if (!digits.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), digits);
            mFormatting = false;
        }
    }
}
