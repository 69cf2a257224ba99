/*
 * Lets the user edit a device's network, server, security and identity settings, then hands the
 * edited settings back to the activity that started it. onCreate reads JSON strings from the
 * intent extras: the loaded configuration, a Wi-Fi scan and a status. It parses them with Gson,
 * builds the option lists and fills every field through UpdateGUI. apply_configure reads the form
 * back into seven shared settings objects. With validation it serializes each object to JSON, puts
 * them in the result intent under a code that also carries the logging state, and finishes. Named
 * templates live in the "SHTemplates" preferences: saving one runs apply_configure without
 * validation to refresh those same objects, and loading one rebuilds a configuration and passes it
 * to UpdateGUI.
 */
package com.quatatec.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatatec.R;
import com.quatatec.app.BaseActivity;
import com.quatatec.constants.BlufiConstants;
import com.quatatec.spm.BlufiCustomSPMDataConfigurationResult;
import com.quatatec.spm.BlufiCustomSPMDataDeviceCred;
import com.quatatec.spm.BlufiCustomSPMDataID_OPT;
import com.quatatec.spm.BlufiCustomSPMDataLteSettings;
import com.quatatec.spm.BlufiCustomSPMDataNetworkType;
import com.quatatec.spm.BlufiCustomSPMDataSetServerSettings;
import com.quatatec.spm.BlufiCustomSPMDataSetWIFI_APSettings;
import com.quatatec.spm.BlufiCustomSPMDataSetWIFI_IPSettings;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResult;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanResultList;
import com.quatatec.spm.BlufiCustomSPMDataWIFIStatusResult;
import com.quatatec.spm.TemplateSettings;
import com.quatatec.spm.Templates;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Holds the form widgets, the option lists whose positions double as protocol values, and the
 * settings objects that apply_configure fills. The listeners set in onCreate and InitializeGUI
 * read and change all of this state.
 */
public class ConfigureOptionsActivity extends BaseActivity {

    private CheckBox mUseBSSID;
    private TextInputLayout mStation_bssid_manually_layout;
    private TextInputLayout mStationPasswordForm;
    private AutoCompleteTextView mStationSsid;
    private AutoCompleteTextView mSecurity;
    private LinearLayout mStationSsidForm;
    private LinearLayout mSSID_manually;
    private LinearLayout mDeviceIdentityLayout;
    private TextInputEditText mStationPasswordET;
    private TextInputEditText mStation_ssid_manually;
    private TextInputEditText mStation_bssid_manually;
    private TextInputEditText mServerAddress;
    private TextInputEditText mServerPort;
    private TextInputEditText mIPAddress;
    private TextInputEditText mNetmask;
    private TextInputEditText mGateway;
    private TextInputEditText mDNS1;
    private TextInputEditText mDNS2;
    private TextInputEditText mCES_UserName;
    private TextInputEditText mCES_Password;
    private TextInputEditText mDevice_Password;
    private TextInputLayout mCES_PasswordForm;
    private TextInputLayout mDevicePasswordForm;
    private TextInputEditText mSecurityEAP_ID;
    private TextInputEditText mSecurityEAP_Username;
    private TextInputLayout mSecurityEAP_IDForm;
    private TextInputLayout mSecurityEAP_UsernameForm;
    private TextInputLayout mSecurityEAP_MethodForm;
    private AutoCompleteTextView mSecurityEAP_Method;
    private TextInputEditText mSecurityEAP_PasswordET;
    private TextInputLayout mSecurityEAP_PasswordForm;
    private CheckBox mDHCP;
    private CheckBox mDNS;
    private LinearLayout mIPSettings;
    private LinearLayout mDNSSettings;
    private LinearLayout mStation_form;
    private TextInputEditText mDeviceName;
    private ExpandableLayout mExpandableLayoutServerSettings;
    private ExpandableLayout mExpandableLayoutNetworkSettings;
    private ExpandableLayout mExpandableLayoutDeviceSecurity;
    private ExpandableLayout mExpandableLayoutDeviceIdentity;
    private ExpandableLayout mExpandableLayoutTemplates;
    private ImageView mServerSettingsArrow;
    private ImageView mNetworkSettingsArrow;
    private ImageView mDeviceSecurityArrow;
    private ImageView mDeviceIdentityArrow;
    private ImageView mTemplatesArrow;
    private LinearLayout mExpandableLayoutServerSettingsHeader;
    private LinearLayout mExpandableLayoutNetworkSettingsHeader;
    private LinearLayout mExpandableLayoutDeviceSecurityHeader;
    private LinearLayout mExpandableLayoutDeviceIdentityHeader;
    private LinearLayout mExpandableLayoutTemplatesHeader;
    private RadioButton mRadiobutton_Server_Cloud;
    private RadioButton mRadiobutton_Server_CES;
    private CheckBox mSSL;
    private CheckBox mUseDevicePassword;
    private TextInputEditText mLteAPN;
    private CheckBox mEnterSSIDManually;
    private AutoCompleteTextView mNetwork;
    /**
     * Network type names. Position 0 is Wi-Fi and position 1 is LTE-M, and UpdateNetworkView,
     * UpdateGUI and apply_configure use the position as the network type number, so the entries
     * must keep this order. onCreate fills the list from the device id; an id it does not list
     * leaves the list empty.
     */
    private List<String> mNetworkList;
    private LinearLayout mNetworkTypeForm;
    private LinearLayout mLte_form;
    private LinearLayout mIP_form;
    private LinearLayout mStationExtSecurityLayout;
    private TextInputEditText mDeviceComment;
    /**
     * EAP method names filled by InitializeGUI. Position 0 maps to WIFI_EAP_PEAP_MSCHAP_V2 and
     * position 1 to WIFI_EAP_TTLS_MSCHAP_V2, in both UpdateGUI and apply_configure.
     */
    private List<String> mSecurityEAP_MethodList;
    /**
     * Security type names, rebuilt by updateWifiSecurityList. A position here is an auth mode:
     * UpdateGUI indexes the list with stored and scanned AuthMode values, UpdateSecurityView
     * compares positions with the WIFI_AUTH_ constants, and apply_configure sends the position as
     * AuthMode. Inserting or reordering entries changes what is sent.
     */
    private List<String> mSecurityTypeList;
    private ArrayAdapter<String> mAutoCompleteSecurityEAP_MethodAdapter;
    private ArrayAdapter<String> mAutoCompleteSecurityAdapter;
    private ArrayAdapter<String> mAutoCompleteSSIDAdapter;
    private ArrayAdapter<String> mAutoCompleteLteAdapter;
    private ArrayAdapter<String> mAutoCompleteTemplateAdapter;
    /**
     * One display line per scanned AP, built by loadAPs in AP_List order, so position i here is AP
     * i. UpdateGUI relies on this when it picks a line by its AP_List index.
     */
    private List<String> mAutoCompleteSSIDs;
    /**
     * Maps each display line to its AP_List index, stored as a decimal string. If two APs produce
     * identical lines, they share one key and the later index wins.
     */
    private HashMap<String, String> mApMap;
    private AutoCompleteTextView mTemplates;
    /**
     * Dropdown entries: the two fixed entries at positions 0 and 1, followed by the stored
     * template names. Rebuilt by updateTemplateList.
     */
    private List<String> mTemplateList;
    private View mStationForm;
    private int mDevice_id;
    /**
     * The configuration parsed at start. The fixed entry at position 0 reloads it, and
     * loadTemplate compares a template's AppVersion against its AppVersion.
     */
    private BlufiCustomSPMDataConfigurationResult mConfigResult;
    /**
     * Scan result whose AP_List backs the SSID dropdown; the indices held in mApMap point into it.
     */
    private BlufiCustomSPMDataWIFIScanResultList mWifiScanList;
    private BlufiCustomSPMDataWIFIStatusResult mWifiStatus;

    //Template name
    AlertDialog mTemplateNameDialog;
    /**
     * This view and the buttons after it are assigned by initPopupViewControlsTemplateName.
     * InitializeGUI calls it before wiring their listeners; the other two dialog groups below
     * follow the same pattern.
     */
    View mPopupInputDialogViewTemplateName = null;
    AutoCompleteTextView mTemplateNameEditText = null;
    Button mOKButtonTemplateName = null;
    Button mCancelButtonTemplateName = null;
    /**
     * Name typed in the new-template dialog. saveTemplate prefers it over the dropdown text, so it
     * must be empty whenever a save should write to the selected template. newTemplate clears it,
     * and so does a pick from the dropdown.
     */
    private String mNewTemplateName = "";

    //Confirm save of template
    AlertDialog mConfirmSaveTemplateDialog;
    View mPopupInputDialogViewConfirmSaveTemplate = null;
    Button mSaveButtonConfirmSaveTemplate  = null;
    Button mCancelButtonConfirmSaveTemplate  = null;


    //Confirm delete of template
    AlertDialog mConfirmDeleteTemplateDialog;
    View mPopupInputDialogViewConfirmDeleteTemplate = null;
    Button mDeleteButtonConfirmDeleteTemplate  = null;
    Button mCancelButtonConfirmDeleteTemplate  = null;

    /**
     * These seven objects are what apply_configure writes and what saveTemplate and the result
     * intent serialize. They live as long as the activity, so any field that one run of
     * apply_configure does not assign keeps the value from an earlier run, or its initial value.
     */
    private BlufiCustomSPMDataSetServerSettings mCurrentServerSettings = new BlufiCustomSPMDataSetServerSettings();
    private BlufiCustomSPMDataSetWIFI_IPSettings mCurrentWifiIPSettings = new BlufiCustomSPMDataSetWIFI_IPSettings();
    private BlufiCustomSPMDataLteSettings mCurrentLteSettings = new BlufiCustomSPMDataLteSettings();
    private BlufiCustomSPMDataID_OPT mCurrentDeviceIdentitySettings = new BlufiCustomSPMDataID_OPT();
    private BlufiCustomSPMDataNetworkType mNetworkType = new BlufiCustomSPMDataNetworkType() ;
    private BlufiCustomSPMDataDeviceCred mDeviceCred = new BlufiCustomSPMDataDeviceCred() ;
    private BlufiCustomSPMDataSetWIFI_APSettings mAPSettings = new BlufiCustomSPMDataSetWIFI_APSettings() ;
    /**
     * Starts from the log status extra. The click sequence in radioButtonServerCESClick flips it,
     * and apply_configure turns it into the result code.
     */
    private boolean mLogIsActivated = false;
    /**
     * AppVersion from the configuration JSON, or 0 when the field is absent. Set by
     * updateWifiSecurityList and read by InitializeGUI, radioButtonServerCESClick and
     * saveTemplate.
     */
    private int mDeviceAppVersionNumber;
    /**
     * Click count and time of the previous click in milliseconds, both for
     * radioButtonServerCESClick. A time of 0 means there has been no click yet.
     */
    private long clickCount = 0;
    private long timeSinceLastClick = 0;

    /**
     * Finds every widget, reads the extras and fills the form. The later steps depend on the order
     * they run in, as noted at each one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configure_option_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setHomeAsUpEnable(true);

        mTemplateList = new LinkedList<>();
        mTemplates = findViewById(R.id.spinner_templates);
        // Each adapter wraps the list object itself, so later add and clear calls on these lists
        // appear after notifyDataSetChanged, with no new adapter needed.
        mAutoCompleteTemplateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mTemplateList);
        mTemplates.setAdapter(mAutoCompleteTemplateAdapter);


        mStation_form = findViewById(R.id.station_wifi_form);
        mIP_form = findViewById(R.id.ip_settings);
        mLte_form = findViewById(R.id.lte_form);
        // Starts empty; the device-id switch below adds the entries.
        mNetworkList = new LinkedList<>();
        mLteAPN = findViewById(R.id.lte_apn);
        mNetworkTypeForm = findViewById(R.id.network_type_form);
        mNetwork = findViewById(R.id.network_type_sp);
        mAutoCompleteLteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mNetworkList);
        mNetwork.setAdapter(mAutoCompleteLteAdapter);
        mStationExtSecurityLayout = findViewById(R.id.ext_security_layout);

        mStationPasswordForm = findViewById(R.id.station_wifi_password_form);
        mDeviceIdentityLayout = findViewById(R.id.device_identity);
        mStationForm = findViewById(R.id.station_wifi_form);

        mUseBSSID = findViewById(R.id.UseBSSID);
        mEnterSSIDManually = findViewById(R.id.EnterSSIDManually);
        mStationSsid = findViewById(R.id.station_ssid);
        mStationSsidForm = findViewById(R.id.ssid_auto);
        mStation_bssid_manually = findViewById(R.id.station_bssid_manually);
        mSSID_manually = findViewById(R.id.ssid_manually);
        mStation_ssid_manually = findViewById(R.id.station_ssid_manually);
        mStationPasswordET = findViewById(R.id.station_wifi_password);

        // SSID lines and their AP indices start empty; loadAPs fills them after the scan JSON is
        // parsed.
        mApMap = new HashMap<String, String>();
        mAutoCompleteSSIDs = new LinkedList<String>();
        mSecurityEAP_MethodList = new LinkedList<String>();
        mAutoCompleteSSIDAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mAutoCompleteSSIDs);
        mStationSsid.setAdapter(mAutoCompleteSSIDAdapter);

        mSecurity = findViewById(R.id.station_security);
        mSecurityTypeList = new LinkedList<String>();
        // The security list is filled by updateWifiSecurityList once AppVersion is known.
        mAutoCompleteSecurityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mSecurityTypeList);
        mSecurity.setAdapter(mAutoCompleteSecurityAdapter);

        mSecurityEAP_Method = findViewById(R.id.station_security_eap_method);
        mAutoCompleteSecurityEAP_MethodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mSecurityEAP_MethodList);
        mSecurityEAP_Method.setAdapter(mAutoCompleteSecurityEAP_MethodAdapter);

        mSecurityEAP_PasswordForm = findViewById(R.id.station_wifi_eap_password_form);
        mSecurityEAP_PasswordET = findViewById(R.id.station_wifi_eap_password);
        mSecurityEAP_IDForm = findViewById(R.id.station_wifi_eap_id_form);
        mSecurityEAP_ID = findViewById(R.id.station_wifi_eap_id);
        mSecurityEAP_UsernameForm = findViewById(R.id.station_wifi_user_id_form);
        mSecurityEAP_Username = findViewById(R.id.station_wifi_user_id);
        mSecurityEAP_MethodForm = findViewById(R.id.SecurityEAP_MethodForm);
        mStation_bssid_manually_layout = findViewById(R.id.station_bssid_manually_layout);

        //Templates
        findViewById(R.id.btn_new_template).setOnClickListener(v -> newTemplate());
        // Save and Delete only open confirmation dialogs. The work happens in those dialogs'
        // buttons, which InitializeGUI sets up.
        findViewById(R.id.btn_save_template).setOnClickListener(v -> saveTemplateClick());
        findViewById(R.id.btn_delete_template).setOnClickListener(v -> deleteTemplateClick());

        // Server settings
        mServerAddress = findViewById(R.id.Server_address);
        mServerPort = findViewById(R.id.Server_port);
        mSSL = findViewById(R.id.Server_SSL);

        // IP settings
        mIPAddress = findViewById(R.id.IP_Settings_Static_address);
        mNetmask = findViewById(R.id.IP_Settings_Netmask_address);
        mGateway = findViewById(R.id.IP_Settings_Gateway_address);
        mIPSettings = findViewById(R.id.IP_address_static_settings);
        mDNSSettings = findViewById(R.id.dns_settings);
        mDHCP = findViewById(R.id.DHCP);
        mDNS = findViewById(R.id.DNS);
        mDNS1 = findViewById(R.id.dns1_address);
        mDNS2 = findViewById(R.id.dns2_address);
        mRadiobutton_Server_Cloud = findViewById(R.id.radiobutton_Server_Cloud);
        mRadiobutton_Server_CES = findViewById(R.id.radiobutton_Server_CES);
        mCES_UserName = findViewById(R.id.CES_user_name);
        mCES_PasswordForm = findViewById(R.id.CES_password_form);

        mUseDevicePassword = findViewById(R.id.use_device_password);
        mDevicePasswordForm = findViewById(R.id.device_password_form);
        mCES_Password = findViewById(R.id.CES_password);
        mDevice_Password = findViewById(R.id.device_password);

        // Clicks on this radio button also count toward the logging toggle. Its checked state
        // itself is read through the cloud button in apply_configure.
        mRadiobutton_Server_CES.setOnClickListener(v -> radioButtonServerCESClick());


        //Templates
        mTemplatesArrow = findViewById(R.id.configure_option_templates_arrow);
        mExpandableLayoutTemplates = findViewById(R.id.expandable_layout_templates);
        mExpandableLayoutTemplatesHeader = findViewById(R.id.expandable_layout_device_templates_header);
        //Network settings
        mNetworkSettingsArrow = findViewById(R.id.configure_option_network_settings_arrow);
        mExpandableLayoutNetworkSettings = findViewById(R.id.expandable_layout_network_settings);
        mExpandableLayoutNetworkSettingsHeader = findViewById(R.id.expandable_layout_network_settings_header);
        //Server settings
        mServerSettingsArrow = findViewById(R.id.configure_option_server_settings_arrow);
        mExpandableLayoutServerSettings = findViewById(R.id.expandable_layout_server_settings);
        mExpandableLayoutServerSettingsHeader = findViewById(R.id.expandable_layout_server_settings_header);
        //Device security
        mDeviceSecurityArrow = findViewById(R.id.configure_option_device_security_arrow);
        mExpandableLayoutDeviceSecurity = findViewById(R.id.expandable_layout_device_security);
        mDeviceName = findViewById(R.id.Device_name);
        mExpandableLayoutDeviceSecurityHeader = findViewById(R.id.expandable_layout_device_security_header);
        //Device identity
        mDeviceComment = findViewById(R.id.Device_comment);
        mDeviceIdentityArrow = findViewById(R.id.configure_option_device_identity_arrow);
        mExpandableLayoutDeviceIdentity = findViewById(R.id.expandable_layout_device_identity);
        mExpandableLayoutDeviceIdentityHeader = findViewById(R.id.expandable_layout_device_identity_header);

        //Confirm Button
        findViewById(R.id.confirm).setOnClickListener(v -> apply_configure(false));

        Intent configure_options = getIntent();
        // The extras arrive as Serializable and are cast; the three strings hold JSON that is
        // parsed further down.
        String configuration = (String) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_LOADED_CONF);
        String wifiScanResult = (String) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_WIFI_SCAN_RESULT);
        String wifiStatus = (String) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_WIFI_STATUS);
        String deviceName = (String) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_SERIAL_NUMBER);
        // The device id decides below which network types appear and, through AiriusSupportLTE,
        // which templates are listed.
        mDevice_id = (Integer) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_ID);

        // Picking a template loads it into the form at once.
        mTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked entry is what save writes, not a name entered earlier for a new one.
                mNewTemplateName = "";
                // Save and Delete are enabled for stored templates. The two fixed entries cannot
                // be saved over or deleted, so both buttons are disabled for them.
                findViewById(R.id.btn_save_template).setEnabled(true);
                findViewById(R.id.btn_delete_template).setEnabled(true);
                if (mTemplates.getText().toString().equals("From Airius") || mTemplates.getText().toString().equals("Default")) {
                    findViewById(R.id.btn_save_template).setEnabled(false);
                    findViewById(R.id.btn_delete_template).setEnabled(false);
                }
                loadTemplate();
            }
        });

        // Wi-Fi-only models get one network entry, with the network choice hidden. The four
        // LTE-capable models get Wi-Fi and LTE-M and start with the LTE form shown; UpdateGUI then
        // adjusts visibility to the stored type. An id not listed adds nothing.
        switch (mDevice_id) {
            case BlufiConstants.INW_AIR01_01:
            case BlufiConstants.INW_AIR01_10:
            case BlufiConstants.INW_AIR01_01_EX:
            case BlufiConstants.INW_AIR01_10_EX:
            case BlufiConstants.INW_AIR02_01:
            case BlufiConstants.INW_AIR02_10:
            case BlufiConstants.INW_AIR02_01_EX:
            case BlufiConstants.INW_AIR02_10_EX:
            case BlufiConstants.INW_AIR11_01:
            case BlufiConstants.INW_AIR11_10:
            case BlufiConstants.INW_AIR12_01:
            case BlufiConstants.INW_AIR12_10:
                mNetworkList.add(0,"Wi-Fi");
                mStation_form.setVisibility(View.VISIBLE);
                mNetworkTypeForm.setVisibility(View.GONE);
                mIP_form.setVisibility(View.VISIBLE);
                mLte_form.setVisibility(View.GONE);
                break;

            case BlufiConstants.INW_AIR14_01:
            case BlufiConstants.INW_AIR14_10:
            case BlufiConstants.INW_AIR15_01:
            case BlufiConstants.INW_AIR15_10:
                mNetworkList.add(0,"Wi-Fi");
                mNetworkList.add(1,"LTE-M");
                mStation_form.setVisibility(View.GONE);
                mIP_form.setVisibility(View.GONE);
                mLte_form.setVisibility(View.VISIBLE);
                break;
        }

        // Only the two known result codes change the flag; any other value leaves it false.
        int  log_status = (Integer) configure_options.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_LOG_STATUS);
        switch (log_status) {
            case BlufiConstants.CONFIGURE_RESULT_WITH_LOGGING_CODE:
                mLogIsActivated = true;
                break;
            case BlufiConstants.CONFIGURE_RESULT_WITHOUT_LOGGING_CODE:
                mLogIsActivated = false;
                break;
        }

        // The title shows the serial-number extra after a fixed prefix.
        setTitle("Settings of " + deviceName);

        // Runs before InitializeGUI because it sets mDeviceAppVersionNumber, which decides whether
        // the clear-settings button is kept. Runs before UpdateGUI because UpdateGUI indexes the
        // security list by AuthMode.
        updateWifiSecurityList(configuration,true,10);

        Gson gson = new GsonBuilder()
                .create();

        // Gson maps the JSON fields onto the result classes. loadAPs and UpdateGUI both read the
        // scan list.
        mConfigResult = gson.fromJson(configuration, BlufiCustomSPMDataConfigurationResult.class);
        mWifiScanList = gson.fromJson(wifiScanResult, BlufiCustomSPMDataWIFIScanResultList.class);
        mWifiStatus = gson.fromJson(wifiStatus, BlufiCustomSPMDataWIFIStatusResult.class);

        // Order matters. loadAPs fills the SSID lines before UpdateGUI picks one by index, and
        // InitializeGUI adds the EAP method entries that UpdateGUI reads by position.
        loadAPs();
        InitializeGUI();
        UpdateGUI(mConfigResult);

        // setText with false leaves the dropdown unfiltered and does not fire the item listener,
        // so selecting the first entry here loads nothing again. The form already shows that same
        // configuration.
        updateTemplateList();
        mTemplates.setText(mTemplateList.get(0), false);
    }

    /**
     * Asks before leaving. Only OK runs the default back handling, which finishes the activity
     * without any result set here; Cancel just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        builder.setTitle("Discard changes?")
                .setMessage("Leave without applying settings?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ConfigureOptionsActivity.super.onBackPressed();
                    }
                })
                .create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Rebuilds the security list and shows the fields that match the device's AppVersion.
     * Positions 0 to 4 are always added. WPA2 Enterprise at position 5 and the extended security
     * section appear only from ARIUS_FIRMWARE_VERSION_1_0_2_0; the identity section appears only
     * from ARIUS_FIRMWARE_VERSION_2_0_4_0. The checks are nested, so each later threshold is
     * tested only inside the earlier ones.
     */
    private void updateWifiSecurityList(String configuration,Boolean basicBlufiOnly, int start)
    {
        mSecurityTypeList.clear();
        Gson gson = new GsonBuilder()
                .create();
        JsonParser parser = new JsonParser();
        // The configuration is read here as a raw JSON tree so that the AppVersion field can be
        // tested for presence before it is read.
        JsonObject rootObj = parser.parse(configuration).getAsJsonObject();
        mSecurityTypeList.add(0,"Open");
        mSecurityTypeList.add(1,"WEP");
        mSecurityTypeList.add(2,"WPA PSK");
        mSecurityTypeList.add(3,"WPA2 PSK");
        mSecurityTypeList.add(4,"WPA WPA2 PSK");
        // Both sections start hidden; the branches below show the ones that apply.
        mStationExtSecurityLayout.setVisibility(View.GONE);
        mStationPasswordForm.setVisibility(View.GONE);

        // Stays 0 when the JSON has no AppVersion, which makes every later version check in the
        // class fail.
        mDeviceAppVersionNumber = 0;
        if(rootObj.has("AppVersion")) {
            mDeviceAppVersionNumber = rootObj.get("AppVersion").getAsInt();
            if(mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_2_0)
            {
                gson = new GsonBuilder()
                        .setVersion(1.1)
                        .create();
                mSecurityTypeList.add(5,"WPA2 Enterprise");
                mStationExtSecurityLayout.setVisibility(View.VISIBLE);
                if(mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_1_0)
                {
                    gson = new GsonBuilder()
                            .setVersion(1.2)
                            .create();
                    if(mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_4_0)
                    {
                        gson = new GsonBuilder()
                                .setVersion(1.3)
                                .create();
                        mDeviceIdentityLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            gson = new GsonBuilder()
                    .setVersion(1.0)
                    .create();
            // Without AppVersion the warning is shown and the plain password form is made visible.
            ShowWarningDialog("Version conflict!","The software of the device is not the latest version.\nPlease update the software using CES.");
            mStationPasswordForm.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the three template dialogs and installs the listeners that keep dependent fields in
     * step. It must run after the widgets are found and before UpdateGUI: UpdateGUI relies on the
     * EAP method entries added here, and its setChecked calls trigger the listeners set here.
     */
    private void InitializeGUI() {
        //Dialog window to enter template name
        AlertDialog.Builder builderTemplateName = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builderTemplateName.setTitle("Enter template name");
        // Not cancelable, so the dialog closes only through its own OK and Cancel buttons.
        builderTemplateName.setCancelable(false);
        // Assigns the dialog view and its buttons, so it must run before setView and before the
        // button listeners below are set.
        initPopupViewControlsTemplateName();
        builderTemplateName.setView(mPopupInputDialogViewTemplateName);
        mTemplateNameDialog = builderTemplateName.create();

        // First rejects a name already in the dropdown, including the two fixed entries; then
        // rejects an empty name; only then saves a new template under the name. On a duplicate the
        // handler returns before closing, so the dialog stays open for another name.
        mOKButtonTemplateName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewTemplateName= mTemplateNameEditText.getText().toString();

                //Make sure template does not already exist
                for (int j = 0; j < mTemplateList.size(); j++) {
                    if (mTemplateList.get(j).equals(mNewTemplateName)) {
                        ShowErrorDialog("Template already exists!\nChoose another name.");
                        return;
                    }
                }

                if (mNewTemplateName.isEmpty() == false) {
                    saveTemplate();
                    //Set dropdownlist to show selected template
                    for (int j = 0; j < mTemplateList.size(); j++) {
                        if (mTemplateList.get(j).equals(mNewTemplateName)) {
                            mTemplates.setText(mTemplateList.get(j), false);
                            findViewById(R.id.btn_save_template).setEnabled(true);
                            findViewById(R.id.btn_delete_template).setEnabled(true);
                            break;
                        }
                    }
                } else {
                    // An empty name saves nothing. The error is shown and the dialog still closes
                    // below.
                    ConfigureOptionsActivity.this.ShowErrorDialog("Template name cannot be empty!");
                }

                // The dialog is closed after every outcome except a duplicate name.
                if((mTemplateNameDialog != null) && mTemplateNameDialog.isShowing()) {
                    mTemplateNameDialog.cancel();
                }
            }
        });

        mCancelButtonTemplateName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if((mTemplateNameDialog != null) && mTemplateNameDialog.isShowing()) {
                    mTemplateNameDialog.cancel();
                }
            }
        });
        // end of template name

        // Dialog window to confirm save of template
        AlertDialog.Builder builderConfirmSaveTemplate = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builderConfirmSaveTemplate.setTitle("Confirm save of template?");
        builderConfirmSaveTemplate.setCancelable(false);
        initPopupViewControlsConfirmSaveTemplate();
        builderConfirmSaveTemplate.setView(mPopupInputDialogViewConfirmSaveTemplate);
        mConfirmSaveTemplateDialog = builderConfirmSaveTemplate.create();

        // saveTemplate uses mNewTemplateName when it is set and otherwise the dropdown text, so
        // this Save writes to the template named there.
        mSaveButtonConfirmSaveTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
                if((mConfirmSaveTemplateDialog != null) && mConfirmSaveTemplateDialog.isShowing()) {
                    mConfirmSaveTemplateDialog.cancel();
                }
            }
        });

        mCancelButtonConfirmSaveTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if((mConfirmSaveTemplateDialog != null) && mConfirmSaveTemplateDialog.isShowing()) {
                    mConfirmSaveTemplateDialog.cancel();
                }
            }
        });
        // end of confirm save of template

        // Dialog window to confirm deletion of template
        AlertDialog.Builder builderConfirmDeleteTemplate = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builderConfirmDeleteTemplate.setTitle("Confirm delete of template?");
        builderConfirmDeleteTemplate.setCancelable(false);
        initPopupViewControlsConfirmDeleteTemplate();
        builderConfirmDeleteTemplate.setView(mPopupInputDialogViewConfirmDeleteTemplate);
        mConfirmDeleteTemplateDialog = builderConfirmDeleteTemplate.create();

        mDeleteButtonConfirmDeleteTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteTemplate removes the stored template named by the dropdown text and
                // refreshes the list.
                deleteTemplate();
                if((mConfirmDeleteTemplateDialog != null) && mConfirmDeleteTemplateDialog.isShowing()) {
                    mConfirmDeleteTemplateDialog.cancel();
                }
            }
        });

        mCancelButtonConfirmDeleteTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if((mConfirmDeleteTemplateDialog != null) && mConfirmDeleteTemplateDialog.isShowing()) {
                    mConfirmDeleteTemplateDialog.cancel();
                }
            }
        });
        // end of confirm deletion of template

        mStationForm.setVisibility(View.VISIBLE);
        // UpdateGUI and apply_configure map positions 0 and 1 to the PEAP and TTLS method
        // constants.
        mSecurityEAP_MethodList.add(0,"PEAP-MSCHAPv2");
        mSecurityEAP_MethodList.add(1,"TTLS-MSCHAPv2");
        // All EAP fields start hidden. UpdateGUI and UpdateSecurityView show the ones the chosen
        // security type needs.
        mSecurityEAP_IDForm.setVisibility(View.GONE);
        mSecurityEAP_UsernameForm.setVisibility(View.GONE);
        mSecurityEAP_PasswordForm.setVisibility(View.GONE);
        mSecurityEAP_MethodForm.setVisibility(View.GONE);
        mUseBSSID.setVisibility(View.VISIBLE);

        // Rejects any edit that would leave the field outside a partly typed dotted IPv4 address.
        // Returning "" drops the inserted text; returning null keeps it. The check runs on the
        // text as it would be after the edit: dest before dstart, plus the new characters, plus
        // dest after dend. Deletions, where end equals start, always pass.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart)
                            + source.subSequence(start, end)
                            + destTxt.substring(dend);
                    // Allows one to four groups of one to three digits, and each of the first
                    // three groups may be followed by a dot. So "192.168." passes, while
                    // "192.168.1.2.3" and "1..2" fail.
                    if (!resultingTxt
                            .matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops the trailing empty string, so "192." gives just "192" and
                        // every part parsed has 1 to 3 digits. "300" and "10.256" are refused
                        // because a part exceeds 255.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }

        };
        mIPAddress.setFilters(new InputFilter[] { filter });
        mNetmask.setFilters(new InputFilter[] { filter });
        mGateway.setFilters(new InputFilter[] { filter });

        // Installs the formatter for the manual BSSID field; see
        // registerAfterMacTextChangedCallback.
        registerAfterMacTextChangedCallback();

        mDNS1.setFilters(new InputFilter[] { filter });
        mDNS2.setFilters(new InputFilter[] { filter });
        // The device password form stays hidden until its checkbox is checked.
        mDevicePasswordForm.setVisibility(View.GONE);

        // The security view is refreshed as well, since switching back to Wi-Fi shows the station
        // form again.
        mNetwork.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UpdateNetworkView();
                UpdateSecurityView();
            }
        });

        // The BSSID field is editable only while the SSID is typed by hand. With a scanned SSID,
        // the field is filled from the chosen AP.
        mEnterSSIDManually.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mSSID_manually.setVisibility(View.VISIBLE);
                mStationSsidForm.setVisibility(View.GONE);
                mStationSsid.setVisibility(View.GONE);
                mStation_bssid_manually.setEnabled(true);
            } else {
                mSSID_manually.setVisibility(View.GONE);
                mStationSsidForm.setVisibility(View.VISIBLE);
                mStationSsid.setVisibility(View.VISIBLE);
                mStation_bssid_manually.setEnabled(false);
            }
        });


        mStationSsid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked line, already in the field, is looked up in mApMap for its AP_List
                // index, since a filtered dropdown's position is not one. The AP's AuthMode is a
                // position in the security list.
                mSecurity.setText(mSecurityTypeList.get(mWifiScanList.AP_List.get(Integer.parseInt(mApMap.get(mStationSsid.getText().toString()))).AuthMode), false);
                UpdateSecurityView();
            }
        });

        // Once the field is emptied, the layout's end icon is shown again. UpdateGUI hides the
        // icon when it fills in a stored password.
        mStationPasswordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equalsIgnoreCase("")){
                    mStationPasswordForm.setEndIconVisible(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSecurity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UpdateSecurityView();
            }
        });

        // With a scanned SSID, checking the box copies the selected AP's BSSID into the field as
        // six hex pairs. Nothing is copied when the SSID text is not one of the scanned lines.
        // Setting the text runs the MAC formatter, which rewrites it in upper case.
        mUseBSSID.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mStation_bssid_manually_layout.setVisibility(View.VISIBLE);
                if (mEnterSSIDManually.isChecked() == false) {
                    String APIndexTxt = mApMap.get(mStationSsid.getText().toString());
                    // No access point selected
                    if (APIndexTxt != null) {
                        int APIndex = Integer.parseInt(APIndexTxt);
                        BlufiCustomSPMDataWIFIScanResult AP = mWifiScanList.AP_List.get(APIndex);
                        mStation_bssid_manually.setText(String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                BlufiConstants.toUnsignedByte(AP.BSSID[0]),
                                BlufiConstants.toUnsignedByte(AP.BSSID[1]),
                                BlufiConstants.toUnsignedByte(AP.BSSID[2]),
                                BlufiConstants.toUnsignedByte(AP.BSSID[3]),
                                BlufiConstants.toUnsignedByte(AP.BSSID[4]),
                                BlufiConstants.toUnsignedByte(AP.BSSID[5])
                        ));
                    }
                }
            } else {
                mStation_bssid_manually_layout.setVisibility(View.GONE);
            }
            // Whatever the box state, the field's editability follows the manual-SSID box.
            if (mEnterSSIDManually.isChecked() == false) {
                mStation_bssid_manually.setEnabled(false);
            } else {
                mStation_bssid_manually.setEnabled(true);
            }
        });

        // Unchecking DHCP also unchecks and disables automatic DNS, so static addressing is always
        // paired with DNS servers entered by hand. Checking DHCP only re-enables the DNS box.
        mDHCP.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mIPSettings.setVisibility(View.GONE);
                mDNS.setEnabled(true);
            } else {
                mIPSettings.setVisibility(View.VISIBLE);
                mDNS.setChecked(false);
                mDNS.setEnabled(false);
            }
        });

        // Automatic DNS hides the server fields; apply_configure then sends both servers as zeros.
        mDNS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mDNSSettings.setVisibility(View.GONE);
            } else {
                mDNSSettings.setVisibility(View.VISIBLE);
            }
        });

        mUseDevicePassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mDevicePasswordForm.setVisibility(View.VISIBLE);
            } else {
                mDevicePasswordForm.setVisibility(View.GONE);
            }
        });

        // Same end-icon handling as the station password field, here for the server password and
        // the device password.
        mCES_Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equalsIgnoreCase("")){
                    mCES_PasswordForm.setEndIconVisible(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDevice_Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equalsIgnoreCase("")){
                    mDevicePasswordForm.setEndIconVisible(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The clear-settings button is kept only from ARIUS_FIRMWARE_VERSION_1_0_4_0, which
        // requires updateWifiSecurityList to have set mDeviceAppVersionNumber already.
        if(mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_4_0) {
            findViewById(R.id.clear_settings).setOnClickListener(v -> setDefaultSettings());
        } else {
            findViewById(R.id.clear_settings).setVisibility(View.GONE);
        }

        //Template expandable view
        mTemplatesArrow.setRotation(0);
        // The arrow and the header both toggle the section. The arrow's rotation, 0 or -180, is
        // the only record of the state, so the starting rotation set for each section is what
        // keeps arrow and section in step.
        mTemplatesArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mTemplatesArrow, mExpandableLayoutTemplates);
            }
        });
        mExpandableLayoutTemplatesHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mTemplatesArrow, mExpandableLayoutTemplates);
            }
        });

        //Network settings expandable view
        mNetworkSettingsArrow.setRotation(0);
        mNetworkSettingsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mNetworkSettingsArrow, mExpandableLayoutNetworkSettings);
            }
        });
        mExpandableLayoutNetworkSettingsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mNetworkSettingsArrow, mExpandableLayoutNetworkSettings);
            }
        });

        //Server settings expandable view
        mServerSettingsArrow.setRotation(0);
        mServerSettingsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mServerSettingsArrow, mExpandableLayoutServerSettings);
            }
        });
        mExpandableLayoutServerSettingsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mServerSettingsArrow, mExpandableLayoutServerSettings);
            }
        });

        //Device security expandable view
        mDeviceSecurityArrow.setRotation(-180);
        // The security and identity arrows start at -180; the other three start at 0.
        mDeviceSecurityArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mDeviceSecurityArrow, mExpandableLayoutDeviceSecurity);
            }
        });
        mExpandableLayoutDeviceSecurityHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mDeviceSecurityArrow, mExpandableLayoutDeviceSecurity);
            }
        });

        //Device identity expandable view
        mDeviceIdentityArrow.setRotation(-180);
        mDeviceIdentityArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mDeviceIdentityArrow, mExpandableLayoutDeviceIdentity);
            }
        });
        mExpandableLayoutDeviceIdentityHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpandableViewOnClick(mDeviceIdentityArrow, mExpandableLayoutDeviceIdentity);
            }
        });
    }

    /**
     * Shows the Wi-Fi station and IP forms for position 0 and the LTE form for position 1. Text
     * not in mNetworkList gives -1, which leaves visibility unchanged.
     */
    private void UpdateNetworkView() {
        int i = mNetworkList.indexOf(mNetwork.getText().toString());
        switch (i) {
            case 0:
                mStation_form.setVisibility(View.VISIBLE);
                mIP_form.setVisibility(View.VISIBLE);
                mLte_form.setVisibility(View.GONE);
                break;

            case 1:
                mStation_form.setVisibility(View.GONE);
                mIP_form.setVisibility(View.GONE);
                mLte_form.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides every credential field, then shows the ones the displayed security entry needs. The
     * switch compares list positions with the WIFI_AUTH_ constants, so the list order must match
     * those values. An unknown entry gives -1 and leaves everything hidden, as Open does.
     */
    private void UpdateSecurityView() {
        mStationPasswordForm.setVisibility(View.GONE);
        mSecurityEAP_IDForm.setVisibility(View.GONE);
        mSecurityEAP_UsernameForm.setVisibility(View.GONE);
        mSecurityEAP_PasswordForm.setVisibility(View.GONE);
        mSecurityEAP_MethodForm.setVisibility(View.GONE);
        int i = mSecurityTypeList.indexOf(mSecurity.getText().toString());
        switch (i) {
            case BlufiConstants.WIFI_AUTH_OPEN:
                break;

            case BlufiConstants.WIFI_AUTH_WEP:
            case BlufiConstants.WIFI_AUTH_WPA_PSK:
            case BlufiConstants.WIFI_AUTH_WPA2_PSK:
            case BlufiConstants.WIFI_AUTH_WPA_WPA2_PSK:
                mStationPasswordForm.setVisibility(View.VISIBLE);
                break;

            case BlufiConstants.WIFI_AUTH_WPA2_ENTERPRISE:
                mSecurityEAP_MethodForm.setVisibility(View.VISIBLE);
                mSecurityEAP_Method.setVisibility(View.VISIBLE);
                mSecurityEAP_UsernameForm.setVisibility(View.VISIBLE);
                mSecurityEAP_PasswordForm.setVisibility(View.VISIBLE);
                break;
        };
    }


    /**
     * Writes a configuration into every field; the loaded configuration, the defaults and
     * templates all go through here. Several setChecked calls fire the listeners from
     * InitializeGUI, and the closing UpdateNetworkView and UpdateSecurityView calls settle
     * visibility from what is displayed.
     */
    private void UpdateGUI(BlufiCustomSPMDataConfigurationResult configResult) {
        // Index into AP_List, and through loadAPs into mAutoCompleteSSIDs, of the AP to show; -1
        // until one is chosen.
        int SSIDfound = -1;
        // The lists behind these adapters were filled after the adapters were created, so each is
        // told to refresh.
        mAutoCompleteSecurityEAP_MethodAdapter.notifyDataSetChanged();
        mAutoCompleteLteAdapter.notifyDataSetChanged();
        mAutoCompleteSecurityAdapter.notifyDataSetChanged();
        mAutoCompleteTemplateAdapter.notifyDataSetChanged();

        //Network SSID
        if ((configResult.Manual_SSID == 0) && (configResult.SSID.isEmpty() == false)) {
            // Check for APs with the configured SSID
            boolean SSIDfoundmatch = false;
            // Best RSSI so far; it is only compared after the first match has set it.
            int RSSI = -100;
            int i = 0;
            // The first AP with the stored SSID is taken, and a later one replaces it only with a
            // strictly higher RSSI. An AP whose BSSID equals the stored one wins outright and ends
            // the search. Example: AP 0 at -70 and AP 1 at -50 share the SSID, then AP 2 has the
            // stored BSSID at -80; the choice goes 0, then 1, then 2 with a match.
            while (i < mWifiScanList.AP_List.size()) {
                if (mWifiScanList.AP_List.get(i).SSID.equals(configResult.SSID)) {
                    if (SSIDfound == -1) {
                        //If first found SSID
                        SSIDfound = i;
                        RSSI = mWifiScanList.AP_List.get(SSIDfound).RSSI;
                    } else
                    {
                        // If another not first found SSID, select the one with highest RSSI
                        if (RSSI < mWifiScanList.AP_List.get(i).RSSI)
                        {
                            SSIDfound = i;
                            RSSI = mWifiScanList.AP_List.get(SSIDfound).RSSI;
                        }
                    }
                    if (Arrays.equals(mWifiScanList.AP_List.get(i).BSSID, configResult.BSSID)) {
                        // The AP with the configured BSSID is selected
                        SSIDfound = i;
                        SSIDfoundmatch = true;
                        break;
                    }
                }
                i++;
            }
            // Messages are shown only for the Wi-Fi network type; an LTE configuration gets no
            // message about its SSID.
            if (SSIDfound != -1) {
                if (SSIDfoundmatch == false) {
                    if(configResult.NetworkType == BlufiConstants.NETWORK_TYPE_WIFI) {
                        ShowErrorDialog("Configured SSID with the specified BSSID could not be found" +
                                " among the detected access points\n" +
                                "but another one was found that has been selected for use.");
                    }
                }
            } else {
                if(configResult.NetworkType == BlufiConstants.NETWORK_TYPE_WIFI) {
                    ShowErrorDialog("Configured SSID could not be found among the detected access points!");
                }
                SSIDfound = 0; //If no SSID was found, select first found SSID
            }
        } else {
            SSIDfound = 0; //If no SSID was loaded, select first found SSID
        }
        if (SSIDfound == -1) {
            SSIDfound = 0;
        }
        // With an empty scan the SSID field keeps its text. Otherwise the chosen line is shown
        // without filtering the dropdown.
        if (mAutoCompleteSSIDs.size() > 0) {
            if(SSIDfound < mAutoCompleteSSIDs.size()) {
                mStationSsid.setText(mAutoCompleteSSIDs.get(SSIDfound), false);
            }
        }

        // Checking the box fires its listener only if the state changes. The visibility calls here
        // repeat the listener's work for the case where the box already had that state.
        if (configResult.Manual_SSID == 1) {
            mEnterSSIDManually.setChecked(true);
            mStation_ssid_manually.setText(configResult.SSID);
            mSSID_manually.setVisibility(View.VISIBLE);
            mStationSsid.setVisibility(View.GONE);
        } else {
            mEnterSSIDManually.setChecked(false);
            mSSID_manually.setVisibility(View.GONE);
            mStationSsid.setVisibility(View.VISIBLE);
        }

        // Filled whatever the auth mode; apply_configure sends an empty password when Open is
        // chosen.
        mStationPasswordET.setText(configResult.Password);
        //Security

        // Use the saved auth mode if it is valid, otherwise the one of the selected AP
        if ((configResult.AuthMode != -1) && (configResult.AuthMode!= 100) && ((!configResult.SSID.equals("")) || (configResult.AuthMode == -1) || (SSIDfound >= mAutoCompleteSSIDs.size()))) {
            // Reached when the stored AuthMode is neither -1 nor 100, and either an SSID was
            // stored or the selected index lies outside the dropdown. Otherwise the next branch
            // shows the auth mode of the selected scanned AP, if one was scanned. AuthMode is used
            // directly as a position in mSecurityTypeList.
            mSecurity.setText(mSecurityTypeList.get(configResult.AuthMode), false);
        } else if (SSIDfound < mWifiScanList.AP_List.size()) {
            mSecurity.setText(mSecurityTypeList.get(mWifiScanList.AP_List.get(SSIDfound).AuthMode), false);
        }

        mSecurityEAP_ID.setText(configResult.EAP_ID);
        mSecurityEAP_Username.setText(configResult.EAP_UserID);
        // Any other EAP_Method value leaves the method field as it was.
        if (configResult.EAP_Method == BlufiConstants.WIFI_EAP_PEAP_MSCHAP_V2) {
            mSecurityEAP_Method.setText(mSecurityEAP_MethodList.get(0), false);
        } else if (configResult.EAP_Method == BlufiConstants.WIFI_EAP_TTLS_MSCHAP_V2) {
            mSecurityEAP_Method.setText(mSecurityEAP_MethodList.get(1), false);
        }
        mSecurityEAP_PasswordET.setText(configResult.EAP_Password);
        // These follow the stored AuthMode, not the displayed entry. UpdateSecurityView at the end
        // recomputes from the displayed entry, so its result is what remains.
        mStationPasswordForm.setVisibility(View.GONE);
        mSecurityEAP_MethodForm.setVisibility(View.GONE);
        mSecurityEAP_UsernameForm.setVisibility(View.GONE);
        mSecurityEAP_PasswordForm.setVisibility(View.GONE);
        switch (configResult.AuthMode) {
            case BlufiConstants.WIFI_AUTH_OPEN:
                break;

            case BlufiConstants.WIFI_AUTH_WEP:
            case BlufiConstants.WIFI_AUTH_WPA_PSK:
            case BlufiConstants.WIFI_AUTH_WPA2_PSK:
            case BlufiConstants.WIFI_AUTH_WPA_WPA2_PSK:
                mStationPasswordForm.setVisibility(View.VISIBLE);
                break;

            case BlufiConstants.WIFI_AUTH_WPA2_ENTERPRISE:
                mSecurityEAP_MethodForm.setVisibility(View.VISIBLE);
                mSecurityEAP_UsernameForm.setVisibility(View.VISIBLE);
                mSecurityEAP_PasswordForm.setVisibility(View.VISIBLE);
                break;
        };

        // For both this field and the station password below, the end icon is shown only when the
        // password is empty.
        if (configResult.EAP_Password.isEmpty()) {
            mSecurityEAP_PasswordForm.setEndIconVisible(true);
        } else {
            mSecurityEAP_PasswordForm.setEndIconVisible(false);
        }

        if (configResult.Password.isEmpty()) {
            mStationPasswordForm.setEndIconVisible(true);
        } else {
            mStationPasswordForm.setEndIconVisible(false);
        }

        // The box is checked first. If that changes its state, its listener may fill the field
        // from the selected AP; the stored BSSID written next replaces it. A BSSID whose first
        // four bytes are zero is shown as an empty field.
        if (configResult.BSSID_used == 1) {
            mUseBSSID.setChecked(true);
            if (configResult.BSSID[0] == 0 && configResult.BSSID[1] == 0 && configResult.BSSID[2] == 0 && configResult.BSSID[3] == 0 ) {
                mStation_bssid_manually.setText("");
            } else {
                mStation_bssid_manually.setText(String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                        BlufiConstants.toUnsignedByte(configResult.BSSID[0]),
                        BlufiConstants.toUnsignedByte(configResult.BSSID[1]),
                        BlufiConstants.toUnsignedByte(configResult.BSSID[2]),
                        BlufiConstants.toUnsignedByte(configResult.BSSID[3]),
                        BlufiConstants.toUnsignedByte(configResult.BSSID[4]),
                        BlufiConstants.toUnsignedByte(configResult.BSSID[5])
                ));
            }
            mStation_bssid_manually_layout.setVisibility(View.VISIBLE);
        } else {
            mUseBSSID.setChecked(false);
            mStation_bssid_manually_layout.setVisibility(View.GONE);
        }

         // Done last so it overrides the enabled state that the checkbox listeners set above.
         if (configResult.Manual_SSID == 0) {
            mStation_bssid_manually.setEnabled(false);
        } else {
            mStation_bssid_manually.setEnabled(true);
        }


        //IP settings

        if (configResult.UseDHCP == 1) {
            // Checking DHCP also hides the static fields through its listener. The unchecked
            // branch forces DNS to manual, as the listener does.
            mDHCP.setChecked(true);
            mIPSettings.setVisibility(View.GONE);
        } else {
            mDHCP.setChecked(false);
            mDNS.setChecked(false);
            mDNS.setEnabled(false);
            mIPSettings.setVisibility(View.VISIBLE);
        }

        // An all-zero address is shown as an empty field; apply_configure turns an empty IP or DNS
        // field back into 0.0.0.0. Each byte goes through toUnsignedByte before %d.
        if (configResult.IPAddress[0] == 0 && configResult.IPAddress[1] == 0 && configResult.IPAddress[2] == 0 && configResult.IPAddress[3] == 0 ) {
            mIPAddress.setText("");
        } else {
            mIPAddress.setText(String.format("%d.%d.%d.%d",
                    BlufiConstants.toUnsignedByte(configResult.IPAddress[0]),
                    BlufiConstants.toUnsignedByte(configResult.IPAddress[1]),
                    BlufiConstants.toUnsignedByte(configResult.IPAddress[2]),
                    BlufiConstants.toUnsignedByte(configResult.IPAddress[3])
            ));
        }

        // The gateway, netmask and both DNS servers follow the same rule: four zero bytes show as
        // an empty field.
        if (configResult.Gateway[0] == 0 && configResult.Gateway[1] == 0 && configResult.Gateway[2] == 0 && configResult.Gateway[3] == 0 ) {
            mGateway.setText("");
        } else {
            mGateway.setText(String.format("%d.%d.%d.%d",
                    BlufiConstants.toUnsignedByte(configResult.Gateway[0]),
                    BlufiConstants.toUnsignedByte(configResult.Gateway[1]),
                    BlufiConstants.toUnsignedByte(configResult.Gateway[2]),
                    BlufiConstants.toUnsignedByte(configResult.Gateway[3])
            ));
        }

        if (configResult.Netmask[0] == 0 && configResult.Netmask[1] == 0 && configResult.Netmask[2] == 0 && configResult.Netmask[3] == 0 ) {
            mNetmask.setText("");
        } else {
            mNetmask.setText(String.format("%d.%d.%d.%d",
                    BlufiConstants.toUnsignedByte(configResult.Netmask[0]),
                    BlufiConstants.toUnsignedByte(configResult.Netmask[1]),
                    BlufiConstants.toUnsignedByte(configResult.Netmask[2]),
                    BlufiConstants.toUnsignedByte(configResult.Netmask[3])
            ));
        }

        // Only the DNS section's visibility follows ObtainDNSAuto here.
        if (configResult.ObtainDNSAuto == 1) {
            mDNSSettings.setVisibility(View.GONE);
        } else {
            mDNSSettings.setVisibility(View.VISIBLE);
        }

        if (configResult.DNS1[0] == 0 && configResult.DNS1[1] == 0 && configResult.DNS1[2] == 0 && configResult.DNS1[3] == 0 ) {
            mDNS1.setText("");
        } else {
            mDNS1.setText(String.format("%d.%d.%d.%d",
                    BlufiConstants.toUnsignedByte(configResult.DNS1[0]),
                    BlufiConstants.toUnsignedByte(configResult.DNS1[1]),
                    BlufiConstants.toUnsignedByte(configResult.DNS1[2]),
                    BlufiConstants.toUnsignedByte(configResult.DNS1[3])
            ));
        }

        if (configResult.DNS2[0] == 0 && configResult.DNS2[1] == 0 && configResult.DNS2[2] == 0 && configResult.DNS2[3] == 0 ) {
            mDNS2.setText("");
        } else {
            mDNS2.setText(String.format("%d.%d.%d.%d",
                    BlufiConstants.toUnsignedByte(configResult.DNS2[0]),
                    BlufiConstants.toUnsignedByte(configResult.DNS2[1]),
                    BlufiConstants.toUnsignedByte(configResult.DNS2[2]),
                    BlufiConstants.toUnsignedByte(configResult.DNS2[3])
            ));
        }

        //Server Settings
        if (configResult.UseCloud == 1) {
            // Exactly one of the two server radio buttons ends up checked; apply_configure reads
            // only the cloud one.
            mRadiobutton_Server_Cloud.setChecked(true);
            mRadiobutton_Server_CES.setChecked(false);
        } else {
            mRadiobutton_Server_Cloud.setChecked(false);
            mRadiobutton_Server_CES.setChecked(true);
        }

        mServerAddress.setText(configResult.Address);

        // A stored port of 0 is shown as 7890, and apply_configure then sends whatever the field
        // holds.
        if (configResult.Port == 0) {
            mServerPort.setText("7890");
        } else {
            mServerPort.setText(Integer.toString(configResult.Port));
        }
        if (configResult.SSL == 1) {
            mSSL.setChecked(true);
        } else {
            mSSL.setChecked(false);
        }

        mCES_UserName.setText(configResult.CES_UserName);

        // The end icon is shown only when no stored password is present.
        if (!"".equals(configResult.CES_Password)) {
            mCES_PasswordForm.setEndIconVisible(false);
        } else {
            mCES_PasswordForm.setEndIconVisible(true);
        }

        mCES_Password.setText(configResult.CES_Password);

        if (configResult.UseDevicePassword == 1) {
            mUseDevicePassword.setChecked(true);
        } else {
            mUseDevicePassword.setChecked(false);
        }

        mDevice_Password.setText(configResult.DevicePassword);

        //Network type
        mNetwork.setText(mNetworkList.get(configResult.NetworkType), false);
        // NetworkType has just been used as a position in mNetworkList, 0 for Wi-Fi and 1 for
        // LTE-M. These calls set the form visibility from it and the security fields from the
        // displayed entry.
        UpdateNetworkView();
        UpdateSecurityView();

        //LTE
        mLteAPN.setText(configResult.lte_apn);

        //Device name and comment
        mDeviceName.setText(configResult.DeviceName);
        mDeviceComment.setText(configResult.DeviceComment);
    }

    /**
     * Merges the seven settings objects that make up a template or the defaults into one
     * configuration result that UpdateGUI can show. Byte arrays are cloned, so the result shares
     * none with its inputs; strings are assigned by reference. Fields not assigned here, such as
     * AppVersion, keep whatever the result's constructor gives them, so loadTemplate sets
     * AppVersion itself.
     */
    private BlufiCustomSPMDataConfigurationResult GetConfig(BlufiCustomSPMDataSetServerSettings serverSettings,
                                                            BlufiCustomSPMDataSetWIFI_APSettings apSettings,
                                                            BlufiCustomSPMDataSetWIFI_IPSettings wifiIPSettings,
                                                            BlufiCustomSPMDataDeviceCred deviceCredentialsSettings,
                                                            BlufiCustomSPMDataNetworkType networkTypeSettings,
                                                            BlufiCustomSPMDataLteSettings lteSettings,
                                                            BlufiCustomSPMDataID_OPT deviceIdentitySettings) {
        BlufiCustomSPMDataConfigurationResult configResult = new BlufiCustomSPMDataConfigurationResult();

        configResult.Address = serverSettings.Address;
        configResult.CES_Password = serverSettings.CES_Password;
        configResult.CES_UserName = serverSettings.CES_UserName;
        configResult.HttpWrapping = serverSettings.HttpWrapping;
        configResult.SSL = serverSettings.SSL;
        configResult.UseCloud = serverSettings.UseCloud;
        configResult.Port = serverSettings.Port;

        configResult.AuthMode = apSettings.AuthMode;
        // Cloning matters for the Default entry too: later in-place writes to the result's arrays
        // cannot reach the inputs.
        configResult.BSSID = apSettings.BSSID.clone();
        configResult.BSSID_used = apSettings.BSSID_used;
        configResult.Channel = apSettings.Channel;
        configResult.EAP_ID = apSettings.EAP_ID;
        configResult.EAP_Method = apSettings.EAP_Method;
        configResult.EAP_Password = apSettings.EAP_Password;
        configResult.EAP_UserID = apSettings.EAP_UserID;
        configResult.Manual_SSID = apSettings.Manual_SSID;
        configResult.SSID = apSettings.SSID;
        configResult.Password = apSettings.Password;

        configResult.DNS1 = wifiIPSettings.DNS1.clone();
        configResult.DNS2 = wifiIPSettings.DNS2.clone();
        configResult.Gateway = wifiIPSettings.Gateway.clone();
        configResult.IPAddress = wifiIPSettings.IPAddress.clone();
        configResult.Netmask = wifiIPSettings.Netmask.clone();
        configResult.ObtainDNSAuto = wifiIPSettings.ObtainDNSAuto;
        configResult.UseDHCP = wifiIPSettings.UseDHCP;

        configResult.DevicePassword = deviceCredentialsSettings.DevicePassword;
        configResult.UseDevicePassword = deviceCredentialsSettings.UseDevicePassword;

        // NetworkType is cast to int here and lte_use_ppp to byte below, to fit the result's field
        // types.
        configResult.NetworkType = (int) networkTypeSettings.NetworkType;

        configResult.lte_apn = lteSettings.lte_apn;
        configResult.lte_ppp_password = lteSettings.lte_ppp_password;
        configResult.lte_ppp_username = lteSettings.lte_ppp_username;
        configResult.lte_use_ppp = (byte) lteSettings.lte_use_ppp;

        configResult.DeviceName = deviceIdentitySettings.DeviceName;
        configResult.DeviceComment = deviceIdentitySettings.DeviceComment;

        return configResult;
    }

    /**
     * Flips the arrow between 0 and -180 and toggles the section. Any rotation other than 0 is set
     * back to 0.
     */
    private void ExpandableViewOnClick(ImageView ArrowImageView, ExpandableLayout NewExpandableLayout) {
        if (ArrowImageView.getRotation() == 0) {
            ArrowImageView.setRotation(-180);
        } else {
            ArrowImageView.setRotation(0);
        }
        NewExpandableLayout.toggle();
    }

    private void saveTemplateClick()
    {
        // runOnUiThread runs the show at once when called on the UI thread, as it is from a click
        // listener.
        runOnUiThread(() -> mConfirmSaveTemplateDialog.show());
    }
    private void deleteTemplateClick()
    {
        runOnUiThread(() -> mConfirmDeleteTemplateDialog.show());
    }

    /**
     * Returns true only for the four LTE-capable ids, the same four that get the LTE-M entry in
     * onCreate. INW_UNKNOWN and any id not listed give false.
     */
    private Boolean AiriusSupportLTE() {
        boolean LTE_supported = false;
        switch (mDevice_id) {
            case BlufiConstants.INW_UNKNOWN:
            case BlufiConstants.INW_AIR01_01:
            case BlufiConstants.INW_AIR01_10:
            case BlufiConstants.INW_AIR01_01_EX:
            case BlufiConstants.INW_AIR01_10_EX:
            case BlufiConstants.INW_AIR02_01:
            case BlufiConstants.INW_AIR02_10:
            case BlufiConstants.INW_AIR02_01_EX:
            case BlufiConstants.INW_AIR02_10_EX:
            case BlufiConstants.INW_AIR11_01:
            case BlufiConstants.INW_AIR11_10:
            case BlufiConstants.INW_AIR12_01:
            case BlufiConstants.INW_AIR12_10:
                LTE_supported = false;
                break;

            case BlufiConstants.INW_AIR14_01:
            case BlufiConstants.INW_AIR14_10:
            case BlufiConstants.INW_AIR15_01:
            case BlufiConstants.INW_AIR15_10:
                LTE_supported = true;
                break;
        }
        return LTE_supported;
    }

    /**
     * Rebuilds the dropdown from the "Templates" preference. The stored JSON is a Templates object
     * whose list holds each template as its own JSON string, so every entry is parsed twice. The
     * two fixed entries always come first. When AiriusSupportLTE is false, a template is listed
     * only if its stored network type is Wi-Fi.
     */
    private void updateTemplateList() {
        mTemplateList.clear();
        Gson gson = new Gson();
        SharedPreferences preferences = getSharedPreferences("SHTemplates", MODE_PRIVATE);

        String jsonTemplates = preferences.getString("Templates", "");

        Templates tl;
        if (jsonTemplates.isEmpty()) {
            //If no templates are stored yet, start with an empty list
            tl = new Templates();
        } else {
            tl = gson.fromJson(jsonTemplates, Templates.class);
        }

        // Positions 0 and 1 are the entries that loadTemplate, the dropdown listener and onCreate
        // treat specially.
        mTemplateList.add("From Airius");
        mTemplateList.add("Default");
        if (tl.templates.size() != 0) {
            for ( int i = 0; i < tl.templates.size(); i++) {
                //Get one template at a time
                TemplateSettings tmpl = gson.fromJson(tl.templates.get(i), TemplateSettings.class);
                if (AiriusSupportLTE() == false) {
                    //If device does not support LTE, do not show templates with LTE
                    BlufiCustomSPMDataNetworkType networkTypeSettings = gson.fromJson(tmpl.NetworkSettings, BlufiCustomSPMDataNetworkType.class);
                    if (networkTypeSettings.NetworkType == BlufiConstants.NETWORK_TYPE_WIFI) {
                        mTemplateList.add(tmpl.Name);
                    }
                } else {
                    mTemplateList.add(tmpl.Name);
                }
            }
        }
        // The adapter wraps mTemplateList itself, so this refresh shows the rebuilt entries.
        mAutoCompleteTemplateAdapter.notifyDataSetChanged();
    }

    /**
     * Clears any earlier name before the dialog opens; pressing OK in the dialog sets the new one.
     */
    private void newTemplate() {
        mNewTemplateName = "";
        runOnUiThread(() -> mTemplateNameDialog.show());
    }

    /**
     * Turns the dropdown selection into a configuration and shows it. "Default" uses freshly
     * constructed settings objects, so the defaults are whatever their constructors set. The first
     * fixed entry reloads the configuration read at start. Any other name is looked up among the
     * stored templates. A name with no stored match leaves the form unchanged.
     */
    private void loadTemplate() {
        BlufiCustomSPMDataConfigurationResult configResult = null;
        if (mTemplates.getText().toString().equals("Default")) {
            configResult = GetConfig(new BlufiCustomSPMDataSetServerSettings(),
                            new BlufiCustomSPMDataSetWIFI_APSettings(),
                            new BlufiCustomSPMDataSetWIFI_IPSettings(),
                            new BlufiCustomSPMDataDeviceCred(),
                            new BlufiCustomSPMDataNetworkType(),
                            new BlufiCustomSPMDataLteSettings(),
                            new BlufiCustomSPMDataID_OPT());
        } else if (mTemplates.getText().toString().equals("From Airius")) {
            configResult = mConfigResult;
        } else {
            SharedPreferences preferences = getSharedPreferences("SHTemplates", MODE_PRIVATE);
            String jsonTemplates = preferences.getString("Templates", "");
            Gson gson = new Gson();
            //Get list of templates
            Templates tl = gson.fromJson(jsonTemplates, Templates.class);

            // Templates are matched by name, and the first equal name wins.
            for (int i = 0; i < tl.templates.size(); i++) {
                //Get one template at a time
                TemplateSettings tmpl = gson.fromJson(tl.templates.get(i), TemplateSettings.class);

                //Get settings of current selected template
                if (tmpl.Name.equals(mTemplates.getText().toString())){
                    configResult = GetConfig(gson.fromJson(tmpl.ServerSettings, BlufiCustomSPMDataSetServerSettings.class),
                            gson.fromJson(tmpl.WifiSettings, BlufiCustomSPMDataSetWIFI_APSettings.class),
                            gson.fromJson(tmpl.WifiIPSettings, BlufiCustomSPMDataSetWIFI_IPSettings.class),
                            gson.fromJson(tmpl.DeviceCredentials, BlufiCustomSPMDataDeviceCred.class),
                            gson.fromJson(tmpl.NetworkSettings, BlufiCustomSPMDataNetworkType.class),
                            gson.fromJson(tmpl.LTESettings, BlufiCustomSPMDataLteSettings.class),
                            gson.fromJson(tmpl.DeviceIdentity, BlufiCustomSPMDataID_OPT.class));
                    configResult.AppVersion = tmpl.AppVersion;
                    // A template saved from a device with a higher AppVersion than this one is
                    // refused. An error is shown, the loaded configuration is used instead, and
                    // the dropdown switches to the first fixed entry. Templates with an equal or
                    // lower version load.
                    if (mConfigResult.AppVersion < configResult.AppVersion) {
                        ShowErrorDialog("This template is not compatible with the firmware in the device!");
                        configResult = mConfigResult;
                        mTemplates.setText("From Airius", false);
                    }
                    break;
                }
            }
        }
        if (configResult != null) {
            UpdateGUI(configResult);
        }
    }

    /**
     * Stores the current form as a template. If there is neither a typed name nor dropdown text,
     * there is nothing to name it, so it returns. Otherwise apply_configure(true) copies the form
     * into the shared settings objects. With true, none of apply_configure's early returns is
     * taken, and it neither sets a result nor finishes.
     */
    private void saveTemplate() {
        if (mNewTemplateName.isEmpty() == true && mTemplates.getText().toString().isEmpty() == true ) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("SHTemplates", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean templateFound = false;
        String jsonTemplates = preferences.getString("Templates", "");
        Gson gson = new Gson();
        Templates tl;
        int index = 0;
        if (jsonTemplates.isEmpty()) {
            //If no templates are stored yet, start with an empty list
            tl = new Templates();
        } else {
            tl = gson.fromJson(jsonTemplates, Templates.class);
        }

        // Must come before the serialization below, which reads the objects this call refreshes.
        apply_configure(true);

        String templateName = mNewTemplateName;
        if (mNewTemplateName.isEmpty() == true){
            // Without a typed name, the template overwrites or creates the entry named by the
            // dropdown text.
            templateName = mTemplates.getText().toString();
        }

        // An existing template with the same name is replaced in place at its index; otherwise the
        // new one is appended at the end.
        for ( int i = 0; i < tl.templates.size(); i++) {
            //Get one template at a time
            TemplateSettings tmpl = gson.fromJson(tl.templates.get(i), TemplateSettings.class);

            //Look for an existing template with the same name
            if (tmpl.Name.equals(templateName)){
                templateFound = true;
                index =i;
                break;
            }
        }

        //Save
        TemplateSettings template = new TemplateSettings();
        template.Name = templateName;
        template.ServerSettings = gson.toJson(mCurrentServerSettings);
        template.WifiSettings = gson.toJson(mAPSettings);
        template.WifiIPSettings = gson.toJson(mCurrentWifiIPSettings);
        template.DeviceCredentials = gson.toJson(mDeviceCred);
        template.NetworkSettings = gson.toJson(mNetworkType);
        template.LTESettings = gson.toJson(mCurrentLteSettings);
        template.DeviceIdentity = gson.toJson(mCurrentDeviceIdentitySettings);
        // Saved so that loadTemplate can refuse this template on a device with a lower AppVersion.
        template.AppVersion = mDeviceAppVersionNumber;

        if (templateFound == false) {
            tl.templates.add(gson.toJson(template));
        } else {
            tl.templates.set(index, gson.toJson(template));
        }

        jsonTemplates = gson.toJson(tl);
        editor.putString("Templates", jsonTemplates);
        // commit writes before returning, and the preferences already hold the new list when
        // updateTemplateList reads it.
        editor.commit();
        updateTemplateList();

        //Set dropdownlist to show selected template
        for (int j = 0; j < mTemplateList.size(); j++) {
            if (mTemplateList.get(j).equals(templateName)) {
                mTemplates.setText(mTemplateList.get(j), false);
                break;
            }
        }
    }

    /**
     * Removes the first stored template whose name equals the dropdown text, writes the list back
     * and rebuilds the dropdown. A name that is not stored, such as a fixed entry, removes nothing
     * but still rewrites the same list.
     */
    private void deleteTemplate() {

        SharedPreferences preferences = getSharedPreferences("SHTemplates", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String jsonTemplates = preferences.getString("Templates", "");

        Gson gson = new Gson();
        Templates tl;
        if (jsonTemplates.isEmpty()) {
            //If no templates are stored yet, start with an empty list
            tl = new Templates();
        } else {
            tl = gson.fromJson(jsonTemplates, Templates.class);
        }

        for ( int i = 0; i < tl.templates.size(); i++) {
            //Get one template at a time
            TemplateSettings tmpl = gson.fromJson(tl.templates.get(i), TemplateSettings.class);

            //Remove the current selected template
            if (tmpl.Name.equals(mTemplates.getText().toString())){
                tl.templates.remove(i);
                break;
            }
        }

        //Save
        jsonTemplates = gson.toJson(tl);
        editor.putString("Templates", jsonTemplates);
        editor.commit();
        updateTemplateList();
    }

    /**
     * Counts clicks toward a switch for logging. A click 1000 ms or more after the previous one
     * resets the count to 0; any other click, including the very first, adds one. The switch flips
     * at a count of 10 if AppVersion is at least ARIUS_FIRMWARE_VERSION_1_0_4_0. A first-ever
     * burst toggles on its tenth click, but a burst after a pause needs eleven, since its first
     * click only resets. The count restarts at 0 after each toggle.
     */
    private void radioButtonServerCESClick()
    {
        // Ten quick clicks toggle logging
        long clickTime = System.currentTimeMillis();

        if (timeSinceLastClick != 0 && (clickTime - timeSinceLastClick >= 1000)) {
            clickCount = 0;
        } else {
            clickCount++;
        }
        timeSinceLastClick = clickTime;

        if(clickCount >=10 && mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_4_0) {
            clickCount=0;
            View v = findViewById(android.R.id.content);
            String txt = "Logging is now activated!";
            if (mLogIsActivated == true) {
                txt = "Logging is now deactivated!";
            }
            mLogIsActivated = !mLogIsActivated;
            // The CLOSE action dismisses the snackbar when tapped; the listener, even though
            // empty, is what makes the action appear.
            Snackbar snackbar = Snackbar.make(v, txt, Snackbar.LENGTH_LONG);
            snackbar.setAction("CLOSE", new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });

            snackbar.setActionTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
            snackbar.show();
        }
    }

    /**
     * Keeps the manual BSSID field formatted as upper-case hex pairs joined by colons while the
     * user types. On each change the text is cleaned and reformatted. Deleting a colon also
     * deletes the digit before it. The result is written back with the cursor moved by the change
     * in length.
     */
    private void registerAfterMacTextChangedCallback() {
        mStation_bssid_manually.addTextChangedListener(new TextWatcher() {
            // Last text this watcher accepted. It is compared to detect colon deletion and
            // restored when more than 12 hex digits are entered.
            String mPreviousMac = "";

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Upper-casing first means both the cleaned digits and the text written back are
                // always upper case.
                String enteredMacAddress = mStation_bssid_manually.getText().toString().toUpperCase();
                String cleanMacAddress = clearNonMacCharacters(enteredMacAddress);

                String formattedMacAddress = formatMacAddress(cleanMacAddress);

                int selectionStart = mStation_bssid_manually.getSelectionStart();
                formattedMacAddress = handleColonDeletion(enteredMacAddress, formattedMacAddress, selectionStart);
                // Moves the cursor by the number of characters formatting added or removed.
                // Example: typing B after "AA" gives "AAB" with the cursor at 3. Formatting makes
                // "AA:B", so the cursor goes to 4.
                int lengthDiff = formattedMacAddress.length() - enteredMacAddress.length();

                setMacEdit(cleanMacAddress, formattedMacAddress, selectionStart, lengthDiff);

            }

            private String clearNonMacCharacters(String input) {
                return input.replaceAll("[^A-Fa-f0-9]", "");
            }

            // Puts a colon after every second digit, so "AAB" becomes "AA:B" and "AABB" becomes
            // "AA:BB:" with a trailing colon. The final colon is dropped only at exactly 12
            // digits, giving the 17-character "AA:BB:CC:DD:EE:FF".
            private String formatMacAddress(String cleanString) {
                int grouppedCharacters = 0;
                String formattedString = "";


                for (int i = 0; i < cleanString.length(); ++i) {
                    formattedString += cleanString.charAt(i);

                    ++grouppedCharacters;

                    if (grouppedCharacters == 2) {
                        formattedString += ":";
                        grouppedCharacters = 0;
                    }
                }

                // Cut off the last colon
                if (cleanString.length() == 12) {
                    formattedString = formattedString.substring(0, formattedString.length() - 1);
                }

                return formattedString;
            }

            // A drop in the colon count while the cursor is past 0 means a colon was deleted. The
            // character before the cursor is then removed from the reformatted text, and the rest
            // is reformatted. Example: deleting the last colon of "AA:BB:" gives "AA:BB" with the
            // cursor at 5. Reformatting restores "AA:BB:", removing index 4 gives "AA:B:", and the
            // result is "AA:B".
            private String handleColonDeletion(String oldMac, String newMac, int cursorPos) {
                if (this.mPreviousMac != null && this.mPreviousMac.length() > 1) {
                    int previousColonCount = colonCount(this.mPreviousMac);
                    int currentColonCount = colonCount(oldMac);

                    // At cursor 0, as when the whole text is deleted, there is no digit to remove.
                    if (currentColonCount < previousColonCount && cursorPos > 0) {
                        newMac = newMac.substring(0, cursorPos - 1) + newMac.substring(cursorPos);
                        String cleanMac = clearNonMacCharacters(newMac);
                        newMac = formatMacAddress(cleanMac);
                    }
                }
                return newMac;
            }

            private int colonCount(String s) {
                return s.replaceAll("[^:]", "").length();
            }

            // Detaches the watcher while writing, so setText does not call it again, and
            // reattaches it afterwards. Up to 12 digits, the formatted text is accepted and
            // remembered. Beyond that, the previous text is restored with the cursor at its end.
            private void setMacEdit(String cleanMac, String formattedMac, int selectionStart, int lengthDiff) {
                mStation_bssid_manually.removeTextChangedListener(this);

                if (cleanMac.length() <= 12) {
                    mStation_bssid_manually.setText(formattedMac);
                    mStation_bssid_manually.setSelection(selectionStart + lengthDiff);
                    mPreviousMac = formattedMac;
                } else {
                    mStation_bssid_manually.setText(mPreviousMac);
                    mStation_bssid_manually.setSelection(mPreviousMac.length());
                }
                mStation_bssid_manually.addTextChangedListener(this);
            }
        });
    }

    //showDialog specified error message
    private void ShowErrorDialog(String message) {
        // From LOLLIPOP on, the dialog uses the app's dialog style, and OK only closes it. Each
        // call opens a new dialog, so several errors in a row stack on screen.
        AlertDialog.Builder builder=(Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.LOLLIPOP) ?
                new AlertDialog.Builder(this, R.style.AlertDialogStyle) :
                new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    };

                }).setIcon(R.drawable.warning)
                .show();

    }

    //Load Popup template name form
    private void initPopupViewControlsTemplateName() {
        // Inflated without a parent; setView later attaches the view to the dialog.
        mPopupInputDialogViewTemplateName = LayoutInflater.from(this).inflate( R.layout.popup_input_template_name_dialog,null);
        mTemplateNameEditText = mPopupInputDialogViewTemplateName.findViewById(R.id.template_name);
        mOKButtonTemplateName  = mPopupInputDialogViewTemplateName.findViewById(R.id.template_name_ok);
        mCancelButtonTemplateName  = mPopupInputDialogViewTemplateName.findViewById(R.id.template_name_cancel);
    }

    //Load Popup confirm save template form
    private void initPopupViewControlsConfirmSaveTemplate() {
        mPopupInputDialogViewConfirmSaveTemplate = LayoutInflater.from(this).inflate( R.layout.popup_input_confirm_save_template_dialog,null);
        mSaveButtonConfirmSaveTemplate  = mPopupInputDialogViewConfirmSaveTemplate.findViewById(R.id.confirm_save_template_ok);
        mCancelButtonConfirmSaveTemplate  = mPopupInputDialogViewConfirmSaveTemplate.findViewById(R.id.confirm_save_template_cancel);
    }

    //Load Popup delete template form
    private void initPopupViewControlsConfirmDeleteTemplate() {
        mPopupInputDialogViewConfirmDeleteTemplate = LayoutInflater.from(this).inflate( R.layout.popup_input_confirm_delete_template_dialog,null);
        mDeleteButtonConfirmDeleteTemplate  = mPopupInputDialogViewConfirmDeleteTemplate.findViewById(R.id.confirm_delete_template_delete);
        mCancelButtonConfirmDeleteTemplate  = mPopupInputDialogViewConfirmDeleteTemplate.findViewById(R.id.confirm_delete_template_cancel);
    }

    //showDialog specified warning title and message
    private void ShowWarningDialog(String title, String message) {
        // Same as ShowErrorDialog, but with a title given by the caller.
        AlertDialog.Builder builder=(Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.LOLLIPOP) ?
                new AlertDialog.Builder(this, R.style.AlertDialogStyle) :
                new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    };

                }).setIcon(R.drawable.warning)
                .show();

    }


    /**
     * Rebuilds the SSID lines from the scan: the SSID, five spaces, the RSSI in parentheses, six
     * spaces, then the BSSID as hex pairs. %02x prints a negative byte as its unsigned value, so a
     * byte of -86 becomes aa. The line serves as both the dropdown text and the mApMap key, so a
     * selection is mapped back to its AP by exact text.
     */
    private void loadAPs() {
        mApMap.clear();
        mAutoCompleteSSIDs.clear();
        for (int i = 0; i < mWifiScanList.AP_List.size(); i++) {
            BlufiCustomSPMDataWIFIScanResult NewAP = mWifiScanList.AP_List.get(i);
            String Line = NewAP.SSID + "     (" + Integer.toString(NewAP.RSSI) + ")      " +
                    String.format("%02x", NewAP.BSSID[0]) + ":" +
                    String.format("%02x", NewAP.BSSID[1]) + ":" +
                    String.format("%02x", NewAP.BSSID[2]) + ":" +
                    String.format("%02x", NewAP.BSSID[3]) + ":" +
                    String.format("%02x", NewAP.BSSID[4]) + ":" +
                    String.format("%02x", NewAP.BSSID[5]);
            mApMap.put(Line, Integer.toString(i));
            mAutoCompleteSSIDs.add(Line);
        }
        mAutoCompleteSSIDAdapter.notifyDataSetChanged();
    }

    /**
     * Parses one BSSID part as hex. Values from 0 to 255 are returned as they are, and any other
     * value as -1: "ff" gives 255, while "1ff" is 511 and so gives -1. Integer.parseInt throws
     * NumberFormatException for text that is not hex, such as an empty part.
     */
    private int GetByteFromHexString(String HexString) {
        int output = Integer.parseInt(HexString,16);
        if((output >= 0) && (output <= 255 )) {
            return output;
        } else {
            return -1;
        }
    }

    /**
     * Asks for confirmation, then ends the activity with CLEAR_SETTINGS_CALLED_CODE and no data;
     * acting on that code is up to the caller. Cancel only closes the dialog.
     */
    private void setDefaultSettings() {

        AlertDialog.Builder builder=(Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.LOLLIPOP) ?
                new AlertDialog.Builder(this, R.style.AlertDialogStyle) :
                new AlertDialog.Builder(this);
        builder.setTitle("Clear settings?")
                .setMessage("All settings will revert to\n" +
                        "factory default and the\n" +
                        "device will exit bluetooth mode.")
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        setResult(BlufiConstants.CLEAR_SETTINGS_CALLED_CODE);
                        finish();
                    };

                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    };

                }).setIcon(R.drawable.warning)
                .show();
    }

    /**
     * Reads the form into the seven settings objects. With noValidation false, an empty or
     * malformed required field shows an error and returns at once, leaving the objects partly
     * updated; a full pass sends everything back and finishes. With true, no check stops it, so
     * saveTemplate gets fully refreshed objects.
     */
    private void apply_configure(boolean noValidation)
    {
        // Cleared on each run; a hidden SSID or the checked Use-BSSID box below sets it again.
        mAPSettings.BSSID_used = 0;
        // For a manual SSID only the name is taken. The BSSID bytes and the channel keep their
        // earlier values unless the BSSID block below writes them.
        if(mEnterSSIDManually.isChecked())
        {
            if(mStation_ssid_manually.getText().toString().isEmpty() &&  noValidation == false) {
                ShowErrorDialog("SSID field cannot be empty!");
                return;
            }
            mAPSettings.SSID =  mStation_ssid_manually.getText().toString();
            mAPSettings.Manual_SSID = 1;
        }
        else
        {
            int ap_id = -1;
            mAPSettings.Manual_SSID = 0;

            if ((mAutoCompleteSSIDs.size() != 0))
            {
                String SSID = mStationSsid.getText().toString();
                // Text that is none of the scanned lines selects no AP, as an empty field does.
                if (!SSID.isEmpty() && mApMap.get(SSID) != null) {
                    ap_id = Integer.parseInt(mApMap.get(SSID));
                }
            }
            // For a scanned AP whose SSID is "HiddenSSID", an empty SSID is sent with BSSID_used
            // set, and the BSSID is not copied. Otherwise the SSID and its six BSSID bytes are
            // copied. The channel is copied in both cases.
            if (ap_id != -1)
            {
                BlufiCustomSPMDataWIFIScanResult result = mWifiScanList.AP_List.get(ap_id);
                if("HiddenSSID".equals(result.SSID)) {
                    mAPSettings.SSID ="";
                    mAPSettings.BSSID_used = 1;
                } else {
                    mAPSettings.SSID = result.SSID;
                    mAPSettings.BSSID[0] = result.BSSID[0];
                    mAPSettings.BSSID[1] = result.BSSID[1];
                    mAPSettings.BSSID[2] = result.BSSID[2];
                    mAPSettings.BSSID[3] = result.BSSID[3];
                    mAPSettings.BSSID[4] = result.BSSID[4];
                    mAPSettings.BSSID[5] = result.BSSID[5];
                }
                mAPSettings.Channel = result.Channel;
            }
        }

        // Only send BSSID if checkbox is checked
        if(mUseBSSID.isChecked()==true) {
            // Only text with exactly six colon-separated parts is parsed; otherwise BSSID_used stays
            // as set above and the bytes keep their earlier values.
            String[] macElements = mStation_bssid_manually.getText().toString().split(":");
            if (macElements.length == 6) {
                if (mUseBSSID.isChecked()) {
                    int value = -1;
                    mAPSettings.BSSID_used = 1;
                    for (int i = 0; i < macElements.length; i++) {
                        // Each part goes through GetByteFromHexString; "FF", for example, gives
                        // 255, which is stored as the byte -1. A part out of range stops the loop:
                        // bytes before it are already written, bytes after it keep their values,
                        // and BSSID_used stays 1.
                        value = GetByteFromHexString(macElements[i]);
                        if (value == -1) {
                            break;
                        }
                        mAPSettings.BSSID[i] = (byte) value;
                    }
                } else {
                    mAPSettings.BSSID_used = 0;
                }
            }
        }

        // The position in the security list is sent as the auth mode; text not in the list gives
        // -1.
        mAPSettings.AuthMode = (byte) mSecurityTypeList.indexOf(mSecurity.getText().toString());

        // Text that matches neither method leaves EAP_Method unchanged.
        if(mSecurityEAP_MethodList.indexOf(mSecurityEAP_Method.getText().toString()) == 0)
        {
            mAPSettings.EAP_Method = BlufiConstants.WIFI_EAP_PEAP_MSCHAP_V2;
        } else if(mSecurityEAP_MethodList.indexOf(mSecurityEAP_Method.getText().toString()) == 1)
        {
            mAPSettings.EAP_Method = BlufiConstants.WIFI_EAP_TTLS_MSCHAP_V2;
        }
        mAPSettings.EAP_UserID = mSecurityEAP_Username.getText().toString();
        mAPSettings.EAP_ID = mSecurityEAP_ID.getText().toString();
        mAPSettings.EAP_Password = mSecurityEAP_PasswordET.getText().toString();

        // An open network always sends an empty password, whatever the field holds.
        if(mAPSettings.AuthMode == BlufiConstants.WIFI_AUTH_OPEN)
        {
            //If authentification is open
            mAPSettings.Password = "";
        }
        else
        {
            mAPSettings.Password = mStationPasswordET.getText().toString();
        }

        //IP Settings
        mCurrentServerSettings.HttpWrapping = 1;
        // With DHCP, the static address, netmask and gateway are sent as zeros; Arrays.fill writes
        // into the arrays the object already holds.
        if (mDHCP.isChecked()) {
            mCurrentWifiIPSettings.UseDHCP = 1;
            Arrays.fill(mCurrentWifiIPSettings.IPAddress, (byte) 0);
            Arrays.fill(mCurrentWifiIPSettings.Netmask, (byte) 0);
            Arrays.fill(mCurrentWifiIPSettings.Gateway, (byte) 0);
        } else {
            mCurrentWifiIPSettings.UseDHCP = 0;
            if(mIPAddress.getText().toString().isEmpty() && noValidation == false) {
                ShowErrorDialog("IP address field cannot be empty!");
                return;
            }
            String IPTxt = mIPAddress.getText().toString();
            InetAddress ip;
            try {
                // An empty field is the all-zero address, as UpdateGUI shows it; an empty name would
                // resolve to loopback.
                ip = InetAddress.getByName(IPTxt.isEmpty() ? "0.0.0.0" : IPTxt);
                // getAddress gives the address bytes, which replace the object's previous array.
                mCurrentWifiIPSettings.IPAddress = ip.getAddress();
            } catch (UnknownHostException e) {
                if (noValidation == false) {
                    ShowErrorDialog("IP address has wrong format");
                    return;
                }
            }

            // An empty gateway or netmask is not parsed, so the previous bytes stay.
            if(mGateway.getText().toString().isEmpty() == false) {
                IPTxt = mGateway.getText().toString();
                try {
                    ip = InetAddress.getByName(IPTxt);
                    mCurrentWifiIPSettings.Gateway = ip.getAddress();
                } catch (UnknownHostException e) {
                    if (noValidation == false) {
                        ShowErrorDialog("Default gateway has wrong format");
                        return;
                    }
                }
            }

            if(mNetmask.getText().toString().isEmpty() == false) {
                IPTxt = mNetmask.getText().toString();
                try {
                    ip = InetAddress.getByName(IPTxt);
                    mCurrentWifiIPSettings.Netmask = ip.getAddress();
                } catch (UnknownHostException e) {
                    if (noValidation == false) {
                        ShowErrorDialog("Subnet mask has wrong format");
                        return;
                    }
                }
            }
        }

        if (mDNS.isChecked()) {
            mCurrentWifiIPSettings.ObtainDNSAuto = 1;
            Arrays.fill(mCurrentWifiIPSettings.DNS1, (byte) 0);
            Arrays.fill(mCurrentWifiIPSettings.DNS2, (byte) 0);
        } else {
            mCurrentWifiIPSettings.ObtainDNSAuto = 0;
            String IPTxt = mDNS1.getText().toString();
            InetAddress ip;
            try {
                // An empty field is the all-zero address, as UpdateGUI shows it; an empty name would
                // resolve to loopback.
                ip = InetAddress.getByName(IPTxt.isEmpty() ? "0.0.0.0" : IPTxt);
                mCurrentWifiIPSettings.DNS1 = ip.getAddress();
            } catch (UnknownHostException e) {
                if (noValidation == false) {
                    ShowErrorDialog("Preferred DNS server has wrong format");
                    return;
                }
            }
            IPTxt = mDNS2.getText().toString();
            try {
                ip = InetAddress.getByName(IPTxt.isEmpty() ? "0.0.0.0" : IPTxt);
                mCurrentWifiIPSettings.DNS2 = ip.getAddress();
            } catch (UnknownHostException e) {
                if (noValidation == false) {
                    ShowErrorDialog("Alternate DNS server has wrong format");
                    return;
                }
            }
        }

        if(mServerAddress.getText().toString().isEmpty() && noValidation == false) {
            ShowErrorDialog("Server address field cannot be empty!");
            return;
        }
        // The server address is taken as typed; it is not parsed or resolved here.
        mCurrentServerSettings.Address = mServerAddress.getText().toString();

        if(mServerPort.getText().toString().isEmpty() && noValidation == false) {
            ShowErrorDialog("Server port field cannot be empty!");
            return;
        }
        // Left empty, which only a template save lets through, the port keeps its previous value.
        if (mServerPort.getText().toString().isEmpty() == false) {
            // The field is parsed as a decimal int.
            mCurrentServerSettings.Port = Integer.parseInt(mServerPort.getText().toString());
        }

        if(mCES_UserName.getText().toString().isEmpty() && noValidation == false) {
            ShowErrorDialog("CES user name field cannot be empty!");
            return;
        }
        mCurrentServerSettings.CES_UserName = mCES_UserName.getText().toString();
        mCurrentServerSettings.CES_Password = mCES_Password.getText().toString();
        if (mSSL.isChecked()) {
            mCurrentServerSettings.SSL = 1;
        } else {
            mCurrentServerSettings.SSL = 0;
        }

        // Anything other than the cloud button being checked counts as the other server choice.
        if(mRadiobutton_Server_Cloud.isChecked()) {
            mCurrentServerSettings.UseCloud = 1;
        } else {
            mCurrentServerSettings.UseCloud = 0;
        }

        // When the box is unchecked, the device password is sent empty.
        if(mUseDevicePassword.isChecked()) {
            mDeviceCred.DevicePassword = mDevice_Password.getText().toString();
            mDeviceCred.UseDevicePassword = 1;
        } else {
            mDeviceCred.DevicePassword = "";
            mDeviceCred.UseDevicePassword = 0;
        }

        // The position in mNetworkList picks the type. A position of -1, when the text is not
        // listed, falls back to Wi-Fi. The APN is read only for LTE, so for Wi-Fi it keeps its
        // earlier value.
        int Network = mNetworkList.indexOf(mNetwork.getText().toString());

        if(Network == 0)    //Wi-Fi
        {
            mNetworkType.NetworkType = BlufiConstants.NETWORK_TYPE_WIFI;
        }
        else if (Network == 1) //LTE
        {
            mNetworkType.NetworkType = BlufiConstants.NETWORK_TYPE_LTE;
            mCurrentLteSettings.lte_apn = mLteAPN.getText().toString();
        } else {
            mNetworkType.NetworkType = BlufiConstants.NETWORK_TYPE_WIFI;
        }

        mCurrentDeviceIdentitySettings.DeviceName = mDeviceName.getText().toString();
        mCurrentDeviceIdentitySettings.DeviceComment = mDeviceComment.getText().toString();

        // Only a real apply serializes the settings and ends the activity. The extra names must
        // match those the caller reads.
        if ( noValidation == false ) {
            Gson gson = new Gson();
            String Server_settings_str = gson.toJson(mCurrentServerSettings);
            String Wifi_settings_str = gson.toJson(mAPSettings);
            String Wifi_IP_settings_str = gson.toJson(mCurrentWifiIPSettings);
            String DeviceCredentials_settings_str = gson.toJson(mDeviceCred);
            String Network_type_str = gson.toJson(mNetworkType);
            String LTE_settings_str = gson.toJson(mCurrentLteSettings);
            String Device_identity_str = gson.toJson(mCurrentDeviceIdentitySettings);

            Intent result = new Intent();
            result.putExtra(BlufiConstants.KEY_CONFIGURE_WIFI_AP_SETTINGS, Wifi_settings_str);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_SERVER_SETTINGS, Server_settings_str);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_WIFI_IP_SETTINGS, Wifi_IP_settings_str);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS, DeviceCredentials_settings_str);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_NETWORK_TYPE, Network_type_str);
            // The network type is also sent as a plain value next to its JSON form.
            result.putExtra(BlufiConstants.KEY_CONFIGURE_NETWORK_TYPE_ID, mNetworkType.NetworkType);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_LTE_SETTINGS, LTE_settings_str);
            result.putExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_IDENTITY, Device_identity_str);

            // The result code carries the logging state, which the click sequence may have
            // changed.
            if(mLogIsActivated == true) {
                setResult(BlufiConstants.CONFIGURE_RESULT_WITH_LOGGING_CODE, result);
            } else {
                setResult(BlufiConstants.CONFIGURE_RESULT_WITHOUT_LOGGING_CODE, result);
            }
            finish();
        }

    }

}
