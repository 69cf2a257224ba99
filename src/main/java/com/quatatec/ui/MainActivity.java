/*
 * Finds nearby devices over Bluetooth LE and opens ComActivity for the one tapped. Once the
 * runtime permissions are granted, startScan runs until the screen is destroyed. Matching scan
 * results fill two parallel lists, and the list of names backs the adapter. A tap unpacks the
 * advertised bytes into a DeviceStatusSPM and sends it along with the device. The result code
 * ComActivity returns picks a toast.
 */
package com.quatatec.ui;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.quatatec.R;
import com.quatatec.app.BaseActivity;
import com.quatatec.app.ConfigApp;
import com.quatatec.constants.BlufiConstants;
import com.quatatec.constants.SettingsConstants;
import com.quatatec.spm.Ble_adv_data;
import com.quatatec.spm.DeviceStatusSPM;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: scans Bluetooth LE for devices whose name starts with the configured prefix, lists
 * them and opens ComActivity for the one tapped. A device advertises, as manufacturer specific
 * data, its model id, battery %, signal RSSI, connection state and password flag.
 */
public class MainActivity extends BaseActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_DEVICE = 2;

    /**
     * This list is kept index for index with mDeviceNames, and openDevice relies on a list
     * position meaning the same device in both.
     */
    private final List<ScanResult> mDevices = new ArrayList<>();
    private final List<String> mDeviceNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            // The prefix is read from settings on every result, so a changed prefix applies to
            // later results without a restart.
            String prefix = (String) ConfigApp.getInstance().settingsGet(SettingsConstants.PREF_SETTINGS_KEY_BLE_PREFIX, BlufiConstants.BLUFI_PREFIX);
            // Duplicates are judged by name, not by address. Repeat advertisements of a listed
            // device are dropped, and so is any second device advertising a name already listed.
            if (name == null || !name.startsWith(prefix) || mDeviceNames.contains(name)) {
                return;
            }
            mDevices.add(result);
            mDeviceNames.add(name);
            // The adapter wraps mDeviceNames itself, so notifying it is enough to show the new
            // row.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Devices");

        ListView list = findViewById(R.id.device_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mDeviceNames);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> openDevice(position));

        // Android 12 and later need the Bluetooth scan and connect permissions, while earlier
        // versions need fine location to scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // If any one permission is missing, all of them are requested together, and
                // scanning waits for onRequestPermissionsResult.
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission leaves the scan unstarted and the list empty.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    private void startScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan starts.
        mScanner = getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
    }

    private void openDevice(int position) {
        ScanResult result = mDevices.get(position);
        // Only the first manufacturer entry is used. SparseArray keeps its keys sorted, so this is
        // the entry with the lowest company id.
        SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
        Ble_adv_data advData = new Ble_adv_data();
        // With no manufacturer data, a five-byte zero array is used, so model id, battery, RSSI
        // and state all read 0 and the password flag is false.
        advData.data = manufacturerData.size() > 0 ? manufacturerData.valueAt(0) : new byte[5];
        DeviceStatusSPM status = new DeviceStatusSPM();
        // The bytes are signed, so a negative RSSI passes through unchanged. For example, {13, 80,
        // -60, 1, 1} gives model 13, battery 80, RSSI -60, state 1 and password protection.
        status.batt = advData.data[1];
        status.rssi = advData.data[2];
        status.connection_stat = advData.data[3];
        status.password_protected = advData.data[4] == 1;

        BluetoothDevice device = result.getDevice();
        Intent intent = new Intent(this, ComActivity.class);
        intent.putExtra(BlufiConstants.KEY_BLE_DEVICE, device);
        intent.putExtra(BlufiConstants.KEY_BLE_DEVICE_NAME_ID, mDeviceNames.get(position));
        // The byte is widened to int and boxed, so ComActivity receives an Integer extra.
        intent.putExtra(BlufiConstants.KEY_BLE_DEVICE_ID, Integer.valueOf(advData.data[0]));
        intent.putExtra(BlufiConstants.KEY_BLE_DEVICE_STATUS, status);
        startActivityForResult(intent, REQUEST_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, and result codes other than these two show nothing.
        if (resultCode == BlufiConstants.CLEAR_SETTINGS_CALLED_CODE) {
            Toast.makeText(this, "Device settings cleared", Toast.LENGTH_LONG).show();
        } else if (resultCode == BlufiConstants.COM_FAILED_CODE) {
            Toast.makeText(this, "Connection to the device lost", Toast.LENGTH_LONG).show();
        }
    }
}
