package com.obsatix.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view's layout for the soft keyboard: what the keyboard covers is the part of the root
 * view below the window's visible frame.
 */
public class KeyboardHelper {
    public interface OnKeyboardShowListener {
        void onShowKeyboard(int keyboardHeight);

        void onClosedKeyboard();
    }

    /**
     * Reports the keyboard's height each time the layout finds it open, and once when it closes.
     * Less than a sixth of the root view's height is taken for system bars, not a keyboard.
     */
    public static void listenerKeyboardForView(final View view, final OnKeyboardShowListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mShown = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                view.getWindowVisibleDisplayFrame(visible);
                int rootHeight = view.getRootView().getHeight();
                int keyboardHeight = rootHeight - visible.bottom;
                if (keyboardHeight > rootHeight / 6) {
                    mShown = true;
                    listener.onShowKeyboard(keyboardHeight);
                } else if (mShown) {
                    mShown = false;
                    listener.onClosedKeyboard();
                }
            }
        });
    }
}
