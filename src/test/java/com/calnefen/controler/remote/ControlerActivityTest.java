/*
 * Robolectric tests of the remote control screen. Each one drives ControlerActivity with touches,
 * keys, gyroscope samples or modes pushed by the device, and reads back the JSON commands the
 * device received. The @Before method connects and registers a gyroscope sensor before the
 * activity is built. types() lists the type of every command, and inputs(mode) keeps the values of
 * type 3000 commands in one mode. Several steps advance the main looper and also sleep in real
 * time, because gesture timeouts follow the looper clock while the send throttles follow the wall
 * clock.
 */
package com.calnefen.controler.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calnefen.controler.ControlerActivity;
import com.calnefen.controler.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 4 to 7 on the remote control screen, checked by what the stand-in device receives.
 */
public class ControlerActivityTest extends RemoteTestBase {
    private ControlerActivity activity;
    private ActivityController<ControlerActivity> controller;
    /**
     * The fake gyroscope is created once per test instance. The same object is registered with the
     * sensor manager and then used as the source of every event.
     */
    private Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @Before
    public void openRemote() throws Exception {
        // The link must exist before setup, so the screen opens already connected.
        connect();
        // The sensor has to be added before the activity is built, so the activity can find it
        // when it registers for sensor events.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gyroscope);
        controller = Robolectric.buildActivity(ControlerActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void gesturesAndVolumeKeysSendKeyCommands() throws Exception {
        View pad = current();
        long t = SystemClock.uptimeMillis();
        // Fling up, then left.
        touch(pad, MotionEvent.ACTION_DOWN, t, 300, 600);
        touch(pad, MotionEvent.ACTION_MOVE, t + 10, 300, 450);
        touch(pad, MotionEvent.ACTION_UP, t + 20, 300, 300);
        // Idling 400 ms of looper time lets any pending gesture timeout fire before the next
        // gesture starts.
        idle(400);
        t = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, t, 400, 300);
        touch(pad, MotionEvent.ACTION_MOVE, t + 10, 250, 300);
        touch(pad, MotionEvent.ACTION_UP, t + 20, 100, 300);
        idle(400);
        // Tap, confirmed once the double-tap time has passed.
        t = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, t, 200, 200);
        touch(pad, MotionEvent.ACTION_UP, t + 30, 200, 200);
        idle(400);
        // Double tap.
        t = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, t, 200, 200);
        touch(pad, MotionEvent.ACTION_UP, t + 30, 200, 200);
        // The second down comes 100 ms after the first, within the double-tap window.
        touch(pad, MotionEvent.ACTION_DOWN, t + 100, 200, 200);
        touch(pad, MotionEvent.ACTION_UP, t + 130, 200, 200);
        idle(400);
        // Long press.
        t = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, t, 200, 200);
        // Holding the finger down for 1000 ms of looper time passes the long-press timeout before
        // the finger is lifted.
        idle(1000);
        touch(pad, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 200, 200);
        idle(400);
        // One press, down then up, changes the volume once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

        waitFor(() -> inputs(0).size() >= 7, 3000);
        // The test expects exactly seven key commands in mode 0, one for each action above and in
        // the same order.
        assertEquals("[1000, 1002, 1004, 1005, 1008, 1006, 1007]", inputs(0).toString());
    }

    @Test
    public void touchpadMouseInputAndModesPushedByTheDevice() throws Exception {
        // This button switches the screen to the touchpad, and the app sends a 3002 command when
        // it does.
        activity.findViewById(R.id.title_right_btn).performClick();
        waitFor(() -> types().contains(3002), 3000);
        drag(current(), 100, 100, 180, 140);
        waitFor(() -> inputs(2).size() == 1, 3000);
        // Dragging from (100,100) to (180,140) gives dx 80 and dy 40, which begin the first move
        // value.
        assertEquals("[80,40,", inputs(2).get(0).toString().substring(0, 7));

        // When the device pushes mode 3, the screen switches to the mouse and answers with a 10001
        // command.
        device.pushMode(3);
        waitFor(() -> types().contains(10001), 3000);
        drag(current(), 100, 100, 180, 140);
        waitFor(() -> inputs(3).size() == 1, 3000);
        // The mouse halves vertical moves.
        assertEquals("[80,20,", inputs(3).get(0).toString().substring(0, 7));

        device.pushMode(1);
        // Mode 1 opens the text dialog. The send action on its field transmits the typed text in
        // mode 1.
        waitFor(() -> activity.findViewById(R.id.dialog_input_et) != null, 3000);
        EditText input = (EditText) activity.findViewById(R.id.dialog_input_et);
        input.setText("hello tv");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> inputs(1).contains("hello tv"), 3000);

        device.pushClose();
        waitFor(() -> activity.isFinishing(), 3000);
        // A close pushed by the device finishes the screen with result code 1001.
        assertEquals(1001, shadowOf(activity).getResultCode());
    }

    @Test
    public void gyroTurnsSendKeysOnALongUptimeAndAfterComingBack() throws Exception {
        // About 78 hours of uptime; the second sample is 15 ms later, turning about 5 degrees.
        long t = 1L << 48;
        turn(t, t + 15_000_000L, 6f);
        waitFor(() -> inputs(0).size() == 1, 3000);
        // At most one gyro command every 400 ms of wall-clock time.
        Thread.sleep(500);
        // The user leaves the app and comes back to the command view.
        controller.pause().stop().restart().start().resume();
        // These samples come 60 s later with the opposite rate, and must give a second, different
        // key.
        turn(t + 60_000_000_000L, t + 60_015_000_000L, -6f);
        waitFor(() -> inputs(0).size() == 2, 3000);
        assertEquals("[1002, 1003]", inputs(0).toString());
    }

    @Test
    public void slowDragsAddUpOnTheTouchpadAndTheMouse() throws Exception {
        activity.findViewById(R.id.title_right_btn).performClick();
        waitFor(() -> types().contains(3002), 3000);
        // If any move were dropped, the summed horizontal offset would fall short of 8.
        slowDrag(current());
        waitFor(() -> movedX(inputs(2)) == 8, 3000);

        device.pushMode(3);
        waitFor(() -> types().contains(10001), 3000);
        slowDrag(current());
        waitFor(() -> movedX(inputs(3)) == 8, 3000);
    }

    /** Two gyroscope samples turning about the z axis at the given rate (rad/s). */
    private void turn(long time1, long time2, float rate) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (long time : new long[]{time1, time2}) {
            // Each sample goes to the listeners registered for this sensor, with the rate on the z
            // axis.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{0f, 0f, rate}).setTimestamp(time).build(), gyroscope);
        }
    }

    /**
     * A drag 2 px to the right every 40 ms, 8 px in all; moves are sent at most every 20 or 30 ms
     * of wall-clock time.
     */
    private static void slowDrag(View view) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 100, 100);
        // Four moves, to x = 102, 104, 106 and 108. Before each one, the test sleeps 40 ms of real
        // time and idles 40 ms of looper time.
        for (int x = 102; x <= 108; x += 2) {
            Thread.sleep(40);
            idle(40);
            touch(view, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), x, 100);
        }
        // The finger lifts where the last move ended, so the up event itself adds no distance.
        touch(view, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 108, 100);
    }

    /** Sum of the horizontal offsets of the given move packets. */
    private static int movedX(List<Object> moves) throws Exception {
        int x = 0;
        for (Object move : moves) {
            // The first element of each move array is the horizontal offset.
            x += new JSONArray(move.toString()).getInt(0);
        }
        return x;
    }

    private View current() {
        // The container holds the active control view as its first child.
        return ((FrameLayout) activity.findViewById(R.id.controler_tab_continor)).getChildAt(0);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are the same, with no meta state. The event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // There are no move events, only a down and an up 50 ms apart at the two points.
        touch(view, MotionEvent.ACTION_DOWN, t, x0, y0);
        touch(view, MotionEvent.ACTION_UP, t + 50, x1, y1);
    }

    private static void idle(long ms) {
        // This advances only the main looper's clock and runs the tasks that fall due; real time
        // does not pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Integer> types() throws Exception {
        List<Integer> types = new ArrayList<>();
        for (String command : device.getCommands()) {
            // Every command the device recorded is parsed as JSON, so one that cannot be parsed
            // fails the test.
            types.add(new JSONObject(command).getInt("type"));
        }
        return types;
    }

    /** The values of the input commands (type 3000) in the given mode. */
    private List<Object> inputs(int mode) throws Exception {
        List<Object> values = new ArrayList<>();
        for (String command : device.getCommands()) {
            JSONObject json = new JSONObject(command);
            JSONObject contents = json.getJSONObject("msgContents");
            // A command counts only if its type is 3000 and its msgContents mode matches.
            if (json.getInt("type") == 3000 && contents.getInt("mode") == mode) {
                values.add(contents.get("value"));
            }
        }
        return values;
    }
}
