// Stand-in for AndroidX appcompat's AlertDialog: the platform AlertDialog and its Builder.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
