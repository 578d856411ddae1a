package com.example.myapplication;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class SystemBarInsets {

    private SystemBarInsets() {
    }

    /**
     * Pads root by the system bar insets on every side, on top of the layout's own padding. The
     * original padding is captured once, so repeated inset passes recompute from it instead of
     * stacking.
     */
    static void apply(View root) {
        final int initialLeft = root.getPaddingLeft();
        final int initialTop = root.getPaddingTop();
        final int initialRight = root.getPaddingRight();
        final int initialBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    initialLeft + bars.left,
                    initialTop + bars.top,
                    initialRight + bars.right,
                    initialBottom + bars.bottom);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }
}
