/*
 * Shows the current wall-clock time, down to the millisecond, in the floating overlay window that
 * XFloatView provides, and refreshes it about every 100 ms while the overlay is attached. The
 * superclass constructor calls initView and initHandler, so the text view and the timer handler
 * exist before attach is called. attach starts the update loop with message 0, and detach removes
 * both message kinds to stop it.
 */
package com.gardelia.usb.floatView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import com.talrarex.client.R;

public class ClockFloatView extends XFloatView {
    /**
     * Has no initializer because the superclass constructor assigns it through initView, and a
     * Java field initializer would run afterwards and overwrite it.
     */
    private TextView timeView;
    private Handler timerHandler;
    public ClockFloatView(Context context) {
        super(context);
    }

    @Override
    public void detach() {
        super.detach();
        // Both message codes are removed because the first tick uses 0 and every later tick uses
        // 1.
        timerHandler.removeMessages(0);
        timerHandler.removeMessages(1);

    }

    @Override
    protected void initView() {
        Chronometer chronometer = findView(R.id.chronometer);
        timeView=findView(R.id.tv_time);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeView.getLayoutParams();
        // Shrinks the time text to one pixel square, so it is still laid out and updated but takes
        // almost no space beside the chronometer.
        params.width = 1;
        params.height = 1;
        timeView.setLayoutParams(params);
    }

    @Override
    protected void initHandler() {
        timerHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Queues the next tick before doing any work, so each message schedules the one
                // after it and the loop keeps running until detach.
                timerHandler.sendEmptyMessageDelayed(1, 100);
                Calendar now = Calendar.getInstance();
                // Formats as hours:minutes:seconds and then milliseconds, for example 14:05:09
                // 042; no locale is given, so the default locale applies.
                String time = String.format("%02d:%02d:%02d %03d", now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND));
                timeView.setText(time);
                return false;
            }
        });
    }

    @Override
    public void attach() {
        super.attach();
        // The first tick comes after 5 ms, and each tick then queues the next.
        timerHandler.sendEmptyMessageDelayed(0, 5);

    }
}
