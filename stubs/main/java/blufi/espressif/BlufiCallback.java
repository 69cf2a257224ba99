/*
 * Stand-in for the BluFi client library's callback, which no registry reachable here serves.
 * Written from this project's callers: the events that ComActivity overrides, each doing nothing
 * unless overridden.
 */
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import java.util.List;

public abstract class BlufiCallback {
    public static final int STATUS_SUCCESS = 0;

    /**
     * After service discovery; service and characteristics are null when the device lacks them.
     */
    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    public void onNegotiateSecurityResult(BlufiClient client, int status) {
    }

    public void onPostConfigureParams(BlufiClient client, int status) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
    }

    /**
     * This stub's client never calls this, unlike the library, which reports each postCustomData
     * through it.
     */
    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    /**
     * One whole message from the device.
     */
    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
