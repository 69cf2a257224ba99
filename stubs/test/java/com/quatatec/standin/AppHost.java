/*
 * The host's part, which Android does on a phone: it starts the app's screens under Robolectric,
 * taps, hands a finished screen's result back to the screen that started it, and reads what a
 * screen shows. Run alone (see README), it powers on one stand-in device, starts the launcher,
 * prints the device list, taps the device and prints the device screen.
 */
package com.quatatec.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatatec.R;
import com.quatatec.ui.ComActivity;
import com.quatatec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** Lets the app's main looper run everything posted to it, device answers included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity startLauncher() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static List<String> deviceList(MainActivity main) {
        ListView list = main.findViewById(R.id.device_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** Taps the named device and starts the device screen that the tap asks for. */
    public static ComActivity tapDevice(MainActivity main, String name) {
        int position = deviceList(main).indexOf(name);
        ListView list = main.findViewById(R.id.device_list);
        // A real tap hands the item click listener the row's view; here the listener gets null for
        // the view. If the name is not in the list, the position is -1.
        list.performItemClick(null, position, position);
        // On a phone, Android starts the requested screen itself after the tap. Here the tap only
        // records the request, and start has to build the screen from it.
        return start(main, ComActivity.class);
    }

    /** Starts the screen that parent asked for with startActivityForResult. */
    public static <T extends Activity> T start(Activity parent, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Destroys the finished child and hands its result to its parent, as Android does. */
    public static void returnResult(Activity parent, Activity child) {
        // On Android the parent gets the result before the child is stopped and destroyed. Here
        // the child is paused, stopped and destroyed first, and the parent is neither paused nor
        // resumed around the result.
        CONTROLLERS.remove(child).pause().stop().destroy();
        Intent intent = new Intent(parent, child.getClass());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Each status row as "value: text". */
    public static List<String> statusRows(ComActivity com) {
        RecyclerView rows = com.findViewById(R.id.recycler_view);
        // On a phone the list is laid out at the screen's size, and RecyclerView binds only the
        // rows that fit. Here it is measured 1080 wide and at most 20000 tall, so rows below a
        // real screen's edge are read too.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.status_value_text)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return texts;
    }

    /** Runs the app's looper task by task and returns each new text that a progress dialog shows. */
    public static List<String> progressMessages() {
        List<String> progress = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    String message = shadowOf((ProgressDialog) dialog).getMessage().toString();
                    if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(message)) {
                        progress.add(message);
                    }
                }
            }
        }
        return progress;
    }

    /** The text of the Snackbar that the activity shows, once it has had a second to appear. */
    public static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    public static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static List<String> visibleButtons(Activity activity) {
        List<String> buttons = new ArrayList<>();
        collectButtons(activity.getWindow().getDecorView(), buttons);
        return buttons;
    }

    private static void collectButtons(View view, List<String> buttons) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Button) {
            buttons.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    @Test
    public void run() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:55", "AIR-0001", 1);
        StandInDevice.AccessPoint ap = new StandInDevice.AccessPoint("Plant-WiFi",
                new byte[] {0x02, 0x00, 0x00, 0x00, 0x00, 0x01}, 6, -58, 3, "plantpass");
        device.accessPoints.add(ap);
        device.connectedTo(ap, "ces.plant.local", 7890, false);
        device.powerOn();

        MainActivity main = startLauncher();
        System.out.println("== " + main.getTitle());
        for (String name : deviceList(main)) {
            System.out.println("  " + name);
        }
        ComActivity com = tapDevice(main, "AIR-0001");
        System.out.println("== " + com.getTitle());
        for (String row : statusRows(com)) {
            System.out.println("  " + row.replace("\n", "\n    "));
        }
        System.out.println("  buttons: " + String.join(", ", visibleButtons(com)));
    }
}
