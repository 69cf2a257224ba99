/*
 * Starts the options screen directly with the JSON extras a device exchange would produce, so form
 * filling and the result intent are tested with no device involved. configureIntent() holds one
 * stored configuration, a two-AP scan and a status. The first test checks the prefilled fields and
 * the extras returned on Confirm. The second checks that an empty server address keeps the screen
 * open.
 */
package com.quatatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;



import com.google.gson.Gson;
import com.quatatec.R;
import com.quatatec.spm.BlufiCustomSPMDataConfigurationResult;
import com.quatatec.spm.BlufiCustomSPMDataSetServerSettings;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResult;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResultList;
import com.quatatec.spm.BlufiCustomSPMDataWIFIStatusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigureOptionsActivityTest {

    private static BlufiCustomSPMDataWIFIScanResult ap(String ssid, int lastBssidByte, int rssi) {
        BlufiCustomSPMDataWIFIScanResult ap = new BlufiCustomSPMDataWIFIScanResult();
        ap.SSID = ssid;
        // The BSSIDs differ only in their last byte, and the RSSI is narrowed to a byte for its
        // field.
        ap.BSSID = new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, (byte) lastBssidByte};
        ap.RSSI = (byte) rssi;
        ap.Channel = 6;
        ap.AuthMode = 3;
        return ap;
    }

    /** The intent that ComActivity.configureOptions() builds from what the device sent. */
    private static Intent configureIntent() {
        Gson gson = new Gson();
        BlufiCustomSPMDataConfigurationResult conf = new BlufiCustomSPMDataConfigurationResult();
        conf.AppVersion = 0x02010400;
        conf.SSID = "Office";
        // This BSSID matches the Office AP, so that is the line the form shows.
        conf.BSSID = new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, 0x02};
        conf.Password = "secret12";
        conf.AuthMode = 3;
        conf.UseDHCP = 1;
        conf.ObtainDNSAuto = 1;
        conf.Address = "ces.plant.local";
        conf.Port = 7891;
        conf.CES_UserName = "operator";
        BlufiCustomSPMDataWIFIScanResultList scan = new BlufiCustomSPMDataWIFIScanResultList();
        scan.AP_List.add(ap("Guest", 0x01, -70));
        scan.AP_List.add(ap("Office", 0x02, -48));
        BlufiCustomSPMDataWIFIStatusResult status = new BlufiCustomSPMDataWIFIStatusResult();
        status.SSID = "Office";
        // The status carries the same app version as the configuration.
        status.AppVersion = conf.AppVersion;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigureOptionsActivity.class);
        intent.putExtra("configure_loaded_conf", gson.toJson(conf));
        intent.putExtra("configure_wifi_scan_result", gson.toJson(scan));
        intent.putExtra("configure_wifi_status", gson.toJson(status));
        intent.putExtra("configure_device_name", "AIR-0001");
        intent.putExtra("configure_device_id", 1);
        // The result code of Confirm equals this log status, as the first test checks with 105.
        intent.putExtra("configure_device_log_status", 105);
        return intent;
    }

    @Test
    public void formIsFilledFromTheDeviceAndApplyReturnsTheSettings() {
        ConfigureOptionsActivity activity = Robolectric.buildActivity(ConfigureOptionsActivity.class, configureIntent()).setup().get();

        AutoCompleteTextView ssid = activity.findViewById(R.id.station_ssid);
        // The SSID line pairs the RSSI of the matching scan entry, -48, with its BSSID.
        assertEquals("Office     (-48)      10:20:30:40:50:02", ssid.getText().toString());
        assertEquals("ces.plant.local", ((EditText) activity.findViewById(R.id.Server_address)).getText().toString());
        assertEquals("7891", ((EditText) activity.findViewById(R.id.Server_port)).getText().toString());

        // Confirm with every field valid finishes the screen and sets its result.
        activity.findViewById(R.id.confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(105, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Each group of settings comes back as its own JSON string extra under the key shown.
        BlufiCustomSPMDataSetServerSettings server = new Gson().fromJson(
                result.getStringExtra("configure_sewrver_settings"), BlufiCustomSPMDataSetServerSettings.class);
        assertEquals("ces.plant.local", server.Address);
        assertEquals(7891, server.Port);
        assertTrue(result.getStringExtra("configure_wifi_ap_settings").contains("\"SSID\":\"Office\""));
        assertTrue(result.getStringExtra("configure_wifi_ip_settings").contains("\"UseDHCP\":1"));
        assertTrue(result.hasExtra("configure_device_credentials_settings"));
        assertTrue(result.getStringExtra("configure_network_type").contains("\"NetworkType\":0"));
        // The network type id comes back as a Long, here 0.
        assertEquals(Long.valueOf(0), result.getSerializableExtra("configure_network_type_id"));
        // The LTE and identity extras are present even though Wi-Fi is the chosen network.
        assertTrue(result.hasExtra("configure_lte_settings"));
        assertTrue(result.hasExtra("configure_device_identity"));
    }

    @Test
    public void emptyServerAddressIsRefused() {
        ConfigureOptionsActivity activity = Robolectric.buildActivity(ConfigureOptionsActivity.class, configureIntent()).setup().get();
        ((EditText) activity.findViewById(R.id.Server_address)).setText("");

        activity.findViewById(R.id.confirm).performClick();

        assertEquals("Server address field cannot be empty!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // A refused form sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
