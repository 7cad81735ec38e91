/*
 * Shows or hides the soft keyboard through the activity's InputMethodManager, and does nothing
 * when the activity or view is null.
 */
package com.drabelor.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    private KeyboardUtils() {}

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            // Hiding needs a window token, so nothing happens when no view has focus.
            View focused = activity.getCurrentFocus();
            if (focused != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    public static void showSoftKeyboard(final Activity activity, final View view) {
        if (activity != null && view != null) {
            // Posted to the view's queue, so focus and the show request run later on the UI thread
            // instead of during this call.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }
}
