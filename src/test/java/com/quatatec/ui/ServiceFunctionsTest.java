/*
 * Robolectric tests of ComActivity's hidden service functions. After a login with no password, a
 * code typed into the function dialog picks a function: history, firmware update or LTE test. Each
 * test checks the effect on the device object's received messages, firmware buffer or LTE fields.
 * loggedIn prepares and powers a device and opens its screen; functionDialog and enterCode need
 * that screen with its status rows, so they run after it. The last test checks the ProgressDialog
 * helper on its own, with only the launcher started.
 */
package com.quatatec.ui;

import static com.quatatec.standin.AppHost.idle;
import static com.quatatec.standin.AppHost.latestAlert;
import static com.quatatec.standin.AppHost.progressMessages;
import static com.quatatec.standin.AppHost.snackbar;
import static com.quatatec.standin.AppHost.startLauncher;
import static com.quatatec.standin.AppHost.statusRows;
import static com.quatatec.standin.AppHost.tapDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quatatec.R;
import com.quatatec.spm.ProgressDialog;
import com.quatatec.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceFunctionsTest {

    private static ComActivity loggedIn(StandInDevice device) {
        // Builds its own access point, with -58 in the slot where DeviceLinkTest uses -72. The
        // device is connected and powered on before the launcher starts, and the tapped name is
        // read from device.name, so it always matches.
        StandInDevice.AccessPoint ap = new StandInDevice.AccessPoint("Plant-WiFi", new byte[] {0x02, 0, 0, 0, 0, 0x01}, 6, -58, 3, "plantpass");
        device.accessPoints.add(ap);
        device.connectedTo(ap, "ces.plant.local", 7890, false);
        device.powerOn();
        return tapDevice(startLauncher(), device.name);
    }

    /** Ten quick taps on the first status row's icon open the function code dialog. */
    private static AlertDialog functionDialog(ComActivity com) {
        // The rows are fetched only for the call's effect on the screen. getChildAt(0) below
        // returns null while the list has no child views.
        statusRows(com);
        RecyclerView rows = com.findViewById(R.id.recycler_view);
        View icon = rows.getChildAt(0).findViewById(R.id.status_icon);
        for (int i = 0; i < 10; i++) {
            icon.performClick();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void enterCode(ComActivity com, String code) {
        AlertDialog dialog = functionDialog(com);
        ((EditText) dialog.findViewById(R.id.function_code)).setText(code);
        dialog.findViewById(R.id.verify_function_code_ok).performClick();
        idle();
    }

    private static void clickButton(Dialog dialog, int which) {
        // Firmware prompts come as platform AlertDialogs, but "Abort?" comes as an appcompat one,
        // whose getButton is a different method. The helper casts to whichever type it got.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    @Test
    public void functionCodeDialogOpensAndUnknownCodesSendNothing() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:01", "AIR-0001", 1);
        ComActivity com = loggedIn(device);
        // These messages arrived during login. An unknown code or a cancel must add none.
        int sent = device.received.size();

        AlertDialog dialog = functionDialog(com);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.function_code)).setText("unlock");
        dialog.findViewById(R.id.verify_function_code_ok).performClick();
        assertFalse(dialog.isShowing());

        dialog = functionDialog(com);
        dialog.findViewById(R.id.verify_function_code_cancel).performClick();
        assertFalse(dialog.isShowing());
        idle();
        assertEquals(sent, device.received.size());
    }

    @Test
    public void histShowsTheDevicesCounters() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:01", "AIR-0001", 1);
        device.hist.ShortHist.Time.TotAwakeTime = 3600;
        device.hist.ShortHist.Time.TimeInSleep = 86400;
        ComActivity com = loggedIn(device);

        enterCode(com, "hist");

        // The expected row is built from the device's own ToString, so the test checks that the
        // app shows the counters as that text. It also checks that this single history row
        // replaces every status row.
        assertEquals(Arrays.asList("History log: " + device.hist.ToString()), statusRows(com));
    }

    @Test
    public void firmwareUpdateSendsTheImageInParts() throws Exception {
        StandInDevice device = new StandInDevice("02:11:22:33:44:01", "AIR-0001", 1);
        ComActivity com = loggedIn(device);

        enterCode(com, "firmware");
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // The 25000-byte image goes in 10240-byte parts, since 10240 + 10240 + 4520 = 25000. Each
        // progress value is the share sent before its part, to one decimal: 0, then 10240 / 25000
        // = 40.96 → 41.0, then 20480 / 25000 = 81.92 → 81.9.
        assertEquals(Arrays.asList("Updating firmware...0%", "Updating firmware...41.0%", "Updating firmware...81.9%"), progressMessages());
        // Each part is announced by a MsgType 29 header giving the total and that part's size. The
        // image bytes go to device.firmware, not to received, so the last three messages are just
        // the three headers.
        assertEquals(Arrays.asList("{\"OtaTotSize\":25000,\"OtaPartSize\":10240,\"MsgID\":0,\"MsgType\":29}",
                "{\"OtaTotSize\":25000,\"OtaPartSize\":10240,\"MsgID\":0,\"MsgType\":29}",
                "{\"OtaTotSize\":25000,\"OtaPartSize\":4520,\"MsgID\":0,\"MsgType\":29}"),
                device.received.subList(device.received.size() - 3, device.received.size()));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (InputStream in = com.getResources().openRawResource(R.raw.airius)) {
            in.transferTo(image);
        }
        assertArrayEquals(image.toByteArray(), device.firmware.toByteArray());

        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update complete", shadowOf(complete).getTitle().toString());
        // Confirming the completion dialog sends a MsgType 30 message and finishes the screen with
        // result code 0.
        clickButton(complete, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertTrue(device.received.get(device.received.size() - 1).contains("\"MsgType\":30"));
        assertTrue(com.isFinishing());
        assertEquals(0, shadowOf(com).getResultCode());
    }

    @Test
    public void restartAfterAnUpdateOnFirstFirmwareEndsTheScreen() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:01", "AIR-0001", 1);
        // With firstFirmware set, the test confirms two dialogs in a row and expects the same end
        // as a normal update: a last MsgType 30 message and a finishing screen.
        device.firstFirmware = true;
        ComActivity com = loggedIn(device);

        enterCode(com, "firmware");
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        idle();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        idle();

        assertTrue(device.received.get(device.received.size() - 1).contains("\"MsgType\":30"));
        assertTrue(com.isFinishing());
    }

    @Test
    public void abortStopsTheUpdateBeforeTheNextHeader() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:01", "AIR-0001", 1);
        ComActivity com = loggedIn(device);
        enterCode(com, "firmware");
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Runs main-looper tasks one at a time, at most 20, and stops once the first header has
        // gone out. That way Back arrives right after the first header.
        for (int i = 0; i < 20 && device.received.stream().noneMatch(m -> m.contains("\"MsgType\":29")); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }

        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog abort = ShadowDialog.getLatestDialog();
        assertEquals("Abort?", ((android.widget.TextView) abort.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        clickButton(abort, DialogInterface.BUTTON_POSITIVE);
        idle();

        // Exactly one header and 10240 bytes, the first part, got through. Confirming the abort
        // kept the second header from going out.
        assertEquals(1, device.received.stream().filter(m -> m.contains("\"MsgType\":29")).count());
        assertEquals(10240, device.firmware.size());
    }

    @Test
    public void lteTestModeAndResult() {
        StandInDevice device = new StandInDevice("02:11:22:33:44:13", "AIR-0013", 13);
        // This is the value the device returns when the app asks for the LTE test result; the last
        // snackbar shows it.
        device.lteTestResult = 5;
        ComActivity com = loggedIn(device);
        assertFalse(com.findViewById(R.id.lte_test_spinners_form).isShown());

        enterCode(com, "utest");
        assertTrue(com.findViewById(R.id.lte_test_spinners_form).isShown());
        assertTrue(com.findViewById(R.id.layout_lte_test).isShown());

        ((AutoCompleteTextView) com.findViewById(R.id.lte_channel_sp)).setText("", false);
        int sent = device.received.size();
        com.findViewById(R.id.blufi_lte_test).performClick();
        assertEquals("No channel selected!", latestAlert());
        idle();
        assertEquals(sent, device.received.size());

        ((AutoCompleteTextView) com.findViewById(R.id.lte_channel_sp)).setText("8M (897.5)", false);
        ((AutoCompleteTextView) com.findViewById(R.id.lte_power_sp)).setText("+12", false);
        ((AutoCompleteTextView) com.findViewById(R.id.lte_time_int_sp)).setText("5", false);
        com.findViewById(R.id.blufi_lte_test).performClick();
        idle();
        // The choices reach the device converted: "8M (897.5)" becomes 121625, "+12" becomes 12
        // and "5" becomes 300000, which is 5 × 60000.
        assertEquals(3, device.lteTestMode.Mode);
        assertEquals(121625, device.lteTestMode.Channel);
        assertEquals(12, device.lteTestMode.PowerCTRL);
        assertEquals(300000, device.lteTestMode.TimeInterval);
        assertEquals("Settings saved to device.", snackbar(com));

        com.findViewById(R.id.blufi_lte_test_result).performClick();
        idle();
        assertEquals("LTE test result: 5", snackbar(com));
    }

    @Test
    public void progressDialogHelperIsNotDismissedByBack() {
        Dialog dialog = ProgressDialog.Companion.progressDialog(startLauncher());
        dialog.show();
        // The helper's dialog ignores Back and is still showing afterwards. Its content holds one
        // layout whose first child is the ProgressBar.
        dialog.onBackPressed();

        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof ProgressBar);
    }
}
