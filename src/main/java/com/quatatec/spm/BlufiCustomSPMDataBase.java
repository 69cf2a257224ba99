/*
 * Defines the header shared by the message subclasses in this package, a one-byte MsgID and a
 * one-byte MsgType. Most subclass constructors store the ordinal of one MessageType constant in
 * MsgType, so the enum's declaration order is the message numbering.
 */
package com.quatatec.spm;

//
// BlufiCustomSPMDataBase
// BlufiCustomSPMDataBase is the base class for the uplink and downlink messages to/from the SPM.
// MsgType holds the ordinal of the matching MessageType value.

public class BlufiCustomSPMDataBase {
    /**
     * Constants are numbered by position from 0, so inserting, removing or reordering one shifts
     * every later ordinal and the MsgType values built from them; for example MT_ACTIVATE_LOG is
     * 24 and MT_UPDATE_LTE_FIRMWARE is 44, and all 45 fit in a byte.
     */
    public enum MessageType {
        MT_SET_SERVER_SETTINGS
        , MT_SET_WIFI_IP_SETTINGS
        , MT_WIFI_SCAN_REQUEST
        , MT_WIFI_SCAN_RESULT
        , MT_WIFI_SCAN_RESULT_LIST
        , MT_WIFI_STATUS_RESULT
        , MT_WIFI_STATUS_REQUEST
        , MT_ERROR_RESULT // 7
        , MT_CONFIGURATION_REQEST
        , MT_CONFIGURATION_RESULT
        , MT_CONNECT_WIFI
        , MT_DISCONNECT_WIFI
        , MT_CONNECT_SERVER
        , MT_DISCONNECT_SERVER
        , MT_PING_SERVER_REQUEST
        , MT_PING_SERVER_RESULT // 15
        , MT_SET_WIFI_AP_SETTINGS
        , MT_WIFI_RSSI_REQUEST
        , MT_WIFI_RSSI_RESULT // 18
        , MT_ACTIVATE_REQUEST // 19
        , MT_ACTIVATE_RESPONSE
        , MT_SET_DEVICE_CREDENTIALS
        , MT_CHECK_DEVICE_CREDENTIALS
        , MT_SET_DEFAULT_SETTINGS
        , MT_ACTIVATE_LOG
        , MT_DEACTIVATE_LOG
        , MT_CLEAR_LOG
        , MT_GET_LOG
        , MT_GET_LOG_RESPONSE
        , MT_OTA_UPDATE
        , MT_RESTART
        , MT_WPA2_CA_CERT
        , MT_WPA2_CLIENT_CERT
        , MT_LTE_SETTINGS
        , MT_CONNECT_LTE
        , MT_NETWORK_TYPE
        , MT_LTE_RSSI_REQUEST
        , MT_LTE_RSSI_RESULT
        , MT_KEEP_ALIVE
        , MT_HIST_REQUEST
        , MT_HIST_RESULT
        , MT_DEVICE_IDENTITY
        , MT_SET_LTE_TEST_MODE
        , MT_GET_LTE_TEST_RESULTS
        , MT_UPDATE_LTE_FIRMWARE
    }

    /**
     * Defaults to 0, and no constructor changes it.
     */
    public byte MsgID = 0;
    /**
     * Set through a byte cast of an ordinal; a subclass that assigns nothing leaves it at 0, the
     * same value as MT_SET_SERVER_SETTINGS.
     */
    public byte MsgType;

}
