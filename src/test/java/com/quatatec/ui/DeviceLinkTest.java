/*
 * Robolectric tests of the path from the launcher to a device's status screen. Each test powers on
 * StandInDevice objects, starts MainActivity through AppHost and taps a device to open
 * ComActivity. It then checks the screen's title, status rows, buttons, dialogs and how the screen
 * ends. The device object holds the state both sides see, so a test can change it mid-run and
 * watch the screen react: it can clear serverConnected, drop the link or stop answering.
 */
package com.quatatec.ui;

import static com.quatatec.standin.AppHost.deviceList;
import static com.quatatec.standin.AppHost.idle;
import static com.quatatec.standin.AppHost.returnResult;
import static com.quatatec.standin.AppHost.startLauncher;
import static com.quatatec.standin.AppHost.statusRows;
import static com.quatatec.standin.AppHost.tapDevice;
import static com.quatatec.standin.AppHost.visibleButtons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quatatec.R;
import com.quatatec.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    /**
     * Shared by every device these tests build. Its fourth argument, -72, is the signal strength
     * the RSSI test expects to read back as "RSSI -72".
     */
    private static final StandInDevice.AccessPoint PLANT_AP = new StandInDevice.AccessPoint("Plant-WiFi",
            new byte[] {0x02, 0x00, 0x00, 0x00, 0x00, 0x01}, 6, -72, 3, "plantpass");

    /**
     * Returns a device that lists PLANT_AP and already reports a connection to it and to the
     * server at ces.plant.local:7890. The device is not powered on, so each test calls powerOn
     * before startLauncher for the launcher to find it.
     */
    private static StandInDevice configuredDevice(String name) {
        StandInDevice device = new StandInDevice("02:11:22:33:44:55", name, 1);
        device.accessPoints.add(PLANT_AP);
        device.connectedTo(PLANT_AP, "ces.plant.local", 7890, false);
        return device;
    }

    @Test
    public void launcherListsDevicesWithThePrefixAndOpensTheTappedOne() {
        configuredDevice("AIR-0001").powerOn();
        // LAMP-7 is powered on as well, yet only AIR-0001 may appear, so the launcher filters
        // devices by name rather than listing every powered one.
        new StandInDevice("02:11:22:33:44:66", "LAMP-7", 2).powerOn();

        MainActivity main = startLauncher();
        assertEquals(Arrays.asList("AIR-0001"), deviceList(main));

        ComActivity com = tapDevice(main, "AIR-0001");
        assertEquals("Status of AIR-0001", com.getTitle().toString());
    }

    @Test
    public void loginWithoutPasswordShowsTheStatus() {
        configuredDevice("AIR-0001").powerOn();

        ComActivity com = tapDevice(startLauncher(), "AIR-0001");

        assertEquals("Status of AIR-0001", com.getTitle().toString());
        List<String> rows = statusRows(com);
        // Each row reads "title: text". The MAC in the device info row is the address passed to
        // the StandInDevice constructor.
        assertTrue(rows.contains("Excellent: The battery level is excellent."));
        assertTrue(rows.contains("Server connection OK: The connection to CES has been established."));
        assertTrue(rows.contains("Device info: Software version: 2.1.4.0\nMAC: 02:11:22:33:44:55\n"));
        assertEquals(Arrays.asList("Configure", "RSSI", "Ping"), visibleButtons(com));
    }

    @Test
    public void passwordProtectedDeviceAsksForItsPassword() {
        StandInDevice device = configuredDevice("AIR-0002");
        // The password is set before powerOn. With a password, the tap leaves a dialog waiting
        // instead of showing the status at once.
        device.password = "7351";
        device.powerOn();
        MainActivity main = startLauncher();
        ComActivity com = tapDevice(main, "AIR-0002");
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(passwordDialog.isShowing());

        ((EditText) passwordDialog.findViewById(R.id.device_password)).setText("1111");
        // A wrong password raises a separate error alert carrying the device's error code. The
        // password dialog stays open, so the retry below happens in the same dialog.
        passwordDialog.findViewById(R.id.verify_device_credentials_ok).performClick();
        idle();
        assertEquals("The device password is incorrect. \nError code: -1107",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(passwordDialog.isShowing());

        ((EditText) passwordDialog.findViewById(R.id.device_password)).setText("7351");
        passwordDialog.findViewById(R.id.verify_device_credentials_ok).performClick();
        idle();
        assertFalse(passwordDialog.isShowing());
        assertEquals("Status of AIR-0002", com.getTitle().toString());

        // A fresh tap opens a new ComActivity with its own password dialog. Cancelling that dialog
        // finishes the screen instead of leaving it without a login.
        ComActivity second = tapDevice(main, "AIR-0002");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_device_credentials_cancel).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void rssiShowsTheDevicesValueWithItsQuality() {
        configuredDevice("AIR-0001").powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");

        com.findViewById(R.id.blufi_rssi).performClick();
        idle();

        // The RSSI row is put first in the list. The -72 comes from PLANT_AP, and the app rates
        // that value as "limited".
        assertTrue(statusRows(com).get(0).startsWith("RSSI -72: The Wi-Fi signal quality is limited."));
    }

    @Test
    public void pingShowsTheDevicesAnswer() {
        StandInDevice device = configuredDevice("AIR-0001");
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");
        // The flag is cleared only after login, so the status screen was built while the server
        // was connected. Only the later ping sees the failure.
        device.serverConnected = false;

        com.findViewById(R.id.blufi_ping_server).performClick();
        idle();

        assertTrue(statusRows(com).contains("Failed to test server connection.: Connected successfully to server but no answer received."));
    }

    @Test
    public void droppedLinkEndsTheScreenAndTheLauncherSaysSo() {
        StandInDevice device = configuredDevice("AIR-0001");
        device.powerOn();
        MainActivity main = startLauncher();
        ComActivity com = tapDevice(main, "AIR-0001");

        // Losing the link finishes ComActivity at once with result code 104.
        device.dropLink();

        assertTrue(com.isFinishing());
        assertEquals(104, shadowOf(com).getResultCode());
        // The toast appears only after returnResult hands the finished screen's result to the
        // launcher.
        returnResult(main, com);
        assertEquals("Connection to the device lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredKeepAliveEndsTheScreen() throws InterruptedException {
        StandInDevice device = configuredDevice("AIR-0001");
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");
        device.stopAnswering();
        // Counts the messages received before the wait. The loop below stops as soon as the app
        // sends anything more.
        int sent = device.received.size();

        // The keep-alive timer ticks once a second in real time and sends after six idle ticks.
        for (int i = 0; i < 100 && device.received.size() == sent; i++) {
            // Runs at most 100 rounds of 100 ms, about 10 s of real time, which covers the six
            // one-second ticks; idle then runs whatever the timer posted to the main looper. If
            // nothing arrives in time, the loop just ends and the check below reads an older
            // message.
            Thread.sleep(100);
            idle();
        }
        assertTrue(device.received.get(device.received.size() - 1).contains("\"MsgType\":38"));
        // Advances the main looper's clock by 3 s with no answer from the device. By then the
        // screen must have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(com.isFinishing());
        assertEquals(104, shadowOf(com).getResultCode());
    }

    @Test
    public void backAsksBeforeDisconnecting() {
        configuredDevice("AIR-0001").powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");

        // Back does not leave at once. It shows an appcompat dialog titled "Disconnect?", and the
        // screen keeps running until that dialog's positive button is pressed.
        com.onBackPressed();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disconnect?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(com.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(com.isFinishing());
    }
}
