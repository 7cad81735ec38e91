/*
 * Runs two Robolectric tests on widget views: a text field with ZipFormattingTextWatcher attached,
 * and a SignatureView laid out at 200 by 100 and fed one touch stroke.
 */
package com.drabelor.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void zipFieldKeepsFiveOrNineDigits() {
        EditText zip = new EditText(RuntimeEnvironment.getApplication());
        zip.addTextChangedListener(new ZipFormattingTextWatcher());
        // Four digits stay as typed; appending "4a1" then drops the letter and puts a hyphen after
        // the fifth digit.
        zip.setText("9720");
        assertEquals("9720", zip.getText().toString());
        zip.getText().append("4a1");
        assertEquals("97204-1", zip.getText().toString());
        // Replacing the whole text drops the spaces and keeps only nine digits, so "97204 12345
        // 67" becomes 97204 and 1234.
        zip.setText("97204 12345 67");
        assertEquals("97204-1234", zip.getText().toString());
    }

    @Test
    public void signatureIsEmptyUntilDrawnAndAfterClear() {
        SignatureView signature = new SignatureView(RuntimeEnvironment.getApplication());
        // The layout width set here is what the bitmap's width is checked against below.
        signature.layout(0, 0, 200, 100);
        assertTrue(signature.isEmpty());
        long now = SystemClock.uptimeMillis();
        // A down, move and up 10 ms apart make one stroke, each handed straight to onTouchEvent.
        signature.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
        signature.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        signature.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 150, 40, 0));
        assertFalse(signature.isEmpty());
        assertEquals(200, signature.getBitmap().getWidth());
        signature.clear();
        assertTrue(signature.isEmpty());
    }
}
