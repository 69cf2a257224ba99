/*
 * Drives complete configuration runs under Robolectric. A StandInDevice is given access points and
 * stored settings and powered on, the launcher lists it, tapDevice opens ComActivity, and
 * configure() presses Configure and takes up the options screen that follows. Helpers imitate taps
 * and keystrokes on that form. apply() confirms the form and hands its result back to ComActivity,
 * whose write steps run on idle(). Assertions then read the device's stored settings, progress
 * messages, status rows, alerts, snackbars, the clipboard and the stored templates.
 */
package com.quatatec.ui;

import static com.quatatec.standin.AppHost.idle;
import static com.quatatec.standin.AppHost.latestAlert;
import static com.quatatec.standin.AppHost.progressMessages;
import static com.quatatec.standin.AppHost.returnResult;
import static com.quatatec.standin.AppHost.snackbar;
import static com.quatatec.standin.AppHost.start;
import static com.quatatec.standin.AppHost.startLauncher;
import static com.quatatec.standin.AppHost.statusRows;
import static com.quatatec.standin.AppHost.tapDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatatec.R;
import com.quatatec.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * The two Plant-WiFi access points differ only in their last BSSID byte, so tests can tell by
     * BSSID alone which one the app picked.
     */
    private static final byte[] BSSID_1 = {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
    private static final byte[] BSSID_2 = {0x02, 0x00, 0x00, 0x00, 0x00, 0x02};
    private static final StandInDevice.AccessPoint PLANT_1 = new StandInDevice.AccessPoint("Plant-WiFi", BSSID_1, 6, -70, 3, "plantpass");
    /**
     * PLANT_2 is the stronger of the pair (-50 against -70), which is why a fallback picks it.
     * GUEST, with 0 in the auth position, is the one the form labels Open.
     */
    private static final StandInDevice.AccessPoint PLANT_2 = new StandInDevice.AccessPoint("Plant-WiFi", BSSID_2, 11, -50, 3, "plantpass");
    private static final StandInDevice.AccessPoint GUEST = new StandInDevice.AccessPoint("Guest", new byte[] {0x02, 0, 0, 0, 0, 0x03}, 1, -60, 0, "");

    private static StandInDevice device(String name, int modelId) {
        // The address ends in the name's last two characters, so "AIR-0013" gets 02:11:22:33:44:13
        // and each device in a test has its own address.
        StandInDevice device = new StandInDevice("02:11:22:33:44:" + name.substring(name.length() - 2), name, modelId);
        // Scan order is PLANT_1, PLANT_2, GUEST, and the dropdown keeps that order, so position 1
        // is PLANT_2.
        device.accessPoints.addAll(Arrays.asList(PLANT_1, PLANT_2, GUEST));
        return device;
    }

    private static ConfigureOptionsActivity configure(ComActivity com) {
        com.findViewById(R.id.blufi_configure).performClick();
        // idle() lets ComActivity finish its exchange with the device before the options screen it
        // started is taken up.
        idle();
        return start(com, ConfigureOptionsActivity.class);
    }

    /** Picks an entry of a drop-down, as a tap on it does. */
    private static void choose(Activity activity, int id, int position) {
        AutoCompleteTextView view = activity.findViewById(id);
        // Passing false skips filtering, so the adapter keeps every entry and the given position
        // still points at the intended item.
        view.setText(view.getAdapter().getItem(position).toString(), false);
        // The listener gets null views and the position as its id, so it has to work from the
        // position alone.
        view.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    private static List<String> entries(Activity activity, int id) {
        // The adapter count reflects the current filter, so after typing this returns only the
        // lines that still match.
        ListAdapter adapter = ((AutoCompleteTextView) activity.findViewById(id)).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText("");
        // Appending one character at a time lets each keystroke reach the field's text watchers
        // and input filters, as real typing would. The BSSID colon formatting depends on this.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private static void check(Activity activity, int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the button's handler queued before the test checks its effects.
        idle();
    }

    /** Fills what every apply needs: the second Plant-WiFi AP, its password and the server. */
    private static void fillWifiAndServer(ConfigureOptionsActivity options, String wifiPassword, String port) {
        choose(options, R.id.station_ssid, 1);
        type(options, R.id.station_wifi_password, wifiPassword);
        type(options, R.id.Server_address, "ces.plant.local");
        type(options, R.id.Server_port, port);
        type(options, R.id.CES_user_name, "operator");
    }

    private static ComActivity apply(ComActivity com, ConfigureOptionsActivity options) {
        options.findViewById(R.id.confirm).performClick();
        // A form that fails its checks does not finish, so this assertion catches a rejected form
        // before its result is passed back.
        assertTrue(options.isFinishing());
        // returnResult feeds the options screen's result into com's onActivityResult, and idle()
        // then runs the write steps with the device.
        returnResult(com, options);
        idle();
        return com;
    }

    @Test
    public void configureOpensTheOptionsFilledFromTheDevice() throws InterruptedException {
        StandInDevice device = device("AIR-0001", 1);
        // AIR-0001 is stored as joined to the weaker PLANT_1 with a static address, so the form
        // has to preselect by BSSID rather than by signal strength.
        device.connectedTo(PLANT_1, "ces.plant.local", 7891, false);
        device.ipSettings.UseDHCP = 0;
        device.ipSettings.IPAddress = new byte[] {10, 0, 0, 20};
        device.powerOn();
        // A second device, model 13, is powered on now for the LTE-M check at the end of this
        // test.
        device("AIR-0013", 13).powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");

        ConfigureOptionsActivity options = configure(com);
        // Each line shows the SSID, the RSSI in brackets and the BSSID with colons, spaced as
        // shown, in scan order.
        assertEquals(Arrays.asList("Plant-WiFi     (-70)      02:00:00:00:00:01", "Plant-WiFi     (-50)      02:00:00:00:00:02",
                "Guest     (-60)      02:00:00:00:00:03"), entries(options, R.id.station_ssid));
        assertEquals("Plant-WiFi     (-70)      02:00:00:00:00:01", text(options, R.id.station_ssid));
        assertEquals("WPA2 PSK", text(options, R.id.station_security));
        // Typing "Gu" leaves only the Guest line in the dropdown; picking it shows that AP's security.
        type(options, R.id.station_ssid, "Gu");
        // The filter runs off the main thread, so the loop sleeps and idles up to 500 times, about
        // five seconds, until one line is left.
        for (int i = 0; i < 500 && entries(options, R.id.station_ssid).size() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        choose(options, R.id.station_ssid, 0);
        assertEquals("Open", text(options, R.id.station_security));
        assertEquals("ces.plant.local", text(options, R.id.Server_address));
        assertEquals("7891", text(options, R.id.Server_port));
        // The stored bytes {10, 0, 0, 20} appear in dotted form.
        assertEquals("10.0.0.20", text(options, R.id.IP_Settings_Static_address));
        // Model 1 offers Wi-Fi only, and the last assertion shows model 13 also offering LTE-M.
        assertEquals(Arrays.asList("Wi-Fi"), entries(options, R.id.network_type_sp));

        // A stored BSSID that the scan did not find: the strongest AP of that SSID is taken.
        device.apSettings.BSSID = new byte[] {0x02, 0, 0, 0, 0, 0x09};
        // The open form is closed before configure() reads the device again.
        options.finish();
        options = configure(com);
        // Of the two Plant-WiFi lines, the -50 one wins over -70, and an alert reports that the
        // stored BSSID was not found.
        assertEquals("Plant-WiFi     (-50)      02:00:00:00:00:02", text(options, R.id.station_ssid));
        assertTrue(latestAlert().startsWith("Configured SSID with the specified BSSID could not be found"));

        ComActivity lteCom = tapDevice(startLauncher(), "AIR-0013");
        assertEquals(Arrays.asList("Wi-Fi", "LTE-M"), entries(configure(lteCom), R.id.network_type_sp));
    }

    @Test
    public void applyWritesTheWifiConfigurationStepByStep() {
        StandInDevice device = device("AIR-0001", 1);
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");
        ConfigureOptionsActivity options = configure(com);
        fillWifiAndServer(options, "plantpass", "7891");
        // With DHCP off, the static fields below are sent and the device stores UseDHCP 0.
        check(options, R.id.DHCP, false);
        type(options, R.id.IP_Settings_Static_address, "10.0.0.256");
        type(options, R.id.IP_Settings_Netmask_address, "255.255.255.0");
        type(options, R.id.IP_Settings_Gateway_address, "10.0.0.1");
        type(options, R.id.dns1_address, "10.0.0.1");
        check(options, R.id.use_device_password, true);
        type(options, R.id.device_password, "4321");
        options.findViewById(R.id.confirm).performClick();
        returnResult(com, options);

        List<String> progress = progressMessages();
        // The writes happen in this fixed order: every setting first, then the Wi-Fi, server and
        // activation steps. Any change to ComActivity's sequence breaks this list.
        assertEquals(Arrays.asList("Writing server settings...", "Writing IP settings...", "Writing Wi-Fi AP settings...",
                "Writing device credentials...", "Writing device identity...", "Writing network type...", "Connecting to Wi-Fi AP...",
                "Connecting to server...", "Activating..."), progress);

        assertEquals("Plant-WiFi", device.apSettings.SSID);
        // Position 1 was chosen, so the device stores the second AP's BSSID.
        assertArrayEquals(BSSID_2, device.apSettings.BSSID);
        assertEquals("plantpass", device.apSettings.Password);
        assertEquals(3, device.apSettings.AuthMode);
        assertEquals(0, device.ipSettings.UseDHCP);
        assertArrayEquals(new byte[] {10, 0, 0, 25}, device.ipSettings.IPAddress);
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0}, device.ipSettings.Netmask);
        assertArrayEquals(new byte[] {10, 0, 0, 1}, device.ipSettings.Gateway);
        assertArrayEquals(new byte[] {10, 0, 0, 1}, device.ipSettings.DNS1);
        // The alternate DNS server left empty goes out as no address.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, device.ipSettings.DNS2);
        assertEquals("ces.plant.local", device.serverSettings.Address);
        assertEquals(7891, device.serverSettings.Port);
        assertEquals("operator", device.serverSettings.CES_UserName);
        // With use_device_password checked, the typed 4321 becomes the device password.
        assertEquals("4321", device.password);
        List<String> rows = statusRows(com);
        // The first status row carries the RSSI of the AP that was joined, -50 for PLANT_2.
        assertTrue(rows.get(0).startsWith("RSSI -50: The Wi-Fi signal quality is excellent."));
        assertTrue(rows.contains("Activation successful: The device has been successfully activated."));
    }

    @Test
    public void applyOverLteOnAnLteModel() {
        StandInDevice device = device("AIR-0013", 13);
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0013");
        ConfigureOptionsActivity options = configure(com);
        // An empty Wi-Fi password still passes the form checks.
        fillWifiAndServer(options, "", "7890");
        // Position 1 of the network type list is LTE-M, which is offered because the model is 13.
        choose(options, R.id.network_type_sp, 1);
        type(options, R.id.lte_apn, "iot.operator");

        apply(com, options);

        // The LTE-M choice is sent as NetworkType 1.
        assertEquals(1, device.networkType.NetworkType);
        assertEquals("iot.operator", device.lteSettings.lte_apn);
        assertTrue(device.lteConnected);
        List<String> rows = statusRows(com);
        // On LTE, the first status row reports the LTE signal instead of Wi-Fi.
        assertTrue(rows.get(0).startsWith("RSSI 27: The LTE signal quality is excellent."));
        assertTrue(rows.contains("Activation successful: The device has been successfully activated."));
    }

    @Test
    public void unconfiguredLteModelWithNoAccessPointIsConfiguredOverLte() {
        // Built without device(), this device has no access points and no stored settings.
        // powerOn() returns the device, so the call can be chained.
        StandInDevice device = new StandInDevice("02:11:22:33:44:14", "AIR-0014", 14).powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0014");
        ConfigureOptionsActivity options = configure(com);
        choose(options, R.id.network_type_sp, 1);
        type(options, R.id.lte_apn, "iot.operator");
        type(options, R.id.Server_address, "ces.plant.local");
        type(options, R.id.Server_port, "7890");
        type(options, R.id.CES_user_name, "operator");

        // No SSID is chosen or typed, yet apply() still sees the form finish, so the Wi-Fi checks
        // do not block an LTE-M setup.
        apply(com, options);

        assertEquals(1, device.networkType.NetworkType);
        assertEquals("iot.operator", device.lteSettings.lte_apn);
        assertTrue(device.lteConnected);
        assertTrue(device.activated);
    }

    @Test
    public void deviceErrorsAreShown() {
        StandInDevice device = device("AIR-0001", 1);
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");

        ConfigureOptionsActivity options = configure(com);
        // The device rejects the join with wrongpass, but apply() still finishes because the form
        // checks pass.
        fillWifiAndServer(options, "wrongpass", "7890");
        apply(com, options);
        assertEquals("Wi-Fi error: Authentication failed.\nPlease make sure the password is correct. \nError code: 15", latestAlert());
        List<String> rows = statusRows(com);
        // With no connection, the RSSI reads -- and the text after it is empty.
        assertEquals("RSSI --: ", rows.get(0));
        assertTrue(rows.contains("Wi-Fi connection failed: Unable to connect to configured access point, \nmake the necessary changes."));

        options = configure(com);
        // Port 70000 passes the form checks, and the failure comes back from the server step on
        // the device.
        fillWifiAndServer(options, "plantpass", "70000");
        apply(com, options);
        assertEquals("Failed connecting to server.\nMake sure the server address and port number are correct. \nError code: -20003", latestAlert());
    }

    @Test
    public void optionsScreenChecksItsFields() {
        device("AIR-0001", 1).powerOn();
        ConfigureOptionsActivity options = configure(tapDevice(startLauncher(), "AIR-0001"));
        fillWifiAndServer(options, "plantpass", "7890");

        // Each check is tripped alone and its field restored right after, so every alert comes
        // only from the field under test. Manual SSID entry starts empty here.
        check(options, R.id.EnterSSIDManually, true);
        options.findViewById(R.id.confirm).performClick();
        assertEquals("SSID field cannot be empty!", latestAlert());
        check(options, R.id.EnterSSIDManually, false);

        check(options, R.id.DHCP, false);
        // With DHCP off, "10.0.0." lacks its last octet and is refused as a wrong format.
        type(options, R.id.IP_Settings_Static_address, "10.0.0.");
        options.findViewById(R.id.confirm).performClick();
        assertEquals("IP address has wrong format", latestAlert());
        check(options, R.id.DHCP, true);

        type(options, R.id.Server_port, "");
        options.findViewById(R.id.confirm).performClick();
        assertEquals("Server port field cannot be empty!", latestAlert());
        type(options, R.id.Server_port, "7890");

        type(options, R.id.CES_user_name, "");
        options.findViewById(R.id.confirm).performClick();
        assertEquals("CES user name field cannot be empty!", latestAlert());
        // After these refusals the screen is still open and no result has been set.
        assertFalse(options.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());

        // Back asks before discarding, and OK in that dialog finishes the screen.
        options.onBackPressed();
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard changes?", shadowOf(discard).getTitle().toString());
        clickOk(discard);
        assertTrue(options.isFinishing());
    }

    private static String storedTemplates() {
        // Templates live in one string under "Templates" in the "SHTemplates" preferences. The
        // tests check only what that string contains, not its format.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHTemplates", 0).getString("Templates", "");
    }

    private static void newTemplate(ConfigureOptionsActivity options, String name) {
        options.findViewById(R.id.btn_new_template).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.template_name)).setText(name);
        // The name is submitted by the dialog's own OK view, not by a standard dialog button.
        dialog.findViewById(R.id.template_name_ok).performClick();
    }

    private static void chooseTemplate(ConfigureOptionsActivity options, String name) {
        // Entries are looked up by name, because list positions shift as templates are added and
        // deleted.
        choose(options, R.id.spinner_templates, entries(options, R.id.spinner_templates).indexOf(name));
    }

    @Test
    public void templatesAreKeptAndLoaded() {
        StandInDevice device = device("AIR-0001", 1);
        device.connectedTo(PLANT_2, "ces.plant.local", 7890, false);
        device.powerOn();
        ConfigureOptionsActivity options = configure(tapDevice(startLauncher(), "AIR-0001"));

        // Both an empty name and the built-in Default are refused.
        newTemplate(options, "");
        assertEquals("Template name cannot be empty!", latestAlert());
        newTemplate(options, "Default");
        assertEquals("Template already exists!\nChoose another name.", latestAlert());

        newTemplate(options, "Site A");
        // The two built-in entries come first, followed by templates in creation order, and a new
        // template is written to preferences at once.
        assertEquals(Arrays.asList("From Airius", "Default", "Site A"), entries(options, R.id.spinner_templates));
        assertTrue(storedTemplates().contains("Site A"));
        // Site B is made while the form still holds the device's values, so it later shows
        // ces.plant.local.
        newTemplate(options, "Site B");
        chooseTemplate(options, "Site A");

        // Saved with an SSID that no scanned line matches and no port.
        type(options, R.id.Server_address, "ces.site-a.local");
        type(options, R.id.station_ssid, "Plant");
        type(options, R.id.Server_port, "");
        options.findViewById(R.id.btn_save_template).performClick();
        // Saving asks for confirmation, and its OK view writes the edited values into the selected
        // template.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_save_template_ok).performClick();
        assertTrue(storedTemplates().contains("ces.site-a.local"));

        // Default holds an empty server address and port 7890.
        chooseTemplate(options, "Default");
        assertEquals("", text(options, R.id.Server_address));
        assertEquals("7890", text(options, R.id.Server_port));
        chooseTemplate(options, "Site A");
        assertEquals("ces.site-a.local", text(options, R.id.Server_address));
        chooseTemplate(options, "Site B");
        assertEquals("ces.plant.local", text(options, R.id.Server_address));
        // From Airius shows what the device holds.
        chooseTemplate(options, "From Airius");
        assertEquals("ces.plant.local", text(options, R.id.Server_address));

        // Site A is selected first because delete acts on the current template, after a
        // confirmation.
        chooseTemplate(options, "Site A");
        options.findViewById(R.id.btn_delete_template).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_delete_template_delete).performClick();
        assertEquals(Arrays.asList("From Airius", "Default", "Site B"), entries(options, R.id.spinner_templates));
        assertFalse(storedTemplates().contains("Site A"));
    }

    @Test
    public void bssidFieldAndUseBssid() {
        StandInDevice device = device("AIR-0001", 1);
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");
        ConfigureOptionsActivity options = configure(com);
        check(options, R.id.EnterSSIDManually, true);
        check(options, R.id.UseBSSID, true);
        EditText bssid = options.findViewById(R.id.station_bssid_manually);

        // A first paste of more than twelve digits is refused; deleting a whole address empties the field.
        bssid.setText("0200000000012345");
        assertEquals("", bssid.getText().toString());
        type(options, R.id.station_bssid_manually, "020000000002");
        // When twelve digits are typed, colons are inserted between each pair.
        assertEquals("02:00:00:00:00:02", bssid.getText().toString());
        bssid.setText("");
        assertEquals("", bssid.getText().toString());

        // Use BSSID, checked when a template is saved and unchecked before Apply, is not sent.
        check(options, R.id.EnterSSIDManually, false);
        fillWifiAndServer(options, "plantpass", "7890");
        // Turning the box off and on again fires its change listener now that manual entry is off.
        check(options, R.id.UseBSSID, false);
        check(options, R.id.UseBSSID, true);
        newTemplate(options, "Pinned");
        check(options, R.id.UseBSSID, false);
        apply(com, options);
        assertEquals(0, device.apSettings.BSSID_used);
    }

    @Test
    public void templatesFollowTheModelAndTheFirmware() {
        device("AIR-0013", 13).powerOn();
        StandInDevice older = device("AIR-0001", 1);
        // AIR-0001 gets a different firmware version, one that templates made on AIR-0013 are not
        // accepted for.
        older.appVersion = 0x02000500;
        older.powerOn();
        MainActivity main = startLauncher();
        ConfigureOptionsActivity lteOptions = configure(tapDevice(main, "AIR-0013"));
        // LTE site is saved with LTE-M chosen, and Wi-Fi site after switching back to Wi-Fi.
        choose(lteOptions, R.id.network_type_sp, 1);
        newTemplate(lteOptions, "LTE site");
        choose(lteOptions, R.id.network_type_sp, 0);
        newTemplate(lteOptions, "Wi-Fi site");

        ConfigureOptionsActivity options = configure(tapDevice(main, "AIR-0001"));
        // A model that offers Wi-Fi only is not shown the LTE template.
        assertEquals(Arrays.asList("From Airius", "Default", "Wi-Fi site"), entries(options, R.id.spinner_templates));
        chooseTemplate(options, "Wi-Fi site");
        assertEquals("This template is not compatible with the firmware in the device!", latestAlert());
        // A refused template leaves the selection on From Airius.
        assertEquals("From Airius", text(options, R.id.spinner_templates));
    }

    @Test
    public void clearSettingsReturnsTheDeviceToDefaults() {
        StandInDevice device = device("AIR-0001", 1);
        device.connectedTo(PLANT_2, "ces.plant.local", 7890, false);
        device.powerOn();
        MainActivity main = startLauncher();
        ComActivity com = tapDevice(main, "AIR-0001");
        ConfigureOptionsActivity options = configure(com);

        options.findViewById(R.id.clear_settings).performClick();
        // The confirmation's OK leads to the clear being sent to the device once the result
        // reaches ComActivity.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        returnResult(com, options);

        assertEquals("", device.serverSettings.Address);
        assertEquals("", device.apSettings.SSID);
        assertTrue(com.isFinishing());
        // ComActivity finishes with code 103, which MainActivity turns into the Device settings
        // cleared toast.
        assertEquals(103, shadowOf(com).getResultCode());
        returnResult(main, com);
        assertEquals("Device settings cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingRecordsTheConnectStepsAndReadsTheLog() {
        StandInDevice device = device("AIR-0001", 1);
        // The log is padded to at least 1500 characters before power on, and the test later counts
        // two received messages with MsgType 27 for it.
        for (int i = 0; device.log.length() < 1500; i++) {
            device.log.append("earlier entry ").append(i).append('\n');
        }
        device.powerOn();
        ComActivity com = tapDevice(startLauncher(), "AIR-0001");
        ConfigureOptionsActivity options = configure(com);
        // Ten taps on the CES server radio button switch logging on.
        for (int i = 0; i < 10; i++) {
            options.findViewById(R.id.radiobutton_Server_CES).performClick();
        }
        assertEquals("Logging is now activated!", snackbar(options));
        fillWifiAndServer(options, "plantpass", "7890");
        options.findViewById(R.id.confirm).performClick();
        // With logging on, the options screen returns code 104.
        assertEquals(104, shadowOf(options).getResultCode());
        returnResult(com, options);
        // An extra idle() runs the remaining work before the log and clipboard are checked.
        idle();

        // The three connect steps appear in the device log in this order.
        assertTrue(device.log.toString().contains("MT_CONNECT_WIFI\nMT_CONNECT_SERVER\nMT_ACTIVATE_REQUEST\n"));
        ClipboardManager clipboard = (ClipboardManager) com.getSystemService(Context.CLIPBOARD_SERVICE);
        // The whole log, padding included, is copied to the clipboard.
        assertEquals(device.log.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, device.received.stream().filter(m -> m.contains("\"MsgType\":27")).count());
        assertEquals("The log file has been received\n and saved to the clipboard.", snackbar(com));

        options = configure(com);
        fillWifiAndServer(options, "wrongpass", "7890");
        apply(com, options);
        // The clipboard is emptied so the next check proves that OK on the error alert copied the
        // log again.
        clipboard.setText("");
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(device.log.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
