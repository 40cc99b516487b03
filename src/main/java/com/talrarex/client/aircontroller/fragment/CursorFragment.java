/*
 * Forwards touches on a full-area layout to the ControllerListener as mouse events and draws a
 * cursor image under the finger. Each event moves the cursor and restarts a 60 ms hide timer, so
 * the cursor shows only while events keep arriving.
 */
package com.talrarex.client.aircontroller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrarex.client.R;
import com.talrarex.client.aircontroller.activity.AirControllerActivity;

public class CursorFragment extends Fragment {

    private AirControllerActivity.ControllerListener listener;
    private RelativeLayout layout;
    ImageView cursorView;

    public void setListener(AirControllerActivity.ControllerListener listener) {
        this.listener = listener;
    }

    /**
     * These values are passed unchanged with every event to onMouseEvent, and are taken from the
     * layout's measured size in onCreateView.
     */
    private int width = 0, height = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cursor, null);

        layout = view.findViewById(R.id.layout_cursor);
        cursorView = view.findViewById(R.id.cursor);

        layout.setOnTouchListener(null);
        width = layout.getMeasuredWidth();
        height = layout.getMeasuredHeight();

        layout.setOnTouchListener(new View.OnTouchListener() {

            float touchX = 0;
            float touchY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a listener the event is not consumed and no cursor is drawn; with one,
                // the listener's return value decides whether the rest of the gesture keeps
                // reaching this view.
                if (listener != null) {
                    touchX = event.getX();
                    touchY = event.getY();
                    showCursor(CursorFragment.this, (int) touchX, (int) touchY);
                    return listener.onMouseEvent(event, width, height);
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Used only to post and cancel HideCursorTask; no messages are sent, so handleMessage adds
     * nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    static void showCursor(CursorFragment fragment, int x, int y) {
        fragment.cursorView.bringToFront();
        fragment.cursorView.setVisibility(View.VISIBLE);
        fragment.cursorView.setX(x);
        fragment.cursorView.setY(y);
        // Cancelling before posting keeps at most one hide pending: with moves every 16 ms the
        // cursor stays up, and it disappears 60 ms after the last event.
        fragment.handler.removeCallbacksAndMessages(null);
        fragment.handler.postDelayed(new HideCursorTask(fragment), 60);
    }
}
