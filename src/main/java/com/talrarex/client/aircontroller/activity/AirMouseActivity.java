/*
 * Turns the phone into an air mouse for a remote screen. Rotation-vector readings become yaw and
 * pitch changes in degrees. These are scaled by a user-set sensitivity into pixel offsets inside
 * the on-screen mouse area and sent as move events through the server from TouchServerHolder.
 * Touching the area sends a press or release at the current cursor position, and motion while
 * pressed is sent as a drag instead of a hover. The area size is read only after layout and stays
 * zero until then. A volume slider mirrors the remote volume received over the event bus and sends
 * the user's changes after a short pause.
 */
package com.talrarex.client.aircontroller.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.event.VolumeEvent;

import org.simple.eventbus.Subscriber;

/**
 * 空中鼠标，可发送中控屏模拟鼠标点击和移动事件
 */
public class AirMouseActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {

    private static final String TAG = AirMouseActivity.class.toString();
    /**
     * Used only to delay volume sends; onDestroy clears it so no send runs after the screen is
     * gone.
     */
    private Handler handler = new Handler();

    private SeekBar volumeSeekBar;

    private TextView sensitivityLabel;

    private SeekBar sensitivitySeekBar;

    //灵敏度
    private int sensitivity;
    //鼠标区域宽高
    private int mouseWidth = 0;
    /**
     * Both stay zero until the layout callback in onCreate runs, and distanceToPixels and the
     * cursor clamping scale by them.
     */
    private int mouseHeight = 0;
    //鼠标所在位置坐标
    private int cursorX, cursorY;
    //触摸或滑动鼠标左键状态
    private boolean touching;

    // SensorManager：用来管理传感器，注册、解注册与获取传感器列表
    private SensorManager sensorManager;
    // Sensor：获取传感器信息
    private Sensor rotationSensor;

    // 垂直偏摆角
    private float[] orientationAngles = new float[3];
    /**
     * A 4x4 buffer filled by getRotationMatrixFromVector; getOrientation accepts either 9 or 16
     * elements.
     */
    private float[] rotationMatrix = new float[16];
    /**
     * The first rotation reading is compared against the zeroed orientationAngles, so its delta is
     * meaningless and is not applied.
     */
    private boolean firstRotationEvent = true;

    // 上次旋转记录的时间
    private float lastTimestamp;

    // 三个弧度方向上总体旋转的弧度
    private float[] angle = new float[3];

    // 三个方向上每次转动的弧度
    private float[] angleDelta = new float[3];

    //鼠标移动区域
    private RelativeLayout mouseLayout;

    @Override
    public void onClick(View view) {
        // With no server every button is ignored, including close and keyboard.
        if (TouchServerHolder.getServer() == null) return;
        switch (view.getId()) {
            case R.id.air_mouse_back:
                TouchServerHolder.getServer().clickFunction(4);
                break;
            case R.id.air_mouse_home:
                TouchServerHolder.getServer().clickFunction(3);
                break;
            case R.id.air_mouse_keyboard:
                startActivity(new Intent(this, AirKeyboardActivity.class));
                break;
            case R.id.air_mouse_close:
                finish();
                break;
            case R.id.air_mouse_click:
                tapCenter();
                break;
            default:
                break;
        }

    }

    /**
     * 获取中控屏当前音量回调
     *
     * @param volumeEvent 音量事件
     */
    @Subscriber(tag = "VolumeEventMsg")
    public void handleVolumeEventMsg(VolumeEvent volumeEvent) {
        LogUtils.d(TAG, "handleVolumeEventMsg max volume = " + volumeEvent.getMaxVolume() + " volume = " + volumeEvent.getVolume());
        // The max is set before the progress because SeekBar clamps progress to the current max. A
        // programmatic change arrives with fromUser false, so the volume listener does not echo it
        // back to the remote.
        volumeSeekBar.setMax(volumeEvent.getMaxVolume());
        volumeSeekBar.setProgress(volumeEvent.getVolume());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_mouse);

        volumeSeekBar = findViewById(R.id.air_mouse_volume_seek);
        sensitivityLabel = findViewById(R.id.air_mouse_sensitivity_text);
        sensitivitySeekBar = findViewById(R.id.air_mouse_sensitivity_seek);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Defaults to 100, which gives a factor of 10 in distanceToPixels and passes 1.0 to the
        // label.
        sensitivity = (int) SharedPreferencesUtil.getData("SENSIBILITY", 100);
        sensitivitySeekBar.setProgress(sensitivity);
        sensitivityLabel.setText(getString(R.string.air_mouse_sensitivity, (float) sensitivity / 100));

        //onCreate中的方法是在view的layout加载前执行的，这里获取不到view的measureWidth与measureHeight其他方法也获取不到
        mouseLayout = findViewById(R.id.air_mouse_area);
        // The posted runnable runs after the first layout pass, when the measured size is known.
        mouseLayout.post(new Runnable() {
            @Override
            public void run() {
                mouseWidth = mouseLayout.getMeasuredWidth();
                mouseHeight = mouseLayout.getMeasuredHeight();

                // The cursor starts at the centre, the same point tapCenter taps.
                cursorX = mouseWidth / 2;
                cursorY = mouseHeight / 2;
                //模拟单击鼠标区域中间
                tapCenter();
            }
        });
        //处理鼠标在触摸区域拖动
        mouseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The finger's own position is ignored: the event is placed at the sensor-driven
                // cursor and copies only the action.
                MotionEvent mouseEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), event.getAction(), cursorX, cursorY, 0);
                // Only DOWN and UP are forwarded. The touching flag makes moveCursor send drags
                // between them and hovers otherwise.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (TouchServerHolder.getServer() != null) {
                        TouchServerHolder.getServer().touchDown(mouseEvent, mouseWidth, mouseHeight);
                    }
                    touching = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (TouchServerHolder.getServer() != null) {
                        TouchServerHolder.getServer().touchUp(mouseEvent, mouseWidth, mouseHeight);
                    }
                    touching = false;
                }
                // Returning true for every action keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });

        //1.5秒主动获得中控屏当前音量
        volumeSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TouchServerHolder.getServer() != null) {
                    TouchServerHolder.getServer().getRemoteVolume();
                }
            }
        }, 1500);

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic changes so only user drags are saved.
                if (!fromUser) return;

                sensitivity = progress;
                SharedPreferencesUtil.putData("SENSIBILITY", sensitivity);
                sensitivityLabel.setText(getString(R.string.air_mouse_sensitivity, (float) sensitivity / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Each user change cancels the pending send and schedules a new one 200 ms
                    // later. A quick slide from 3 to 7 therefore sends only 7, once the bar has
                    // rested for 200 ms.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TouchServerHolder.getServer() != null) {
                                TouchServerHolder.getServer().setRemoteVolume(progress);
                            }
                        }
                    }, 200);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * 点击屏幕中间位置
     */
    private void tapCenter() {
        if (TouchServerHolder.getServer() == null) return;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        LogUtils.d(TAG, "mMouseViewWidth is " + mouseWidth + " mMouseViewHeight is " + mouseHeight);

        // The tap goes to the area centre, not to cursorX/cursorY. If it runs before layout, both
        // sizes are zero and the tap lands at 0,0.
        MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, mouseWidth / 2, mouseHeight / 2, 0);
        TouchServerHolder.getServer().touchDown(downEvent, mouseWidth, mouseHeight);

        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mouseWidth / 2, mouseHeight / 2, 0);
        TouchServerHolder.getServer().touchUp(upEvent, mouseWidth, mouseHeight);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //只处理单指触摸
        if (ev.getPointerCount() != 1) {
            // Returning false drops multi-finger events before any view receives them.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so sensor events arrive only while the screen
        // is in the foreground.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the rotation-vector sensor is registered here.
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // sensor的类型是陀螺仪？
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // The first gyroscope sample only records its timestamp, because there is no interval
            // to multiply by yet.
            if (lastTimestamp != 0) {
                // 将纳秒换算为秒
                final float dT = (event.timestamp - lastTimestamp) * 1.0E-9f;
                // 通过角速度和时间乘积计算该方向上的偏转弧度
                angle[0] += event.values[0] * dT;
                angle[1] += event.values[1] * dT;
                angle[2] += event.values[2] * dT;

                // 计算每次转动行为的弧度
                angleDelta[0] = event.values[0] * dT;
                angleDelta[1] = event.values[1] * dT;
                angleDelta[2] = event.values[2] * dT;

                float deltaXDegree = (float) Math.toDegrees(angleDelta[0]);
                float deltaYDegree = (float) Math.toDegrees(angleDelta[1]);
                float deltaZDegree = (float) Math.toDegrees(angleDelta[2]);

                // Rotation about Z drives horizontal movement and rotation about X drives vertical
                // movement, both negated before scaling.
                if (isSignificantMotion(deltaZDegree, deltaXDegree)) {
                    LogUtils.d(TAG, "angleZ is " + deltaZDegree + " x distance is " + distanceToPixels(-deltaZDegree, mouseWidth) + " angleX is " + deltaXDegree +
                            " y distance is " + distanceToPixels(-deltaXDegree, mouseHeight));
                    moveCursor(distanceToPixels(-deltaZDegree, mouseWidth), distanceToPixels(-deltaXDegree, mouseHeight));
                }

            }
            // 记录下此次timestamp
            lastTimestamp = event.timestamp;

        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // 将传感器返回的旋转矩阵向量计算出偏摆角等角度，并换成弧度
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // orientationAngles still holds the previous reading at this point, so it must be read
            // before getOrientation overwrites it.
            float oldAzimuth = (float) Math.toDegrees(orientationAngles[0]);
            float oldPitch = (float) Math.toDegrees(orientationAngles[1]);

            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // 相对Z轴的偏转角度
            float currentAzimuth = (float) Math.toDegrees(orientationAngles[0]);
            // 相对X轴的偏转角度
            float currentPitch = (float) Math.toDegrees(orientationAngles[1]);

            // A heading crossing ±180 is taken the short way round, e.g. 179 to -179 is +2
            // degrees, not -358.
            float deltaAzimuth = currentAzimuth - oldAzimuth;
            if (deltaAzimuth > 180) {
                deltaAzimuth -= 360;
            } else if (deltaAzimuth < -180) {
                deltaAzimuth += 360;
            }
            float pitchDelta = currentPitch - oldPitch;

            // Both deltas are applied when either one passes the filter.
            if (isSignificantMotion(deltaAzimuth, pitchDelta) && !firstRotationEvent) {
                moveCursor(distanceToPixels(deltaAzimuth, mouseWidth), distanceToPixels(pitchDelta, mouseHeight));
            }
            firstRotationEvent = false;
        }
    }

    /**
     * 鼠标在方向上的移动距离和滑动角度按比例计算
     *
     * @param degrees 方向上的移动角度
     * @param section 鼠标区域宽高
     * @return 方向上的移动距离
     */
    private int distanceToPixels(float degrees, int section) {
        // sensitivity/20 is integer division, so 100 gives 5 + 5 = 10. With a width of 1000 and 2
        // degrees: 1000 * 2 * 10 / 300 = 66.67, which truncates toward zero to 66 pixels, and -2
        // degrees gives -66.
        return (int) (section * degrees * (5 + sensitivity / 20) / 300);
    }

    /**
     * 旋转矢量变化到x、y某方向大于 0.2 小于 10 认为当前鼠标有响应操作
     *
     * @param x x方向上旋转矢量变化
     * @param y y方向上旋转矢量变化
     * @return 当前旋转传感表现是否需要更新鼠标在界面上的移动
     */
    private boolean isSignificantMotion(float x, float y) {
        // An axis counts only when its change is strictly between 0.2 and 10 degrees. Smaller and
        // larger changes are both filtered out, e.g. 0.1 and 12 on the two axes gives false.
        return (Math.abs(x) > 0.2f && Math.abs(x) < 10f) || (Math.abs(y) > 0.2f && Math.abs(y) < 10f);

    }

    /**
     * 移动鼠标位置并限制在鼠标区域内，同步鼠标状态到中控屏
     *
     * @param x x方向移动距离
     * @param y y方向移动距离
     */
    private void moveCursor(int x, int y) {
        // Offsets are added and then clamped to the inclusive range 0..width and 0..height.
        cursorX = cursorX + x;
        cursorY = cursorY + y;
        if (cursorX < 0) {
            cursorX = 0;
        } else if (cursorX > mouseWidth) {
            cursorX = mouseWidth;
        }
        if (cursorY < 0) {
            cursorY = 0;
        } else if (cursorY > mouseHeight) {
            cursorY = mouseHeight;
        }
        MotionEvent mouseEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cursorX, cursorY, 0);
        // While the finger is down the move is sent as a drag; otherwise it is sent as a hover
        // move.
        if (touching) {
            if (TouchServerHolder.getServer() != null) {
                TouchServerHolder.getServer().touchMove(mouseEvent, mouseWidth, mouseHeight);
            }
        } else {
            if (TouchServerHolder.getServer() != null) {
                TouchServerHolder.getServer().mouseMove(mouseEvent, MotionEvent.ACTION_MOVE, 0, mouseWidth, mouseHeight);
            }
        }
    }

    @Override
    protected int getFragmentContentId() {
        return 0;
    }
}
