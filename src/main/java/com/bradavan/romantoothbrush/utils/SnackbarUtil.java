/*
 * Shows short Snackbars with white text on a red background for alerts or a green background for
 * information.
 */
package com.bradavan.romantoothbrush.utils;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public class SnackbarUtil {
    private static final int ALERT = 0xFFD32F2F; // 红色：警告
    private static final int INFO = 0xFF388E3C; // 绿色：提示

    public static void ShowShortAlertSnackbar(View view, String message) {
        show(view, message, ALERT);
    }

    public static void ShowShortInfoSnackbar(View view, String message) {
        show(view, message, INFO);
    }

    private static void show(View view, String message, int color) {
        // A null message shows an empty bar, because SpannableString would fail on null.
        SpannableString text = new SpannableString(message == null ? "" : message);
        // The span covers the whole text, so the theme's text color does not apply.
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        // Colors this bar's own view only, so other Snackbars keep their default look.
        snackbar.getView().setBackgroundColor(color);
        snackbar.show();
    }
}
