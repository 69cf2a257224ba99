/*
 * Collects the fixed values the BluFi code shares: GATT service and characteristic UUIDs, MTU
 * bounds, a firmware update buffer size, numeric result and error codes, string keys, device model
 * codes, packed firmware versions, server connection states, Wi-Fi auth and reason codes, and mbed
 * TLS error numbers. No state is held, and the single method, toUnsignedByte, widens a signed byte
 * to its 0 to 255 value. Many groups reuse the same small integers, so a number only has meaning
 * together with the group it is read as. Firmware versions are packed into one int so that plain
 * integer comparison orders them.
 */
package com.quatatec.constants;

import java.util.UUID;

/**
 * BluFi specific constansts
 */
public final class BlufiConstants {
    public static final String BLUFI_PREFIX = "AIR";

    /**
     * The three UUIDs use the Bluetooth base UUID form and differ only in the 16-bit field at the
     * front: ffff for the service, and ff01 and ff02 for the two characteristics. UUID.fromString
     * runs once, when the class is initialised.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * MTU lengths are in bytes, and both the default of 256 and the OTA length of 512 lie within
     * the range 23 to 517 set by these bounds.
     */
    public static final int MIN_MTU_LENGTH = 23;
    public static final int MAX_MTU_LENGTH = 517;
    public static final int DEFAULT_MTU_LENGTH = 256;
    public static final int SPM_OTA_MTU_LENGTH = 512;
    public static final int POST_DATA_LENGTH_LESS = 16;

    /**
     * 10 * 1024 is folded at compile time to 10240 bytes.
     */
    public static final int FIRMWARE_UPDATE_BUFFER_SIZE = 10 * 1024;
    /**
     * Result codes sit at 101 to 105, above the 0 to 13 range of the BLUFI_ERROR values below, so
     * the two kinds never share a value.
     */
    public static final int CLEAR_SETTINGS_CALLED_CODE = 103;
    public static final int CONNECT_DEVICE_FAILED_CODE = 101;
    public static final int CONNECT_DEVICE_FAILED_PASSWORD_INCORRECT_CODE = 102;
    public static final int CONFIGURE_RESULT_WITHOUT_LOGGING_CODE = 105;
    public static final int CONFIGURE_RESULT_WITH_LOGGING_CODE = 104;

    public static final int COM_FAILED_CODE = 104;

    /**
     * The key's text is what identifies the entry: renaming a constant changes nothing, but
     * editing its string breaks agreement between any code that writes and reads under it.
     */
    public static final String KEY_CONFIGURE_PARAM = "configure_param";
    public static final String KEY_CONFIGURE_LOADED_CONF = "configure_loaded_conf";
    public static final String KEY_CONFIGURE_DEVICE_IDENTITY = "configure_device_identity";

    public static final String KEY_CONFIGURE_NETWORK_TYPE = "configure_network_type";
    /**
     * Compile-time concatenation gives "configure_network_type_id", and the result stays a
     * constant expression, usable in switch labels.
     */
    public static final String KEY_CONFIGURE_NETWORK_TYPE_ID = KEY_CONFIGURE_NETWORK_TYPE + "_id";
    public static final String KEY_CONFIGURE_WIFI_SCAN_RESULT = "configure_wifi_scan_result";
    public static final String KEY_CONFIGURE_WIFI_STATUS = "configure_wifi_status";
    public static final String KEY_CONFIGURE_WIFI_AP_SETTINGS = "configure_wifi_ap_settings";
    public static final String KEY_CONFIGURE_WIFI_IP_SETTINGS = "configure_wifi_ip_settings";

    public static final String KEY_CONFIGURE_LTE_SETTINGS = "configure_lte_settings";
    public static final String KEY_CONFIGURE_LOG_STATUS = "configure_device_log_status";
    public static final String KEY_CONFIGURE_SERVER_SETTINGS = "configure_sewrver_settings";

    public static final String KEY_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS = "configure_device_credentials_settings";

    public static final String KEY_CONFIGURE_DEVICE_ID = "configure_device_id";
    public static final String KEY_CONFIGURE_DEVICE_SERIAL_NUMBER = "configure_device_name";

    /**
     * The key_ble_ prefix keeps these keys apart from the configure_ keys above.
     */
    public static final String KEY_BLE_DEVICE = "key_ble_device";
    public static final String KEY_BLE_DEVICE_STATUS = "key_ble_device_status";
    public static final String KEY_BLE_DEVICE_ID = "key_ble_device_id";
    public static final String KEY_BLE_DEVICE_NAME_ID = "key_ble_device_name_id";

    public static final String PREF_MESH_IDS_NAME = "espblufi_mesh_ids";

    /**
     * Model codes form an unbroken run from 0 to 16, with INW_UNKNOWN at 0.
     */
    public static final int INW_UNKNOWN = 0;
    public static final int INW_AIR01_01 = 1;
    public static final int INW_AIR01_10 = 2;
    public static final int INW_AIR01_01_EX = 3;
    public static final int INW_AIR01_10_EX = 4;

    /**
     * AIR02 repeats AIR01's four-value layout: 01, then 10, then the two _EX variants.
     */
    public static final int INW_AIR02_01 = 5;
    public static final int INW_AIR02_10 = 6;
    public static final int INW_AIR02_01_EX = 7;
    public static final int INW_AIR02_10_EX = 8;

    /**
     * From AIR11 on, each model has only the 01 and 10 variants, two consecutive values apiece.
     */
    public static final int INW_AIR11_01 = 9;
    public static final int INW_AIR11_10 = 10;

    public static final int INW_AIR12_01 = 11;
    public static final int INW_AIR12_10 = 12;

    public static final int INW_AIR14_01 = 13;
    public static final int INW_AIR14_10 = 14;

    public static final int INW_AIR15_01 = 15;
    public static final int INW_AIR15_10 = 16;

    /**
     * Configure params error code
     */
    public static final int BLUFI_ERROR_UNKNOWN = 0; //For blufi status

    /**
     * Top-level error categories use 1 to 4 and 9 to 13. The activation and server sub-code groups
     * below restart at 0, so the same number recurs with different meanings.
     */
    public static final int BLUFI_ERROR_SET_AP = 1; //For blufi status
    public static final int BLUFI_ERROR_SET_IP = 2; //For blufi status

    public static final int BLUFI_ERROR_STATUS = 9; //For blufi

    /**
     * Activation sub-codes run 0 to 3, so 1 here is SENDING_ACTIVATION_FAILED, whereas top-level 1
     * is SET_AP.
     */
    public static final int BLUFI_ERROR_ACTIVATE_UNKNOWN_ERROR = 0; //For blufi
    public static final int BLUFI_ERROR_ACTIVATE_SENDING_ACTIVATION_FAILED = 1; //For blufi
    public static final int BLUFI_ERROR_ACTIVATE_TIMEOUT_SENDING_ACTIVATION = 2; //For blufi
    public static final int BLUFI_ERROR_ACTIVATE_ACTIVATION_FAILED = 3; //For blufi

    /**
     * Server sub-codes run from 0 to 8, continued by the certificate and SSL entries below. Here 3
     * means FAILED_TO_PING, while top-level 3 is BLUFI_ERROR_SERVER.
     */
    public static final int BLUFI_ERROR_SERVER_UNKNOWN_ERROR = 0; //For blufi status
    public static final int BLUFI_ERROR_SERVER_CONNECTION_TIMEOUT_SSL = 1; //For blufi status
    public static final int BLUFI_ERROR_SERVER_CONNECTION_TIMEOUT = 2; //For blufi status
    public static final int BLUFI_ERROR_SERVER_FAILED_TO_PING = 3; //For blufi status
    public static final int BLUFI_ERROR_SERVER_PING_TIMEOUT = 4; //For blufi status

    public static final int BLUFI_ERROR_SERVER_CERT = 5;
    public static final int BLUFI_ERROR_SERVER_CERT_TIMEOUT = 6;
    public static final int BLUFI_ERROR_SERVER_CERT_HTTP = 7;
    public static final int BLUFI_ERROR_SERVER_SSL = 8;

    /**
     * Top-level categories resume here with 3 and 4, filling the gap left between SET_IP at 2 and
     * STATUS at 9.
     */
    public static final int BLUFI_ERROR_SERVER = 3;
    public static final int BLUFI_ERROR_CREDENTIALS = 4;
    public static final int BLUFI_ERROR_CONFIGURATION = 10;

    /**
     * Codes 11 to 13 follow CONFIGURATION at 10, ending the top-level range at 13.
     */
    public static final int BLUFI_ERROR_PING_SERVER = 11;
    public static final int BLUFI_ERROR_RSSI = 12;
    public static final int BLUFI_ERROR_ACTIVATE = 13;

    /**
     * Firmware versions packed as one byte per version part
     */
    public static final int ARIUS_FIRMWARE_VERSION_1_0_2_0 = ((((1 << 8) | 0) << 8) | 2) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_1_0_3_0 = ((((1 << 8) | 0) << 8) | 3) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_1_0_4_0 = ((((1 << 8) | 0) << 8) | 4) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_1_0_5_0 = ((((1 << 8) | 0) << 8) | 5) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_1_0_6_0 = ((((1 << 8) | 0) << 8) | 6) << 8;

    public static final int ARIUS_FIRMWARE_VERSION_2_0_1_0 = ((((2 << 8) | 0) << 8) | 1) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_5_0 = ((((2 << 8) | 0) << 8) | 5) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_6_0 = ((((2 << 8) | 0) << 8) | 6) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_7_0 = ((((2 << 8) | 0) << 8) | 7) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_8_0 = ((((2 << 8) | 0) << 8) | 8) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_9_0 = ((((2 << 8) | 0) << 8) | 9) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_0_4_0 = ((((2 << 8) | 0) << 8) | 4) << 8;

    public static final int ARIUS_FIRMWARE_VERSION_2_1_2_0 = ((((2 << 8) | 1) << 8) | 2) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_1_3_0 = ((((2 << 8) | 1) << 8) | 3) << 8;
    public static final int ARIUS_FIRMWARE_VERSION_2_1_4_0 = ((((2 << 8) | 1) << 8) | 4) << 8;

    /*
     * Constants used to send cloud server connection state
     */
    public static final int CS_NOT_CONFIGURED = 0;
    /**
     * Sorted by value, the states run 0 to 9, with the non-failure states at 0 to 7 and the two
     * FAILED states at 8 and 9. CS_WIFI_OK is 1 even though it is declared further down.
     */
    public static final int CS_IP_OK = 2;
    public static final int CS_SERVER_CON_OK = 3;
    public static final int CS_SERVER_PING_OK = 4;
    public static final int CS_CLOUD_SERVER_CON_OK = 5;
    public static final int CS_CLOUD_SERVER_PING_OK = 6;
    public static final int CS_WIFI_OK = 1;
    public static final int CS_ACTIVATED = 7;

    public static final int CS_WIFI_FAILED = 8;
    public static final int CS_ACTIVATION_FAILED = 9;

    /*
     * Settings for network type
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_LTE = 1;

    /*
     * Settings for Wi-Fi settigns
     */
    public static final int WIFI_AUTH_OPEN = 0;
    /**
     * Auth modes take 0 to 5 with no gaps, starting with OPEN at 0.
     */
    public static final int WIFI_AUTH_WEP = 1;
    public static final int WIFI_AUTH_WPA_PSK = 2;
    public static final int WIFI_AUTH_WPA2_PSK = 3;
    public static final int WIFI_AUTH_WPA_WPA2_PSK = 4;
    public static final int WIFI_AUTH_WPA2_ENTERPRISE = 5;

    /*
         * Settings for Wi-Fi settigns
         */
    public static final int WIFI_EAP_TLS = 0;
    /**
     * EAP methods number from 0 on their own, so 1 is PEAP_MSCHAP_V2 here but WEP among the auth
     * modes.
     */
    public static final int WIFI_EAP_PEAP_MSCHAP_V2 = 1;
    public static final int WIFI_EAP_TTLS_MSCHAP_V2 = 2;

    /*
     * Wi-Fi errors
     */
    public static final int WIFI_REASON_UNSPECIFIED = 1;
    /**
     * Reason codes 1 to 24 skip 12, so a value in that range is not guaranteed to match a
     * constant.
     */
    public static final int WIFI_REASON_AUTH_EXPIRE = 2;
    public static final int WIFI_REASON_AUTH_LEAVE = 3;
    public static final int WIFI_REASON_ASSOC_EXPIRE = 4;
    public static final int WIFI_REASON_ASSOC_TOO_MANY = 5;
    public static final int WIFI_REASON_NOT_AUTHENTICATED = 6;
    public static final int WIFI_REASON_NOT_ASSOCIATED = 7;
    public static final int WIFI_REASON_ASSOC_LEAVE = 8;
    public static final int WIFI_REASON_ASSOC_NOT_AUTHED = 9;
    public static final int WIFI_REASON_DISASSOC_PWRCAP_BAD = 10;  /* 11h */
    public static final int WIFI_REASON_DISASSOC_SUPCHAN_BAD = 11; /* 11h */
    public static final int WIFI_REASON_IE_INVALID = 13;           /* 11i */
    public static final int WIFI_REASON_MIC_FAILURE = 14;          /* 11i */
    public static final int WIFI_REASON_4WAY_HANDSHAKE_TIMEOUT = 15;   /* 11i */
    public static final int WIFI_REASON_GROUP_KEY_UPDATE_TIMEOUT = 16; /* 11i */
    public static final int WIFI_REASON_IE_IN_4WAY_DIFFERS = 17;       /* 11i */
    public static final int WIFI_REASON_GROUP_CIPHER_INVALID = 18;     /* 11i */
    public static final int WIFI_REASON_PAIRWISE_CIPHER_INVALID = 19;  /* 11i */
    public static final int WIFI_REASON_AKMP_INVALID = 20;             /* 11i */
    public static final int WIFI_REASON_UNSUPP_RSN_IE_VERSION = 21;    /* 11i */
    public static final int WIFI_REASON_INVALID_RSN_IE_CAP = 22;       /* 11i */
    public static final int WIFI_REASON_802_1X_AUTH_FAILED = 23;       /* 11i */
    public static final int WIFI_REASON_CIPHER_SUITE_REJECTED = 24;    /* 11i */

    /**
     * This second block of reason codes starts at 200, well clear of 1 to 24.
     */
    public static final int WIFI_REASON_BEACON_TIMEOUT = 200;
    public static final int WIFI_REASON_NO_AP_FOUND = 201;
    public static final int WIFI_REASON_AUTH_FAIL = 202;
    public static final int WIFI_REASON_ASSOC_FAIL = 203;
    public static final int WIFI_REASON_HANDSHAKE_TIMEOUT = 204;


    /**
     * These are error codes of the mbed TLS library, kept negative as the library defines them.
     * For example, -0x6580 is -25984, so a received value must be compared with its sign intact.
     */
    public static final int MBEDTLS_ERR_SSL_CONTINUE_PROCESSING = -0x6580;
    public static final int MBEDTLS_ERR_SSL_ASYNC_IN_PROGRESS = -0x6500;
    public static final int MBEDTLS_ERR_SSL_EARLY_MESSAGE = -0x6480;
    public static final int MBEDTLS_ERR_SSL_UNEXPECTED_RECORD = -0x6700; /*!< The record is unexpected in the current state. */
    public static final int MBEDTLS_ERR_SSL_INVALID_VERIFY_HASH = -0x6600;
    public static final int MBEDTLS_ERR_SSL_NON_FATAL = -0x6680;
    public static final int MBEDTLS_ERR_SSL_COUNTER_WRAPPING = -0x6B80;
    public static final int MBEDTLS_ERR_SSL_WAITING_SERVER_HELLO_RENEGO = -0x6B00;
    public static final int MBEDTLS_ERR_SSL_NO_USABLE_CIPHERSUITE = -0x6980;
    public static final int MBEDTLS_ERR_SSL_HW_ACCEL_FAILED = -0x7F80;
    public static final int MBEDTLS_ERR_SSL_PK_TYPE_MISMATCH = -0x6D00;
    public static final int MBEDTLS_ERR_SSL_FEATURE_UNAVAILABLE = -0x7080;
    public static final int MBEDTLS_ERR_SSL_COMPRESSION_FAILED = -0x6F00;
    public static final int MBEDTLS_ERR_SSL_HW_ACCEL_FALLTHROUGH = -0x6F80;
    public static final int MBEDTLS_ERR_SSL_INVALID_MAC = -0x7180;
    public static final int MBEDTLS_ERR_SSL_CONN_EOF = -0x7280;
    public static final int MBEDTLS_ERR_SSL_NO_RNG = -0x7400;
    public static final int MBEDTLS_ERR_SSL_UNKNOWN_CIPHER = -0x7300;
    public static final int MBEDTLS_ERR_SSL_NO_CIPHER_CHOSEN = -0x7380;
    public static final int MBEDTLS_ERR_SSL_NO_CLIENT_CERTIFICATE = -0x7480;
    public static final int MBEDTLS_ERR_SSL_CERTIFICATE_TOO_LARGE = -0x7500;
    public static final int MBEDTLS_ERR_SSL_BAD_INPUT_DATA = -0x7100;
    public static final int MBEDTLS_ERR_SSL_PRIVATE_KEY_REQUIRED = -0x7600;
    public static final int MBEDTLS_ERR_SSL_CA_CHAIN_REQUIRED = -0x7680;
    public static final int MBEDTLS_ERR_SSL_UNEXPECTED_MESSAGE = -0x7700;
    public static final int MBEDTLS_ERR_SSL_FATAL_ALERT_MESSAGE = -0x7780;
    public static final int MBEDTLS_ERR_SSL_PEER_VERIFY_FAILED = -0x7800;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE_RP = -0x7C80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE_CS = -0x7D00;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE = -0x7C00;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_SERVER_HELLO_DONE = -0x7B80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_SERVER_KEY_EXCHANGE = -0x7B00;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_SERVER_HELLO = -0x7980;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CLIENT_HELLO = -0x7900;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE_REQUEST = -0x7A80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE = -0x7A00;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_NEW_SESSION_TICKET = -0x6E00;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_PROTOCOL_VERSION = -0x6E80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_FINISHED = -0x7E80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE_VERIFY = -0x7D80;
    public static final int MBEDTLS_ERR_SSL_BAD_HS_CHANGE_CIPHER_SPEC = -0x7E00;
    public static final int MBEDTLS_ERR_SSL_ALLOC_FAILED = -0x7F00;
    /**
     * Lowercase hex is only spelling: -0x6a00 equals -0x6A00, that is -27136.
     */
    public static final int MBEDTLS_ERR_SSL_BUFFER_TOO_SMALL = -0x6a00;
    public static final int MBEDTLS_ERR_SSL_HELLO_VERIFY_REQUIRED = -0x6A80;
    public static final int MBEDTLS_ERR_SSL_CLIENT_RECONNECT = -0x6780;
    public static final int MBEDTLS_ERR_SSL_TIMEOUT = -0x6800;
    public static final int MBEDTLS_ERR_SSL_SESSION_TICKET_EXPIRED = -0x6d80;
    public static final int MBEDTLS_ERR_SSL_PEER_CLOSE_NOTIFY = -0x7880;
    public static final int MBEDTLS_ERR_SSL_WANT_READ = -0x6900;
    public static final int MBEDTLS_ERR_SSL_WANT_WRITE = -0x6880;
    public static final int MBEDTLS_ERR_SSL_INVALID_RECORD = -0x7200;
    public static final int MBEDTLS_ERR_SSL_INTERNAL_ERROR = -0x6c00;
    public static final int MBEDTLS_ERR_SSL_CERTIFICATE_REQUIRED = -0x7580;
    public static final int MBEDTLS_ERR_SSL_UNKNOWN_IDENTITY = -0x6c80;

    /**
     * Unboxing b means a null argument throws NullPointerException. Masking with 0xff then drops
     * sign extension, so byte -1 gives 255, -128 gives 128, and 0 to 127 are unchanged.
     */
    public static int toUnsignedByte(Byte b) {
        return b.byteValue() & 0xff;
    }
}
