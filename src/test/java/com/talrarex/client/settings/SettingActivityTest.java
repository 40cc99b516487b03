/*
 * Starts SettingActivity with a "CONNECT" extra and checks the device-name dialog rules, the note
 * pen and reverse control switches, which rows show for connected and base-product runs, and the
 * log information dialog. Tests write Constant statics and shared preferences, and reset() puts
 * the three statics they change back afterwards. Dialogs are reached through
 * ShadowDialog.getLatestDialog after idling the main looper.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrarex.client.R;
import com.talrarex.client.activity.SettingActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void reset() {
        // These statics outlive a single test, so each one is restored.
        Constant.isBaseProduct = false;
        Constant.CAST_REVERSE_CONTROL = false;
        Constant.deviceName = Build.MODEL;
    }

    private SettingActivity start(boolean connected) {
        Intent intent = new Intent().putExtra("CONNECT", connected);
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private EditText openNameDialog(SettingActivity activity) {
        activity.findViewById(R.id.ll_change_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's input field. confirm finds tv_define through this field's root view, so it
        // presses the button of the same dialog.
        return dialog.findViewById(R.id.et_input_cast_code);
    }

    private void confirm(EditText field) {
        field.getRootView().findViewById(R.id.tv_define).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceNameIsStoredTrimmed() {
        SettingActivity activity = start(false);
        EditText field = openNameDialog(activity);
        field.setText("  Living room  ");
        confirm(field);
        // Surrounding spaces are trimmed in both the stored preference and Constant.deviceName.
        assertEquals("Living room", SharedPreferencesUtil.getData("DEVICE_NAME", ""));
        assertEquals("Living room", Constant.deviceName);
    }

    @Test
    public void deviceNameRules() {
        SettingActivity activity = start(false);
        EditText field = openNameDialog(activity);
        // blank text cannot be confirmed
        field.setText("   ");
        confirm(field);
        // Reading back the "none" default proves the blank entry stored nothing.
        assertEquals("none", SharedPreferencesUtil.getData("DEVICE_NAME", "none"));
        // longer text is cut to 20 characters
        field.setText("abcdefghijklmnopqrstuvwxyz");
        // The field itself enforces the limit: 26 letters become the first 20,
        // "abcdefghijklmnopqrst".
        assertEquals(20, field.getText().length());
        confirm(field);
        assertEquals("abcdefghijklmnopqrst", SharedPreferencesUtil.getData("DEVICE_NAME", ""));
    }

    /** A current name over 20 characters opens cut to 20, and a touch on the text focuses the field. */
    @Test
    public void longNameOpensCutAndTheFieldTakesTouches() {
        Constant.deviceName = "abcdefghijklmnopqrstuvwxyz";
        // The preset 26-letter name must appear cut to 20 when the dialog opens.
        EditText field = openNameDialog(start(false));
        assertEquals("abcdefghijklmnopqrst", field.getText().toString());
        // Focus is cleared first, so any focus afterwards has to come from the touch.
        field.clearFocus();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands at x = 5, halfway down the field.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 5, field.getHeight() / 2f, 0);
            field.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue(field.isFocused());
    }

    @Test
    public void notePenSwitchIsStored() {
        SettingActivity activity = start(false);
        View notePen = activity.findViewById(R.id.cb_note_pen);
        notePen.performClick();
        // Each click flips the stored flag. Passing the opposite default to getData proves a value
        // was actually written.
        assertEquals(Boolean.TRUE, SharedPreferencesUtil.getData("CAST_NOTE_PEN", false));
        notePen.performClick();
        assertEquals(Boolean.FALSE, SharedPreferencesUtil.getData("CAST_NOTE_PEN", true));
    }

    @Test
    public void reverseControlOpensAccessibilitySettingsWhenServiceIsNotRunning() {
        SettingActivity activity = start(false);
        // With no accessibility service running under the test, turning reverse control on sets
        // the flag and opens the accessibility settings screen.
        activity.findViewById(R.id.cb_reverse_control).performClick();
        assertTrue(Constant.CAST_REVERSE_CONTROL);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next.getAction());
    }

    @Test
    public void rowsFollowConnectionAndProduct() {
        SettingActivity activity = start(true);
        // When connected, the rename row is hidden and a tips row is shown in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_change_name).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_change_devices_name_tips).getVisibility());
        Constant.isBaseProduct = true;
        // The product flag is read when the activity is built, so a new activity is started after
        // changing it.
        activity = start(true);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_change_devices_name_tips).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_reverse_control).getVisibility());
        // isShown is false because the switch's parent layout is gone.
        assertFalse(activity.findViewById(R.id.cb_reverse_control).isShown());
    }

    @Test
    public void logInformationOpensWithoutWifiAddress() {
        SettingActivity activity = start(false);
        activity.findViewById(R.id.tv_log_manager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView address = ShadowDialog.getLatestDialog().findViewById(R.id.tv_ipaddress);
        // The test runs with no Wi-Fi address available, yet the dialog still opens and fills this
        // field with non-empty text.
        assertFalse(address.getText().toString().isEmpty());
    }
}
