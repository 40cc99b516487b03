/*
 * Builds a toast whose view is a white, centred TextView on bg_toast, all inside a main-looper
 * post, so callers on worker threads get the same result as the UI thread.
 */
package com.talrarex.client.view.toast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.talrarex.client.R;

/**
 * Short toast with the app's rounded background. Callable from any thread: it is shown from the
 * main looper.
 */
public class ToastCustom {

    public static void showToast(Context context, String text) {
        // The application context keeps the queued toast from holding an activity; the given
        // context is the fallback when there is none.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() -> {
            TextView textView = new TextView(appContext);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            // Padding is 12 dp, so at density 2.0 it is 24 px above and below and 48 px at the
            // sides.
            int padding = (int) (12 * appContext.getResources().getDisplayMetrics().density);
            textView.setPadding(padding * 2, padding, padding * 2, padding);
            textView.setBackgroundResource(R.drawable.bg_toast);
            Toast toast = new Toast(appContext);
            toast.setView(textView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
