package com.drabelor.app;

import android.view.KeyEvent;

/**
 * Listens for key down events
 */
public interface OnKeyDownListener {
    /**
     * Called when a key down event has occurred.
     *
     * @param keyCode The value in event.getKeyCode().
     * @param event The description of the key event.
     *
     * @return If you handled the event, return true. If you want to allow the event to be handled
     * by the next receiver, return false.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
