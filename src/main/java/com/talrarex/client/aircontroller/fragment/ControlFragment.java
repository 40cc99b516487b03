/*
 * Turns touches on two app-slot buttons into click and long-click calls on the activity's
 * ControllerListener, and labels the buttons with the activity's two custom apps. A press
 * schedules a 700 ms message keyed by button id; handleMessage reports a long click if that
 * message fires, and a lift before then reports a click. setListener must run before the first
 * touch. The fragment is also registered with EventBus from onCreate until onDestroy.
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
import android.widget.Button;

import com.talrarex.client.R;
import com.talrarex.client.aircontroller.activity.AirControllerActivity;
import com.talrarex.client.entity.AppInfo;

import org.simple.eventbus.EventBus;

public class ControlFragment extends Fragment {


    private AirControllerActivity.ControllerListener listener;
    AppInfo leftApp = null;
    AppInfo rightApp = null;
    private Button leftButton, rightButton;

    public void setListener(AirControllerActivity.ControllerListener listener) {
        this.listener = listener;
    }

    /**
     * msg.what carries the id of the held button, which onAppSlotLongClick receives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listener.onAppSlotLongClick(msg.what);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts a timer keyed by the button id; it fires as a long click
                    // unless ACTION_UP or ACTION_CANCEL clears it first.
                    handler.sendEmptyMessageDelayed(v.getId(), 700);
                    break;
                case MotionEvent.ACTION_UP:
                    // A pending message means 700 ms have not yet passed, so this is a short
                    // click; once the long click has fired, the lift does nothing. The removal
                    // clears every pending message, including one for the other button.
                    if (handler.hasMessages(v.getId())) {
                        handler.removeCallbacksAndMessages(null);
                        listener.onAppSlotClick(v.getId());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // An abandoned press neither clicks nor long-clicks.
                    handler.removeMessages(v.getId());
                    break;
            }
            // Returning true consumes the whole gesture, so the buttons' own click handling never
            // runs.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, null);
        leftButton = view.findViewById(R.id.air_control_one_key);
        rightButton = view.findViewById(R.id.air_control_two_key);
        leftButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume so the labels follow slot changes made while the fragment was
        // hidden; a null slot keeps the button's current text.
        leftApp = ((AirControllerActivity) getActivity()).getCustomAppOne();
        rightApp = ((AirControllerActivity) getActivity()).getCustomAppTwo();
        if (leftApp != null) {
            leftButton.setText(leftApp.getName());
        }
        if (rightApp != null) {
            rightButton.setText(rightApp.getName());
        }
    }
}
