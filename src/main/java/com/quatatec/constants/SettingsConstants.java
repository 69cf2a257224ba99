/*
 * Holds string constants naming a settings store and its keys for default-MTU use, MTU length and
 * BLE prefix, and lookups depend on their exact text.
 */
package com.quatatec.constants;

/**
 * Settings specific constansts
 */
public class SettingsConstants {

    public static final String PREF_SETTINGS_NAME = "esp_settings";

    public static final String PREF_SETTINGS_KEY_DEFAULT_MTU_USED = "esp_settings_default_mtu_used";
    public static final String PREF_SETTINGS_KEY_MTU_LENGTH = "esp_settings_mtu_length";

    public static final String PREF_SETTINGS_KEY_BLE_PREFIX = "esp_settings_ble_prefix";
}
