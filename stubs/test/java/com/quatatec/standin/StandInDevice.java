/*
 * Stand-in for one measuring device, which can't be had here; it runs on Robolectric's Bluetooth.
 * It advertises its model id and status as manufacturer specific data, accepts the GATT
 * connection that BlufiClient opens (service FFFF, write characteristic FF01, notify
 * characteristic FF02), reads whole messages in BlufiClient's framing and answers each JSON
 * message from its own state and from what it was sent. It keeps what it was sent, and it can drop
 * the link or stop answering, as a real device does.
 */
package com.quatatec.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiParameter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatatec.constants.BlufiConstants;
import com.quatatec.spm.BlufiCustomSPMDataActivateResponse;
import com.quatatec.spm.BlufiCustomSPMDataBase;
import com.quatatec.spm.BlufiCustomSPMDataBase.MessageType;
import com.quatatec.spm.BlufiCustomSPMDataConfigurationResult;
import com.quatatec.spm.BlufiCustomSPMDataDeviceCred;
import com.quatatec.spm.BlufiCustomSPMDataErrorResult;
import com.quatatec.spm.BlufiCustomSPMDataGetLTE_TestResult;
import com.quatatec.spm.BlufiCustomSPMDataGetlog;
import com.quatatec.spm.BlufiCustomSPMDataHistResult;
import com.quatatec.spm.BlufiCustomSPMDataID_OPT;
import com.quatatec.spm.BlufiCustomSPMDataLTERssiResult;
import com.quatatec.spm.BlufiCustomSPMDataLogResponse;
import com.quatatec.spm.BlufiCustomSPMDataLteSettings;
import com.quatatec.spm.BlufiCustomSPMDataNetworkType;
import com.quatatec.spm.BlufiCustomSPMDataOTAUpdate;
import com.quatatec.spm.BlufiCustomSPMDataPingServerResult;
import com.quatatec.spm.BlufiCustomSPMDataSetLTE_TestMode;
import com.quatatec.spm.BlufiCustomSPMDataSetServerSettings;
import com.quatatec.spm.BlufiCustomSPMDataSetWIFI_APSettings;
import com.quatatec.spm.BlufiCustomSPMDataSetWIFI_IPSettings;
import com.quatatec.spm.BlufiCustomSPMDataVerifyCred;
import com.quatatec.spm.BlufiCustomSPMDataWIFIRssiResult;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResult;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResultList;
import com.quatatec.spm.BlufiCustomSPMDataWIFIStatusResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInDevice {
    /** Company id 0xFFFF, the one reserved for tests, under which the status is advertised. */
    private static final int COMPANY_ID = 0xFFFF;

    /** An access point that the device's Wi-Fi scan finds. */
    public static class AccessPoint {
        public final String ssid;
        public final byte[] bssid;
        public final int channel;
        public final int rssi;
        public final int authMode;
        public final String password;

        public AccessPoint(String ssid, byte[] bssid, int channel, int rssi, int authMode, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.channel = channel;
            this.rssi = rssi;
            this.authMode = authMode;
            this.password = password;
        }
    }

    public final String address;
    public final String name;
    public final int modelId;
    public int battery = 85;
    public int signalRssi = -55;
    public int appVersion = 0x02010400;
    /** Firmware of the first version, which knows no keep-alive and answers one with error -1108. */
    public boolean firstFirmware;
    public byte[] mac = {0x02, 0x11, 0x22, 0x33, 0x44, 0x55};
    /** Empty when the device is not protected by a password. */
    public String password = "";
    public final List<AccessPoint> accessPoints = new ArrayList<>();
    public int lteRssi = 27;

    public BlufiCustomSPMDataSetServerSettings serverSettings;
    public BlufiCustomSPMDataSetWIFI_IPSettings ipSettings;
    public BlufiCustomSPMDataSetWIFI_APSettings apSettings;
    public BlufiCustomSPMDataDeviceCred credentials;
    public BlufiCustomSPMDataNetworkType networkType;
    public BlufiCustomSPMDataLteSettings lteSettings;
    public BlufiCustomSPMDataID_OPT identity;

    public AccessPoint connectedAp;
    public boolean lteConnected;
    public boolean networkFailed;
    public boolean serverConnected;
    public boolean activated;

    public boolean logging;
    public final StringBuilder log = new StringBuilder();
    public BlufiCustomSPMDataHistResult hist = new BlufiCustomSPMDataHistResult();
    public BlufiCustomSPMDataSetLTE_TestMode lteTestMode;
    public int lteTestResult;
    /** The firmware image received through MT_OTA_UPDATE parts. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** Every JSON message the device was sent, in order. */
    public final List<String> received = new ArrayList<>();

    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private boolean answering = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private boolean linkUp;
    private boolean notificationsEnabled;
    private int mtu;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int otaPartSize;
    private byte[] advertisedStatus;

    public StandInDevice(String address, String name, int modelId) {
        this.address = address;
        this.name = name;
        this.modelId = modelId;
        setDefaults();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Switches the phone's Bluetooth on and starts advertising, so that a scan finds the device. */
    public StandInDevice powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] status = new byte[5];
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        adv.write(status.length + 3);
        adv.write(0xFF);
        adv.write(COMPANY_ID & 0xFF);
        adv.write(COMPANY_ID >> 8);
        adv.write(status, 0, status.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        advertisedStatus = record.getManufacturerSpecificData(COMPANY_ID);
        advertise();
        // A phone's scan keeps reporting new advertisements with their current signal. Here one
        // scan result with the signalRssi of power-on is added once, so a later change to
        // signalRssi never reaches the scan's signal value.
        ScanResult result = new ScanResult(device, record, signalRssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /** Puts the device's present status into what it advertises. */
    private void advertise() {
        // A real advertiser sends new packets. Here the five status bytes are written over the
        // array taken from the scan record at power-on. Before powerOn that array is null, so
        // nothing is updated.
        if (advertisedStatus != null) {
            byte[] status = {(byte) modelId, (byte) battery, (byte) signalRssi, (byte) connectionState(), (byte) (password.isEmpty() ? 0 : 1)};
            System.arraycopy(status, 0, advertisedStatus, 0, status.length);
        }
    }

    /** As if configured earlier: connected to the access point and to the server settings given. */
    public void connectedTo(AccessPoint ap, String serverAddress, int port, boolean cloud) {
        apSettings.SSID = ap.ssid;
        apSettings.BSSID = ap.bssid.clone();
        apSettings.Password = ap.password;
        apSettings.AuthMode = (byte) ap.authMode;
        serverSettings.Address = serverAddress;
        serverSettings.Port = port;
        serverSettings.UseCloud = (byte) (cloud ? 1 : 0);
        connectedAp = ap;
        serverConnected = true;
    }

    /** The connection state that the device advertises, in DeviceStatusSPM's codes. */
    private int connectionState() {
        if (activated) {
            return BlufiConstants.CS_ACTIVATED;
        } else if (serverConnected) {
            return serverSettings.UseCloud == 1 ? BlufiConstants.CS_CLOUD_SERVER_PING_OK : BlufiConstants.CS_SERVER_PING_OK;
        } else if (connectedAp != null || lteConnected) {
            return BlufiConstants.CS_WIFI_OK;
        }
        return networkFailed ? BlufiConstants.CS_WIFI_FAILED : BlufiConstants.CS_NOT_CONFIGURED;
    }

    public void stopAnswering() {
        answering = false;
    }

    /** Drops the Bluetooth link, as when the device leaves Bluetooth mode. */
    public void dropLink() {
        if (gatt != null && linkUp) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void setDefaults() {
        serverSettings = new BlufiCustomSPMDataSetServerSettings();
        ipSettings = new BlufiCustomSPMDataSetWIFI_IPSettings();
        apSettings = new BlufiCustomSPMDataSetWIFI_APSettings();
        credentials = new BlufiCustomSPMDataDeviceCred();
        networkType = new BlufiCustomSPMDataNetworkType();
        lteSettings = new BlufiCustomSPMDataLteSettings();
        identity = new BlufiCustomSPMDataID_OPT();
        password = "";
        connectedAp = null;
        lteConnected = false;
        networkFailed = false;
        serverConnected = false;
        activated = false;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        appCallback = shadowOf(newGatt).getGattCallback();
        // Robolectric's GATT would report every event straight to the app's callback. The Link
        // callback is put in between, so the device sees each write, descriptor change, MTU change
        // and disconnect before the app's callback does.
        shadowOf(newGatt).setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(BlufiParameter.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(notifyChar);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyChar);
        mtu = BlufiConstants.MIN_MTU_LENGTH;
        notificationsEnabled = false;
        incoming.reset();
        otaPartSize = 0;
        // The connection is only reported once the main looper runs, so the app sees it after
        // connectGatt has returned. Before that, linkUp stays false and answers are dropped.
        handler.post(() -> {
            linkUp = true;
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** Sits between Robolectric's GATT and the app's callback, to see what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkUp = false;
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            // A failed MTU request keeps the previous size, which starts at MIN_MTU_LENGTH for
            // each new connection. Answers are cut into frames of mtu - 3 bytes, the 3 being the
            // ATT header of a notification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            appCallback.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)) {
                notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(BlufiParameter.UUID_WRITE_CHARACTERISTIC)) {
                byte[] frame = characteristic.getValue();
                // On Android, the write callback comes after the remote device has taken the
                // write. Here the device reads the frame inside that callback, so handle runs
                // before the app's callback is told the write finished. The first byte of each
                // frame is the flag that marks the last frame, and only the bytes after it are
                // gathered.
                incoming.write(frame, 1, frame.length - 1);
                if (frame[0] == BlufiClient.FRAME_LAST) {
                    byte[] message = incoming.toByteArray();
                    incoming.reset();
                    handle(message);
                }
            }
            appCallback.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private void handle(byte[] message) {
        if (otaPartSize > 0) {
            firmware.write(message, 0, message.length);
            otaPartSize = 0;
            answer(typeOnly(MessageType.MT_OTA_UPDATE));
            return;
        }
        String json = new String(message, StandardCharsets.UTF_8);
        received.add(json);
        MessageType type = MessageType.values()[JsonParser.parseString(json).getAsJsonObject().get("MsgType").getAsInt()];
        if (logging) {
            log.append(type.name()).append('\n');
        }
        String reply = reply(type, json);
        advertise();
        if (reply != null) {
            answer(reply);
        }
    }

    private String reply(MessageType type, String json) {
        switch (type) {
            case MT_KEEP_ALIVE:
                return firstFirmware ? error(4, -1108, "Unknown message") : json;
            case MT_CHECK_DEVICE_CREDENTIALS:
                if (password.equals(gson.fromJson(json, BlufiCustomSPMDataVerifyCred.class).DevicePassword)) {
                    return json;
                }
                return error(4, -1107, "Wrong device password");
            case MT_WIFI_STATUS_REQUEST:
                return wifiStatus();
            case MT_WIFI_RSSI_REQUEST:
                return rssi();
            case MT_PING_SERVER_REQUEST: {
                BlufiCustomSPMDataPingServerResult result = new BlufiCustomSPMDataPingServerResult();
                result.MsgType = (byte) MessageType.MT_PING_SERVER_RESULT.ordinal();
                if (!serverConnected) {
                    result.ConnectionStatus = BlufiConstants.CS_SERVER_CON_OK;
                } else {
                    result.ConnectionStatus = (byte) (serverSettings.UseCloud == 1 ? BlufiConstants.CS_CLOUD_SERVER_PING_OK : BlufiConstants.CS_SERVER_PING_OK);
                }
                return gson.toJson(result);
            }
            case MT_CONFIGURATION_REQEST:
                return configuration();
            case MT_WIFI_SCAN_REQUEST:
                return scan();
            case MT_SET_SERVER_SETTINGS:
                serverSettings = gson.fromJson(json, BlufiCustomSPMDataSetServerSettings.class);
                return typeOnly(type);
            case MT_SET_WIFI_IP_SETTINGS:
                ipSettings = gson.fromJson(json, BlufiCustomSPMDataSetWIFI_IPSettings.class);
                return typeOnly(type);
            case MT_SET_WIFI_AP_SETTINGS:
                apSettings = gson.fromJson(json, BlufiCustomSPMDataSetWIFI_APSettings.class);
                return typeOnly(type);
            case MT_SET_DEVICE_CREDENTIALS:
                credentials = gson.fromJson(json, BlufiCustomSPMDataDeviceCred.class);
                password = credentials.UseDevicePassword == 1 ? credentials.DevicePassword : "";
                return typeOnly(type);
            case MT_NETWORK_TYPE:
                networkType = gson.fromJson(json, BlufiCustomSPMDataNetworkType.class);
                return typeOnly(type);
            case MT_LTE_SETTINGS:
                lteSettings = gson.fromJson(json, BlufiCustomSPMDataLteSettings.class);
                return typeOnly(type);
            case MT_DEVICE_IDENTITY:
                identity = gson.fromJson(json, BlufiCustomSPMDataID_OPT.class);
                return typeOnly(type);
            case MT_CONNECT_WIFI:
                return connectWifi(json);
            case MT_CONNECT_LTE:
                if (modelId < BlufiConstants.INW_AIR14_01) {
                    return null;
                }
                connectedAp = null;
                lteConnected = true;
                networkFailed = false;
                serverConnected = false;
                activated = false;
                return json;
            case MT_CONNECT_SERVER:
                if (serverSettings.Address.isEmpty() || serverSettings.Port < 1 || serverSettings.Port > 65535) {
                    serverConnected = false;
                    return error(3, -20003, "Failed connecting to server");
                }
                serverConnected = true;
                return json;
            case MT_ACTIVATE_REQUEST: {
                BlufiCustomSPMDataActivateResponse response = new BlufiCustomSPMDataActivateResponse();
                response.ResultCode = serverConnected ? 1 : 0;
                response.ResultString = serverConnected ? "Activated" : "Not connected to a server";
                activated = serverConnected;
                JsonObject reply = gson.toJsonTree(response).getAsJsonObject();
                reply.addProperty("MsgType", MessageType.MT_ACTIVATE_RESPONSE.ordinal());
                return reply.toString();
            }
            case MT_ACTIVATE_LOG:
                logging = true;
                return json;
            case MT_DEACTIVATE_LOG:
                logging = false;
                return json;
            case MT_GET_LOG: {
                BlufiCustomSPMDataGetlog request = gson.fromJson(json, BlufiCustomSPMDataGetlog.class);
                int from = Math.min(request.LogReadOffset, log.length());
                int to = Math.min(from + request.LogReadSize, log.length());
                BlufiCustomSPMDataLogResponse response = new BlufiCustomSPMDataLogResponse();
                response.LogSize = log.length();
                response.LogString = log.substring(from, to);
                JsonObject reply = gson.toJsonTree(response).getAsJsonObject();
                reply.addProperty("LogSizeRead", to - from);
                return reply.toString();
            }
            case MT_SET_DEFAULT_SETTINGS:
                setDefaults();
                handler.post(this::dropLink);
                return null;
            case MT_HIST_REQUEST:
                return gson.toJson(hist);
            case MT_OTA_UPDATE: {
                BlufiCustomSPMDataOTAUpdate header = gson.fromJson(json, BlufiCustomSPMDataOTAUpdate.class);
                if (firmware.size() >= header.OtaTotSize) {
                    firmware.reset();
                }
                otaPartSize = header.OtaPartSize;
                return json;
            }
            case MT_RESTART:
                handler.post(this::dropLink);
                return null;
            case MT_SET_LTE_TEST_MODE:
                lteTestMode = gson.fromJson(json, BlufiCustomSPMDataSetLTE_TestMode.class);
                return typeOnly(type);
            case MT_GET_LTE_TEST_RESULTS: {
                BlufiCustomSPMDataGetLTE_TestResult result = new BlufiCustomSPMDataGetLTE_TestResult();
                result.LteTestResult = lteTestResult;
                return gson.toJson(result);
            }
            default:
                return null;
        }
    }

    private String wifiStatus() {
        if (connectedAp == null) {
            JsonObject reply = gson.toJsonTree(errorResult(1, 0, "Not connected to a WIFI access point!")).getAsJsonObject();
            reply.addProperty("AppVersion", appVersion);
            reply.add("MAC", gson.toJsonTree(mac));
            return reply.toString();
        }
        BlufiCustomSPMDataWIFIStatusResult status = new BlufiCustomSPMDataWIFIStatusResult();
        status.MsgType = (byte) MessageType.MT_WIFI_STATUS_RESULT.ordinal();
        status.SSID = connectedAp.ssid;
        status.BSSID = String.format("%02x:%02x:%02x:%02x:%02x:%02x", connectedAp.bssid[0], connectedAp.bssid[1],
                connectedAp.bssid[2], connectedAp.bssid[3], connectedAp.bssid[4], connectedAp.bssid[5]);
        status.Channel = (byte) connectedAp.channel;
        status.RSSI = (byte) connectedAp.rssi;
        status.AuthMode = (byte) connectedAp.authMode;
        status.AppVersion = appVersion;
        status.MAC = mac.clone();
        return gson.toJson(status);
    }

    private String rssi() {
        if (networkType.NetworkType == BlufiConstants.NETWORK_TYPE_LTE) {
            BlufiCustomSPMDataLTERssiResult result = new BlufiCustomSPMDataLTERssiResult();
            result.MsgType = (byte) MessageType.MT_LTE_RSSI_RESULT.ordinal();
            result.RSSI = lteRssi;
            return gson.toJson(result);
        }
        if (connectedAp == null) {
            return error(BlufiConstants.BLUFI_ERROR_RSSI, 0, "No network connection");
        }
        BlufiCustomSPMDataWIFIRssiResult result = new BlufiCustomSPMDataWIFIRssiResult();
        result.MsgType = (byte) MessageType.MT_WIFI_RSSI_RESULT.ordinal();
        result.RSSI = (byte) connectedAp.rssi;
        return gson.toJson(result);
    }

    private String configuration() {
        BlufiCustomSPMDataConfigurationResult conf = new BlufiCustomSPMDataConfigurationResult();
        conf.MsgType = (byte) MessageType.MT_CONFIGURATION_RESULT.ordinal();
        conf.AppVersion = appVersion;
        conf.MAC = mac.clone();
        conf.SSID = apSettings.SSID;
        conf.Manual_SSID = apSettings.Manual_SSID;
        conf.BSSID = apSettings.BSSID.clone();
        conf.BSSID_used = apSettings.BSSID_used;
        conf.Channel = apSettings.Channel;
        conf.Password = apSettings.Password;
        conf.AuthMode = apSettings.AuthMode;
        conf.EAP_Method = apSettings.EAP_Method;
        conf.EAP_ID = apSettings.EAP_ID;
        conf.EAP_UserID = apSettings.EAP_UserID;
        conf.EAP_Password = apSettings.EAP_Password;
        conf.UseDHCP = ipSettings.UseDHCP;
        conf.IPAddress = ipSettings.IPAddress.clone();
        conf.Gateway = ipSettings.Gateway.clone();
        conf.Netmask = ipSettings.Netmask.clone();
        conf.ObtainDNSAuto = ipSettings.ObtainDNSAuto;
        conf.DNS1 = ipSettings.DNS1.clone();
        conf.DNS2 = ipSettings.DNS2.clone();
        conf.Address = serverSettings.Address;
        conf.Port = serverSettings.Port;
        conf.UseCloud = serverSettings.UseCloud;
        conf.SSL = serverSettings.SSL;
        conf.HttpWrapping = serverSettings.HttpWrapping;
        conf.CES_UserName = serverSettings.CES_UserName;
        conf.CES_Password = serverSettings.CES_Password;
        conf.UseDevicePassword = credentials.UseDevicePassword;
        conf.DevicePassword = credentials.DevicePassword;
        conf.NetworkType = (int) networkType.NetworkType;
        conf.lte_apn = lteSettings.lte_apn;
        conf.lte_ppp_username = lteSettings.lte_ppp_username;
        conf.lte_ppp_password = lteSettings.lte_ppp_password;
        conf.lte_use_ppp = (byte) lteSettings.lte_use_ppp;
        conf.Activated = (byte) (activated ? 1 : 0);
        if (identity.DeviceName != null) {
            conf.DeviceName = identity.DeviceName;
        }
        if (identity.DeviceComment != null) {
            conf.DeviceComment = identity.DeviceComment;
        }
        return gson.toJson(conf);
    }

    private String scan() {
        BlufiCustomSPMDataWIFIScanResultList list = new BlufiCustomSPMDataWIFIScanResultList();
        for (AccessPoint ap : accessPoints) {
            BlufiCustomSPMDataWIFIScanResult result = new BlufiCustomSPMDataWIFIScanResult();
            result.SSID = ap.ssid;
            result.BSSID = ap.bssid.clone();
            result.Channel = (byte) ap.channel;
            result.RSSI = (byte) ap.rssi;
            result.AuthMode = (byte) ap.authMode;
            list.AP_List.add(result);
        }
        return gson.toJson(list);
    }

    private String connectWifi(String json) {
        connectedAp = null;
        lteConnected = false;
        serverConnected = false;
        activated = false;
        networkFailed = true;
        AccessPoint match = null;
        for (AccessPoint ap : accessPoints) {
            boolean named = apSettings.BSSID_used == 1 ? Arrays.equals(ap.bssid, apSettings.BSSID) : ap.ssid.equals(apSettings.SSID);
            if (named && (match == null || ap.rssi > match.rssi)) {
                match = ap;
            }
        }
        if (match == null) {
            return error(1, BlufiConstants.WIFI_REASON_NO_AP_FOUND, "No access point found");
        }
        if (match.authMode != BlufiConstants.WIFI_AUTH_OPEN && !match.password.equals(apSettings.Password)) {
            return error(1, BlufiConstants.WIFI_REASON_4WAY_HANDSHAKE_TIMEOUT, "4-way handshake timeout");
        }
        connectedAp = match;
        networkFailed = false;
        return json;
    }

    private BlufiCustomSPMDataErrorResult errorResult(int type, int code, String text) {
        BlufiCustomSPMDataErrorResult error = new BlufiCustomSPMDataErrorResult();
        error.MsgType = (byte) MessageType.MT_ERROR_RESULT.ordinal();
        error.type = (byte) type;
        error.code = code;
        error.error = text;
        return error;
    }

    private String error(int type, int code, String text) {
        return gson.toJson(errorResult(type, code, text));
    }

    private String typeOnly(MessageType type) {
        BlufiCustomSPMDataBase reply = new BlufiCustomSPMDataBase();
        reply.MsgType = (byte) type.ordinal();
        return gson.toJson(reply);
    }

    /** Sends one message back as notifications, as soon as the app's looper runs. */
    private void answer(String reply) {
        if (!answering) {
            return;
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        // The reply is checked at posting time, not at sending time. A reply sent while the link
        // is down, or before the app has written ENABLE_NOTIFICATION_VALUE to the descriptor, is
        // lost. This matches BLE, where a peripheral cannot notify a client that has not
        // subscribed.
        handler.post(() -> {
            if (!linkUp || !notificationsEnabled) {
                return;
            }
            // Notifications reach the app by a direct call to its onCharacteristicChanged, one
            // call per frame and all in one looper task. On a phone each one arrives on its own
            // from the Bluetooth stack.
            for (byte[] frame : BlufiClient.frames(data, mtu - 3)) {
                notifyChar.setValue(frame);
                appCallback.onCharacteristicChanged(gatt, notifyChar, frame);
            }
        });
    }
}
