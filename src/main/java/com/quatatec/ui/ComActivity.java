/*
 * Runs one Bluetooth LE session with a device through the Blufi client: connect, optional password
 * check, keep-alive, status rows, configuration, log download, LTE test and firmware update. Each
 * request is a Gson-built JSON message sent by SendMessage, which arms a reply deadline. Each
 * reply reaches BlufiCallbackMain.onReceiveCustomData, which cancels that deadline and dispatches
 * on MsgType. Startup goes GATT connect, service check, optional MTU request, password or
 * keep-alive, then a status request before any button appears. A configure result fills the
 * mConfigureSteps queue and each reply pops the next step; a dropped link or expired deadline
 * finishes the activity with COM_FAILED_CODE.
 */
package com.quatatec.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatatec.R;
import com.quatatec.app.BaseActivity;
import com.quatatec.app.BlufiLog;
import com.quatatec.app.ConfigApp;
import com.quatatec.constants.BlufiConstants;
import com.quatatec.constants.SettingsConstants;
import com.quatatec.spm.BlufiCustomSPMDataActivateLog;
import com.quatatec.spm.BlufiCustomSPMDataActivateRequest;
import com.quatatec.spm.BlufiCustomSPMDataBase;
import com.quatatec.spm.BlufiCustomSPMDataConfigurationRequest;
import com.quatatec.spm.BlufiCustomSPMDataConnectLte;
import com.quatatec.spm.BlufiCustomSPMDataConnectServer;
import com.quatatec.spm.BlufiCustomSPMDataConnectWifi;
import com.quatatec.spm.BlufiCustomSPMDataDeactivateLog;
import com.quatatec.spm.BlufiCustomSPMDataErrorResult;
import com.quatatec.spm.BlufiCustomSPMDataGetLTE_TestResult;
import com.quatatec.spm.BlufiCustomSPMDataGetlog;
import com.quatatec.spm.BlufiCustomSPMDataHistRequest;
import com.quatatec.spm.BlufiCustomSPMDataHistResult;
import com.quatatec.spm.BlufiCustomSPMDataKeepAlive;
import com.quatatec.spm.BlufiCustomSPMDataOTAUpdate;
import com.quatatec.spm.BlufiCustomSPMDataPingServerRequest;
import com.quatatec.spm.BlufiCustomSPMDataRestart;
import com.quatatec.spm.BlufiCustomSPMDataRssiRequest;
import com.quatatec.spm.BlufiCustomSPMDataSetDefaultSettings;
import com.quatatec.spm.BlufiCustomSPMDataSetLTE_TestMode;
import com.quatatec.spm.BlufiCustomSPMDataSetServerSettings;
import com.quatatec.spm.BlufiCustomSPMDataVerifyCred;
import com.quatatec.spm.BlufiCustomSPMDataWIFIScanRequest;
import com.quatatec.spm.BlufiCustomSPMDataWIFIStatusRequest;
import com.quatatec.spm.DeviceStatusItemSPM;
import com.quatatec.spm.DeviceStatusSPM;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finishes itself in several places, so the caller reads the outcome from the result code.
 * COM_FAILED_CODE follows a link loss, a GATT error, a failed MTU change, a missed keep-alive or
 * an expired reply deadline. CLEAR_SETTINGS_CALLED_CODE follows a clear-settings request, and 0
 * follows the restart after a firmware update. Leaving through the password prompt's Cancel button
 * or the back-key confirmation sets no result here.
 */
public class ComActivity extends BaseActivity {
    /**
     * Logger tagged with this class; updateMessage and the GATT callbacks write their progress
     * notes through it.
     */
    private final BlufiLog mLog = new BlufiLog(getClass());

    /**
     * The adapter renders mStatusList, and updateStatus is the only code that writes that list,
     * always rebuilding it from scratch on the UI thread.
     */
    private StatusAdapter mStatusAdapter;
    private RecyclerView mStatusRecyclerView;
    private List<DeviceStatusItemSPM> mStatusList;

    /**
     * Single-thread executor created in onCreate and shut down with shutdownNow in onDestroy.
     */
    private ExecutorService mThread;
    /**
     * Blufi client for the current link. connectGatt replaces it and onDestroy closes and nulls
     * it. While it is null, SendMessage drops every message without raising an error.
     */
    public BlufiClient mBlufiClient;
    private Button mBlufiRssiBtn;
    private Button mBlufiPingRequestBtn;
    private Button mBlufiConfigureBtn;
    /**
     * Confirmation shown when the back key is pressed over the progress dialog; its OK button
     * either just hides the progress or leaves the screen, depending on the OTA state.
     */
    private AlertDialog mAbortDialog;
    /**
     * The one progress dialog shared by every long exchange. Its message comes from mProgressText
     * through changeText, and reply handlers dismiss it when an exchange ends or fails.
     */
    private ProgressDialog mDialog;
    /**
     * Hidden function-code prompt, opened after ten quick taps on a status icon; the codes it
     * accepts are matched in the OK handler built in onCreate.
     */
    android.app.AlertDialog mFunctionDialog;

    /**
     * Views of the function-code prompt, filled by initPopupViewControlsFunc before the prompt is
     * built.
     */
    AutoCompleteTextView mFuncEditText = null;
    Button mOKButtonFunc = null;
    Button mCancelButtonFunc = null;


    /**
     * Password prompt, built non-cancelable so that only its own buttons or the
     * MT_CHECK_DEVICE_CREDENTIALS reply close it; a wrong password leaves it open for another try.
     */
    private android.app.AlertDialog mPasswordDialog;
    private View mPopupInputDialogView = null;
    private TextInputEditText mPasswordEditText = null;
    private Button mOKButtonCred = null;
    private Button mCancelButtonCred = null;

    /**
     * Written from the GATT connection callback, which the platform runs off the main thread,
     * hence volatile. onActivityResult drops a configure result when this is false because the
     * link went away while the options screen was open.
     */
    private volatile boolean mConnected;
    /**
     * Set by Clear_settings as soon as the default-settings message is handed to the client, not
     * on a device reply, so onActivityResult can read it on the very next line.
     */
    private volatile boolean mSettings_cleared;

    /**
     * Request code for ConfigureOptionsActivity; onActivityResult only builds configure steps for
     * results that come back with this code.
     */
    private static final int REQUEST_CONFIGURE = 32;
    /**
     * Device taken from the launching intent; connectGatt builds each new Blufi client for it.
     */
    private BluetoothDevice mDevice;
    /**
     * Raw GATT handle, stored only after onGattPrepared has found the service and both
     * characteristics; connectGatt and onDestroy close it.
     */
    private BluetoothGatt mGatt;

    /**
     * Firmware image read from a raw resource at startup, or null if that read fails. The OTA
     * handlers use its length for part sizes, progress and the end test.
     */
    private byte[] mFirmware;
    /**
     * Offset of the next firmware byte to send; it reaches the image length once the last frame
     * has gone out, which the next OTA reply treats as done.
     */
    private int mFirmwarePosition;

    /**
     * Units of work for a configure run. ConfigureStepWifi and ConfigureStepLTE queue them in
     * mConfigureSteps, and execute_next_configure_step sends one per device reply, in queue order.
     */
    public enum ConfigureSteps {
        STEP_SERVER_SETTINGS,
        STEP_CONFIGURE_LTE_SETTINGS,
        STEP_CONFIGURE_NETWORK_TYPE,
        STEP_CONFIGURE_IP_SETTINGS,
        STEP_CONFIGURE_WIFI_SETTINGS,
        STEP_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS,
        STEP_CONNECT_WIFI,
        STEP_CONNECT_LTE,
        STEP_REQUEST_RSSI,
        STEP_CONNECT_SERVER,
        STEP_PING_SERVER,
        STEP_REQUEST_ACTIVATION,
        STEP_CONFIGURE_DEVICE_IDENTITY}

    /**
     * Root view of the function-code prompt, inflated by initPopupViewControlsFunc.
     */
    View mPopupInputDialogViewFunc = null;

    /**
     * Dropdowns of the hidden LTE test form; their text is looked up by label in the matching map
     * when a test is started.
     */
    private AutoCompleteTextView mLteChannelSp;
    private AutoCompleteTextView mLtePowerSp;
    private AutoCompleteTextView mLteTimeIntSp;

    /**
     * Each LTE test dropdown shows the labels in its list, and the LinkedHashMap of the same kind
     * turns the chosen label into the number put in the test-mode message.
     */
    private ArrayAdapter<String> mLteChannelAdapter,mLtePowerAdapter,mLteTimeIntAdapter;
    private List<String> mLteChannelList,mLtePowerList,mLteTimeIntList;
    private LinkedHashMap<String, Integer> mLteChannelMap, mLtePowerMap, mLteTimeIntMap;
    /**
     * The settings strings hold JSON messages from ConfigureOptionsActivity and are sent to the
     * device unchanged. mCurrentConfig, mWifiScanResult and mWifiStatus keep raw device replies
     * for the next options screen. mDeviceAppVersion and mDeviceMAC are the text lines of the info
     * row, and mHistLog is the history row text.
     */
    private String mProgressText, mCurrentConfig, mWifiScanResult, mWifiStatus,mHistLog,
            mDeviceAppVersion,mDeviceMAC, mLocale ,mNetworkType, mLteSettings,
            mDevice_Credentials_Settings, mDeviceIdentitySettings,mServer_settings,mWifi_IP_Settings, mWifi_AP_Settings;

    /**
     * Serial shown in the title after the handshake and passed to the options screen.
     */
    private String mDeviceName;
    /**
     * Buttons of the LTE test form, both handled by LteButtonListener.
     */
    private Button mBlufiLteTestModeBtn;
    private Button mBlufiLteTestResultBtn;
    /**
     * Product ID from the launching intent. It picks the configure builder in onActivityResult and
     * the network-failure wording in the status list.
     */
    private int mDeviceID;
    /**
     * Packed firmware version from the status reply, 0 until one arrives; feature gates compare it
     * with the BlufiConstants version constants.
     */
    private int mDeviceAppVersionNumber;
    /**
     * Status object handed in by the launching screen. Reply handlers overwrite its rssi and
     * connection_stat fields, and updateStatus reads them to build the rows.
     */
    private DeviceStatusSPM mDeviceStatus;

    private LinearLayout mLtetestForm;
    /**
     * FIFO of pending configure steps with the head at index 0. It is cleared before each new run
     * and on any device error, which stops the chain at the failing step.
     */
    private volatile ArrayList<ConfigureSteps> mConfigureSteps;

    /**
     * Reads mProgressText only when it runs on the UI thread, so callers assign the text first and
     * then post this.
     */
    private Runnable changeText = new Runnable() {
        @Override
        public void run() {
            // Nothing changes while the dialog is hidden, which is why callers post mDialog.show()
            // before posting this runnable.
            if (mDialog != null && mDialog.isShowing())
                mDialog.setMessage(mProgressText);
        }
    };

    /**
     * Arms the reply deadline for the message just sent. Example: SendMessage(msg, 10) starts a
     * 10000 ms countdown with 1000 ms ticks; if onReceiveCustomData does not cancel it in time,
     * onFinish ends the activity with COM_FAILED_CODE.
     */
    public void StartTimer(int seconds) {
        // Built on the UI thread so the countdown's callbacks run there no matter which thread
        // sent the message.
        runOnUiThread(()-> {
            // Only the newest message's deadline counts: a second send replaces the first timer
            // instead of adding another.
            if (mMessageTimeoutTimer != null) {
                mMessageTimeoutTimer.cancel();
                mMessageTimeoutTimer = null;
            }
            // Total and tick interval are both in milliseconds, so the seconds argument is scaled
            // by 1000.
            mMessageTimeoutTimer = new CountDownTimer(seconds * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // mMessageTimeout only feeds this log line; onFinish does not read it.
                    if (mMessageTimeout > 0) {
                        Log.d("Timeout in ", Integer.toString(mMessageTimeout));
                        mMessageTimeout--;
                    }
                }

                // Reached when no reply cancelled the timer within the given seconds; the activity
                // ends as failed, which onDestroy then cleans up.
                public void onFinish() {
                    Log.d("Timeout", "Timeout on sending message!");
                    setResult(BlufiConstants.COM_FAILED_CODE);
                    finish();
                }
            };
            mMessageTimeoutTimer.start();
        });
    }

    /**
     * Keep-alive scheduler, started from the status reply handler. A Timer thread fires every
     * second and posts the check to the UI thread. SendMessage and every incoming reply zero
     * mKeepAliveCounter, so a keep-alive only goes out after about six seconds without other
     * traffic.
     */
    public void StartKeepAliveTimer() {
        if (mKeepAliveTimer != null)
            mKeepAliveTimer = null;
        // A fresh Timer per call; its thread runs the task below at a fixed one-second rate.
        mKeepAliveTimer = new Timer();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace from a zeroed counter: ticks one to five raise it to 5, the sixth
                        // tick finds 5 and acts. With no other traffic a keep-alive therefore goes
                        // out every six seconds.
                        if (mKeepAliveCounter >= 5) {
                            // Still false means the previous keep-alive got no MT_KEEP_ALIVE reply
                            // before the next one was due, so the link is closed and the activity
                            // ends as failed.
                            if (mReceivedKeepaliveResponse == false) {
                                disconnectGatt();
                                setResult(BlufiConstants.COM_FAILED_CODE);
                                finish();
                                // This cancel() belongs to the enclosing TimerTask, so no further
                                // ticks run after the failure.
                                cancel();
                                return;
                            }
                            // SendKeepAlive clears mReceivedKeepaliveResponse and arms a 3 s reply
                            // deadline, so a silent device usually ends the activity through that
                            // timer before this check runs again.
                            SendKeepAlive();
                            mKeepAliveCounter = 0;
                        } else {
                            mKeepAliveCounter++;
                        }
                    }
                });
            }
        };
        // Zero initial delay: the first tick runs at once and only raises the counter.
        mKeepAliveTimer.scheduleAtFixedRate(t, 0, 1000);
    }

    /**
     * OTA alternation flag. True means the next MT_OTA_UPDATE reply is answered with a raw
     * firmware frame; false means it is answered with the header for the next part. The abort
     * dialog also reads it to decide whether to leave the screen.
     */
    private boolean mblufi_send_binary = false;
    /**
     * Makes onGattServiceCharacteristicDiscovered act once per connection, although both
     * onGattPrepared and onMtuChanged can call it; onGattDisconnected clears it.
     */
    private boolean mIsCharacteristicDiscovered = false;
    /**
     * Set by the abort dialog. The OTA handler stops before sending the next part header once it
     * is true, and the firmware confirmation resets it.
     */
    private boolean mIsCanceled = false;
    /**
     * Keep-alive timer, cancelled by disconnectGatt and onDestroy.
     */
    private Timer mKeepAliveTimer;
    /**
     * The one running reply deadline; StartTimer replaces it and onReceiveCustomData cancels it.
     */
    private CountDownTimer mMessageTimeoutTimer;
    /**
     * When true, the configuration reply is followed by a Wi-Fi scan request, whose reply opens
     * the options screen.
     */
    private boolean mDoWifiScan;
    /**
     * Network type from the last configure result, -1 until one arrives; the status list reads it
     * to word a network failure on LTE-capable devices.
     */
    private int mNetwork_type = -1;
    /**
     * True means the next keep-alive reply is the first of this session and triggers the status
     * request.
     */
    private boolean mFirstKeepAliveMessage = true;
    /**
     * Set when a credentials error with code -1108 arrives. Then the status reply starts no
     * keep-alive timer, and the Wi-Fi builder skips the identity and network-type steps.
     */
    private boolean AiriusFirmwareIsVer1 = false;
    /**
     * Set for the LTE-capable product families when a configure result is processed.
     */
    private boolean HasLTE = false;
    /**
     * Timer ticks since the last send or receive; it decides when the next keep-alive is due.
     */
    public int mKeepAliveCounter = 0;
    /**
     * Starts true so the first keep-alive round sends instead of tearing the link down.
     */
    private boolean mReceivedKeepaliveResponse = true;

    /**
     * Returns the whole raw resource, or null when reading throws IOException. The buffer is sized
     * by available() and filled with a single read call.
     */
    public byte[] readRawByteArray(Resources res, int id) {
        InputStream is = null;
        byte[] buffer = null;
        try {
            is = res.openRawResource(id);
            buffer = new byte[is.available()];
            is.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            // Closed in finally whether or not the read succeeded; a failing close is only
            // printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blufi_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setHomeAsUpEnable comes from BaseActivity.
        setHomeAsUpEnable(true);
        // The title changes to the device serial once the password or direct handshake completes.
        runOnUiThread(() -> {
            setTitle("Connecting device...");
        });

        mThread = Executors.newSingleThreadExecutor();
        // Extras from the device list: the Bluetooth device, its serial, its product ID and the
        // last known status object.
        mDevice = getIntent().getParcelableExtra(BlufiConstants.KEY_BLE_DEVICE);
        mDeviceName = getIntent().getStringExtra(BlufiConstants.KEY_BLE_DEVICE_NAME_ID);
        // The ID arrives as a serializable Integer and is unboxed into the int field.
        mDeviceID = (Integer) getIntent().getSerializableExtra(BlufiConstants.KEY_BLE_DEVICE_ID);
        // Country code of the current locale; it is sent as CountryCode with each Wi-Fi scan
        // request.
        mLocale =  getResources().getConfiguration().locale.getCountry();
        mDeviceStatus = (DeviceStatusSPM) getIntent().getSerializableExtra(BlufiConstants.KEY_BLE_DEVICE_STATUS);

        // Version text and MAC stay empty until the status reply fills them; the info row is only
        // added and filled once the version text is set.
        mDeviceAppVersion = "";
        mDeviceAppVersionNumber = 0;
        mDeviceMAC = "";

        // The status list starts empty; rows appear when the status reply calls updateStatus.
        mStatusRecyclerView = findViewById(R.id.recycler_view);
        mStatusList = new LinkedList<>();
        mStatusAdapter = new StatusAdapter();
        mStatusRecyclerView.setAdapter(mStatusAdapter);

        // One listener serves the three main buttons and tells them apart by view identity.
        BlufiButtonListener listener = new BlufiButtonListener();
        LteButtonListener listener_lte = new LteButtonListener();
        mBlufiRssiBtn = findViewById(R.id.blufi_rssi);
        mBlufiRssiBtn.setOnClickListener(listener);
        mBlufiRssiBtn.setOnLongClickListener(listener);
        // Hidden and disabled until the first status reply, so no request can go out before the
        // password and keep-alive handshake has finished.
        mBlufiRssiBtn.setEnabled(false);
        mBlufiRssiBtn.setVisibility(View.GONE);

        mBlufiPingRequestBtn = findViewById(R.id.blufi_ping_server);
        mBlufiPingRequestBtn.setOnClickListener(listener);
        mBlufiPingRequestBtn.setOnLongClickListener(listener);
        mBlufiPingRequestBtn.setEnabled(false);
        mBlufiPingRequestBtn.setVisibility(View.GONE);

        mBlufiConfigureBtn = findViewById(R.id.blufi_configure);
        mBlufiConfigureBtn.setOnClickListener(listener);
        mBlufiConfigureBtn.setOnLongClickListener(listener);
        mBlufiConfigureBtn.setEnabled(false);
        mBlufiConfigureBtn.setVisibility(View.GONE);

        // The LTE test buttons sit in a form that stays hidden until the utest function code
        // reveals it.
        mBlufiLteTestModeBtn = findViewById(R.id.blufi_lte_test);
        mBlufiLteTestResultBtn = findViewById(R.id.blufi_lte_test_result);
        mBlufiLteTestModeBtn.setOnClickListener(listener_lte);
        mBlufiLteTestResultBtn.setOnClickListener(listener_lte);

        mLteChannelSp = findViewById(R.id.lte_channel_sp);
        mLtePowerSp = findViewById(R.id.lte_power_sp);
        mLteTimeIntSp = findViewById(R.id.lte_time_int_sp);

        // LinkedHashMap keeps insertion order, which becomes the dropdown order.
        mLteChannelMap = new LinkedHashMap<>();
        mLtePowerMap = new LinkedHashMap<>();
        mLteTimeIntMap = new LinkedHashMap<>();

        // Backing lists for the three adapters, filled from the map keys below.
        mLteChannelList = new LinkedList<>();
        mLtePowerList = new LinkedList<>();
        mLteTimeIntList = new LinkedList<>();

        // Adapters are bound to the lists before the lists are filled, hence the refresh calls
        // further down.
        mLteChannelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mLteChannelList);
        mLtePowerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mLtePowerList);
        mLteTimeIntAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mLteTimeIntList);

        mLteChannelSp.setAdapter(mLteChannelAdapter);
        mLtePowerSp.setAdapter(mLtePowerAdapter);
        mLteTimeIntSp.setAdapter(mLteTimeIntAdapter);

        // Labels shown in the channel dropdown, each mapped to the integer sent as Channel in the
        // test-mode message.
        mLteChannelMap.put("1L (1920)", 118000);
        mLteChannelMap.put("1M (1950)", 118300);
        mLteChannelMap.put("1H (1980)", 118590);
        mLteChannelMap.put("3L (1710)", 119200);
        mLteChannelMap.put("3M (1747.5)", 119575);
        mLteChannelMap.put("3H (1784)", 119940);
        mLteChannelMap.put("8L (880)", 121450);
        mLteChannelMap.put("8M (897.5)", 121625);
        mLteChannelMap.put("8H (914)", 121790);
        mLteChannelMap.put("20L (832)", 124150);
        mLteChannelMap.put("20M (847)", 124300);
        mLteChannelMap.put("20H (861)", 124440);
        mLteChannelMap.put("28L (703)", 127210);
        mLteChannelMap.put("28M (725.5)", 127435);
        mLteChannelMap.put("28H (747)", 127650);

        // Copy the labels into the adapter's backing list in map order.
        for (String key : mLteChannelMap.keySet()) {
            mLteChannelList.add(key);
        }

        // Power labels map to signed integers sent as PowerCTRL; for example "+3" gives 3 and
        // "-40" gives -40.
        mLtePowerMap.put("-40", -40);
        mLtePowerMap.put("-36", -36);
        mLtePowerMap.put("-33", -33);
        mLtePowerMap.put("-30", -30);
        mLtePowerMap.put("-27", -27);
        mLtePowerMap.put("-24", -24);
        mLtePowerMap.put("-21", -21);
        mLtePowerMap.put("-18", -18);
        mLtePowerMap.put("-15", -15);
        mLtePowerMap.put("-12", -12);
        mLtePowerMap.put("-9", -9);
        mLtePowerMap.put("-6", -6);
        mLtePowerMap.put("-3", -3);
        mLtePowerMap.put("0", 0);
        mLtePowerMap.put("+3", 3);
        mLtePowerMap.put("+6", 6);
        mLtePowerMap.put("+7", 7);
        mLtePowerMap.put("+9", 9);
        mLtePowerMap.put("+12", 12);
        mLtePowerMap.put("+15", 15);
        mLtePowerMap.put("+18", 18);
        mLtePowerMap.put("+21", 21);
        mLtePowerMap.put("+24", 24);

        for (String key : mLtePowerMap.keySet()) {
            mLtePowerList.add(key);
        }

        // Run time in minutes, mapped to milliseconds
        mLteTimeIntMap.put("1", 60000);
        mLteTimeIntMap.put("2", 120000);
        mLteTimeIntMap.put("5", 300000);
        for (String key : mLteTimeIntMap.keySet()) {
            mLteTimeIntList.add(key);
        }
        // The lists were filled after the adapters were built, so the adapters are told to
        // refresh.
        mLteChannelAdapter.notifyDataSetChanged();
        mLtePowerAdapter.notifyDataSetChanged();
        mLteTimeIntAdapter.notifyDataSetChanged();

        // Preselect the first entry of each dropdown; passing false stops the text change from
        // filtering the dropdown list.
        mLteChannelSp.setText(mLteChannelList.get(0), false);
        mLtePowerSp.setText(mLtePowerList.get(0), false);
        mLteTimeIntSp.setText(mLteTimeIntList.get(0), false);

        // Empty until a configure result arrives; execute_next_configure_step only acts on a
        // non-empty queue.
        mConfigureSteps = new ArrayList<>();

        // No scan until the configure button asks for one.
        mDoWifiScan = false;

        // Built once and reused each time the back key is pressed over the progress dialog.
        mAbortDialog = new MaterialAlertDialogBuilder(this,R.style.AlertDialogStyle)
                .setTitle("Abort?")
                .setMessage("Are you sure you want to abort current operation?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Three outcomes: progress shown during an OTA frame step is dismissed and
                        // the screen is left; progress shown otherwise is only dismissed; no
                        // progress shown leaves the screen. The first else pairs with the inner
                        // if, the second with the outer one.
                        if (mDialog != null && mDialog.isShowing())
                            if (mblufi_send_binary == true) {
                                mDialog.dismiss();
                                ComActivity.super.onBackPressed();
                            } else {
                                mDialog.dismiss();
                            }
                        else
                            ComActivity.super.onBackPressed();
                        // Set on every path, so a running OTA transfer sends no further part
                        // header.
                        mIsCanceled = true;
                    }
                })
                .create();

        // Progress dialog shared by every exchange; its text is set later through changeText.
        mDialog = new ProgressDialog(this,R.style.AlertDialogStyle);
        // Cancelable, but outside touches are ignored and the key listener below consumes the back
        // key, so only the abort dialog ends a wait.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back opens the abort confirmation instead of closing the progress dialog, unless
                // that confirmation is already showing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mAbortDialog != null && !mAbortDialog.isShowing())
                        mAbortDialog.show();
                }
                // Returning true consumes every key event while the progress dialog has focus, not
                // only the back key.
                return true;
            }
        });

        // Loaded once per activity; the firmware confirmation and OTA reply handler read its
        // length.
        mFirmware = readRawByteArray(getResources(), R.raw.airius);

        // Password prompt; initPopupViewControlsCred must run before setView because it creates
        // the view and the button fields wired below.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogStyle);
        alertDialogBuilder.setTitle("Enter device credentials");
        alertDialogBuilder.setIcon(R.drawable.locked);
        alertDialogBuilder.setCancelable(false);
        initPopupViewControlsCred();
        alertDialogBuilder.setView(mPopupInputDialogView);
        mPasswordDialog = alertDialogBuilder.create();

        // Sends the typed password in a credentials message. The prompt stays open until an
        // MT_CHECK_DEVICE_CREDENTIALS reply closes it; a wrong password comes back as a
        // credentials error instead.
        mOKButtonCred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pass_word = mPasswordEditText.getText().toString();
                // VerifyDeviceCredentials shows the dialog and sets the same text again, so the
                // progress appears whichever post runs first.
                mProgressText = "Verifying credentials...";
                runOnUiThread(()-> {
                    mDialog.show();
                });
                VerifyDeviceCredentials(pass_word);
            }
        });

        // Cancel closes the prompt and leaves the screen without sending anything.
        mCancelButtonCred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(()-> {
                if (mPasswordDialog != null && mPasswordDialog.isShowing())
                    mPasswordDialog.cancel();
                });
                finish();
            }
        });

        // Function-code prompt, built the same way as the password prompt and also non-cancelable.
        android.app.AlertDialog.Builder alertDialogBuilderFunc = new android.app.AlertDialog.Builder(this,R.style.AlertDialogStyle);
        alertDialogBuilderFunc.setTitle("Enter function code");
        alertDialogBuilderFunc.setIcon(R.drawable.locked);
        alertDialogBuilderFunc.setCancelable(false);
        initPopupViewControlsFunc();
        alertDialogBuilderFunc.setView(mPopupInputDialogViewFunc);
        mFunctionDialog = alertDialogBuilderFunc.create();

        mOKButtonFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowercased first, so matching ignores case; an unknown code just closes the
                // prompt.
                String code = mFuncEditText.getText().toString().toLowerCase();
                switch (code) {
                    case "firmware":
                        // Only opens a confirmation; the transfer starts on its YES button.
                        firmwareUpdateDialog();
                        break;
                    // History needs firmware at or above ARIUS_FIRMWARE_VERSION_2_0_1_0; the
                    // MT_HIST_RESULT reply fills the history row. Older firmware gets no message.
                    case "hist":
                        if (mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_1_0) {
                            BlufiCustomSPMDataHistRequest histrequest = new BlufiCustomSPMDataHistRequest();
                            String histrequestString = (new Gson()).toJson(histrequest);
                            SendMessage(histrequestString.getBytes(),10);
                        }
                        break;
                    case "ltefirmware":

                        if (mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_8_0) {
                            BlufiCustomSPMDataHistRequest histrequest = new BlufiCustomSPMDataHistRequest();
                            String histrequestString = (new Gson()).toJson(histrequest);
                            SendMessage(histrequestString.getBytes(),10);
                        }
                        break;
                    // Reveals the LTE test form only on firmware at or above
                    // ARIUS_FIRMWARE_VERSION_2_0_8_0.
                    case "utest":
                        if (mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_8_0) {
                            findViewById(R.id.lte_test_spinners_form).setVisibility(View.VISIBLE);
                            findViewById(R.id.layout_lte_test).setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                }

                    // Runs for every code, matched or not.
                    if (mFunctionDialog != null && mFunctionDialog.isShowing())
                        mFunctionDialog.cancel();
            }
        });

        // Cancel only closes the prompt.
        mCancelButtonFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFunctionDialog != null && mFunctionDialog.isShowing())
                    mFunctionDialog.cancel();
            }
        });
         connectGatt();
    }

    @Override
    public void onBackPressed() {
        new MaterialAlertDialogBuilder(this,R.style.AlertDialogStyle)
                .setTitle("Disconnect?")
                .setMessage("Are you sure you want to disconnect?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // Calls the base handler directly, since calling this override would show
                        // the confirmation again.
                        ComActivity.super.onBackPressed();
                    }
                }).setIcon(R.drawable.warning)
                .show();
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown order: keep-alive timer and executor first, then the Blufi client, then the raw
        // GATT handle.
        if (mKeepAliveTimer != null) {
            // Stops the timer thread so no keep-alive tick posts work to a destroyed activity.
            mKeepAliveTimer.cancel();
        }
        if (mThread != null) {
            // The field is nulled so a second teardown skips it.
            mThread.shutdownNow();
            mThread = null;
        }

        // Closing the client releases the Blufi link; the raw handle saved in onGattPrepared is
        // closed after it.
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }

        if (mGatt != null) {
            mGatt.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logIsActivated = false;
        switch (resultCode) {
            // Queues the default-settings message and finishes at once, without waiting for the
            // device's reply.
            case BlufiConstants.CLEAR_SETTINGS_CALLED_CODE:
                Clear_settings();
                // Clear_settings always sets the flag, so the clear code is passed back to the
                // caller.
                if (mSettings_cleared)
                    setResult(BlufiConstants.CLEAR_SETTINGS_CALLED_CODE);
                finish();
                break;
            // Falls through on purpose: it only sets logging and then shares the without-logging
            // path.
            case BlufiConstants.CONFIGURE_RESULT_WITH_LOGGING_CODE:
                logIsActivated = true;
            case BlufiConstants.CONFIGURE_RESULT_WITHOUT_LOGGING_CODE:
                switch (requestCode) {
                    case REQUEST_CONFIGURE:
                        // The link may have dropped while the options screen was open; then
                        // nothing is sent.
                        if (!mConnected) {
                            return;
                        }
                        
                        // The network type extra is a Long, unboxed and narrowed to int.
                        mNetwork_type = (int) ((long) (Long) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_NETWORK_TYPE_ID));

                        // Drop steps left from an earlier run before queuing new ones.
                        mConfigureSteps.clear();

                        // Product family picks the builder. These families only take Wi-Fi, so any
                        // other network type queues nothing and no progress dialog appears.
                        switch (mDeviceID) {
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
                                if (mNetwork_type == BlufiConstants.NETWORK_TYPE_WIFI)
                                    ConfigureStepWifi(data);
                                break;
                            // These families take Wi-Fi or LTE; HasLTE is set for them whichever
                            // type was chosen.
                            case BlufiConstants.INW_AIR14_01:
                            case BlufiConstants.INW_AIR14_10:
                            case BlufiConstants.INW_AIR15_01:
                            case BlufiConstants.INW_AIR15_10:
                                if (mNetwork_type == BlufiConstants.NETWORK_TYPE_WIFI)
                                    ConfigureStepWifi(data);
                                else if (mNetwork_type == BlufiConstants.NETWORK_TYPE_LTE)
                                    ConfigureStepLTE(data);
                                HasLTE = true;
                        }
                    }
            default:
        }
    }

    /**
     * Builds the Wi-Fi step queue from the options result and starts it. It queues a step for each
     * settings extra it takes over, then a fixed tail of connect Wi-Fi, connect server, activation
     * and RSSI. With every step queued the order is server, IP, AP, credentials, identity, network
     * type, then the tail; each step waits for the previous reply.
     */
    private void ConfigureStepWifi(Intent data) {
        String ConfigureSettings;
        String ConfigureNetworkType;

        String DeviceCredentialsSettings;
        String DeviceIdentitySettings;

        // Server settings JSON. Besides being sent, the stored copy is parsed again on server and
        // activation errors to read UseCloud.
        ConfigureSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_SERVER_SETTINGS);
        if (ConfigureSettings != mServer_settings) {
            mServer_settings = ConfigureSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_SERVER_SETTINGS);
        }

        // IP settings go out before the access-point settings, and both before the connect step
        // that uses them.
        ConfigureSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_WIFI_IP_SETTINGS);
        if (ConfigureSettings != mWifi_IP_Settings) {
            mWifi_IP_Settings = ConfigureSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_IP_SETTINGS);
        }

        ConfigureSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_WIFI_AP_SETTINGS);
        if (ConfigureSettings != mWifi_AP_Settings) {
            mWifi_AP_Settings = ConfigureSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_WIFI_SETTINGS);
        }

        // Device credential settings are sent as a separate step from the password check done at
        // startup.
        DeviceCredentialsSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS);
        if (DeviceCredentialsSettings != mDevice_Credentials_Settings) {
            mDevice_Credentials_Settings = DeviceCredentialsSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS);
        }

        // Identity step only for firmware not marked as version 1 and at or above
        // ARIUS_FIRMWARE_VERSION_2_0_5_0.
        if (AiriusFirmwareIsVer1 == false && mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_5_0){
            DeviceIdentitySettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_IDENTITY);
            if (DeviceIdentitySettings != mDeviceIdentitySettings) {
                mDeviceIdentitySettings = DeviceIdentitySettings;
                mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_DEVICE_IDENTITY);
            }
        }

        // Firmware marked as version 1 gets no network-type step.
        if (AiriusFirmwareIsVer1 == false) {
            ConfigureNetworkType = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_NETWORK_TYPE);
            if (ConfigureNetworkType != mNetworkType) {
                mNetworkType = ConfigureNetworkType;
                mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_NETWORK_TYPE);
            }
        }

        // The tail is queued on every run, whatever settings changed; activation follows the
        // server connect, and RSSI comes last so its reply closes the progress.
        mConfigureSteps.add(ConfigureSteps.STEP_CONNECT_WIFI);
        mConfigureSteps.add(ConfigureSteps.STEP_CONNECT_SERVER);
        mConfigureSteps.add(ConfigureSteps.STEP_REQUEST_ACTIVATION);
        mConfigureSteps.add(ConfigureSteps.STEP_REQUEST_RSSI);
        // Show the dialog before posting its text, since changeText only updates a visible dialog.
        runOnUiThread(()-> {
            mDialog.show();
        });

        mProgressText = "Applying configuration...";
        runOnUiThread(changeText);

        // All flags false: the status list is emptied while the configuration runs.
        updateStatus(mDeviceStatus, false, false, false,  false, false, false);

        // Sends only the head step; the rest follow from the reply handler.
        execute_next_configure_step();
    }

    /**
     * LTE counterpart of ConfigureStepWifi. Queue order with every step present: server, network
     * type, LTE settings, credentials, identity, then connect LTE, connect server, activation and
     * RSSI.
     */
    private void ConfigureStepLTE(Intent data) {
        String ConfigureServerSettings;
        String ConfigureNetworkType;
        String LteSettings;

        String DeviceCredentialsSettings;
        String DeviceIdentitySettings;

        ConfigureServerSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_SERVER_SETTINGS);
        if (ConfigureServerSettings != mServer_settings) {
            mServer_settings = ConfigureServerSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_SERVER_SETTINGS);
        }

        // Unlike the Wi-Fi builder, the network type step is not gated on the version-1 flag here.
        ConfigureNetworkType = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_NETWORK_TYPE);
        if (ConfigureNetworkType != mNetworkType) {
            mNetworkType = ConfigureNetworkType;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_NETWORK_TYPE);
        }

        // LTE settings JSON, written before the connect step that uses it.
        LteSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_LTE_SETTINGS);
        if (LteSettings != mLteSettings) {
            mLteSettings = LteSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_LTE_SETTINGS);
        }

        DeviceCredentialsSettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS);
        if (DeviceCredentialsSettings != mDevice_Credentials_Settings) {
            mDevice_Credentials_Settings = DeviceCredentialsSettings;
            mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS);
        }


        // The identity step here checks ARIUS_FIRMWARE_VERSION_2_0_4_0 and not the version-1 flag.
        if (mDeviceAppVersionNumber >= BlufiConstants.ARIUS_FIRMWARE_VERSION_2_0_4_0){
            DeviceIdentitySettings = (String) data.getSerializableExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_IDENTITY);
            if (DeviceIdentitySettings != mDeviceIdentitySettings) {
                mDeviceIdentitySettings = DeviceIdentitySettings;
                mConfigureSteps.add(ConfigureSteps.STEP_CONFIGURE_DEVICE_IDENTITY);
            }
        }

        // Fixed tail for LTE; the connect step may be preceded by a log activation message when
        // logging is on.
        mConfigureSteps.add(ConfigureSteps.STEP_CONNECT_LTE);
        mConfigureSteps.add(ConfigureSteps.STEP_CONNECT_SERVER);
        mConfigureSteps.add(ConfigureSteps.STEP_REQUEST_ACTIVATION);
        mConfigureSteps.add(ConfigureSteps.STEP_REQUEST_RSSI);
        runOnUiThread(()-> {
            mDialog.show();
        });
        mProgressText = "Applying configuration...";
        runOnUiThread(changeText);

        updateStatus(mDeviceStatus, false, false, false,  false, false, false);

        execute_next_configure_step();
    }

    /**
     * Reached after a correct password or directly when the device has no password. Re-arming
     * mFirstKeepAliveMessage makes the first keep-alive reply request the device status, which
     * then shows the buttons.
     */
    private void device_credentials_is_ok() {
        runOnUiThread(()-> {
            setTitle("Status of " + mDeviceName);
        });
        mFirstKeepAliveMessage = true;
        SendKeepAlive();
    }

    /**
     * Inflated without a parent because the AlertDialog hosts the view; sets the fields the
     * password handlers in onCreate use.
     */
    private void initPopupViewControlsCred()  {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        mPopupInputDialogView = layoutInflaterAndroid.inflate(R.layout.popup_input_password_dialog, null);
        mPasswordEditText = mPopupInputDialogView.findViewById(R.id.device_password);
        mOKButtonCred = mPopupInputDialogView.findViewById(R.id.verify_device_credentials_ok);
        mCancelButtonCred = mPopupInputDialogView.findViewById(R.id.verify_device_credentials_cancel);
    }

    /**
     * Posted to the UI thread because it is reached from a Bluetooth callback.
     */
    private void show_password_dialog() {
        runOnUiThread(()-> {
            mPasswordDialog.show();
        });
    }

    /**
     * Same pattern as initPopupViewControlsCred, for the function-code prompt.
     */
    private void initPopupViewControlsFunc()  {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        mPopupInputDialogViewFunc = layoutInflaterAndroid.inflate(R.layout.popup_input_code_dialog, null);
        mFuncEditText = mPopupInputDialogViewFunc.findViewById(R.id.function_code);
        mOKButtonFunc = mPopupInputDialogViewFunc.findViewById(R.id.verify_function_code_ok);
        mCancelButtonFunc = mPopupInputDialogViewFunc.findViewById(R.id.verify_function_code_cancel);
    }

    /**
     * Posted to the UI thread like the password prompt.
     */
    private void show_func_dialog() {
        runOnUiThread(()-> {
            mFunctionDialog.show();
        });
    }

    /**
     * Rebuilds the status rows on the UI thread in a fixed order: RSSI, battery, connection, info,
     * history, each only when its flag is set. The info row also needs version text and the
     * history row needs history text. Only type and value are copied; info and history rows read
     * the activity fields when bound.
     */
    private void updateStatus(DeviceStatusSPM DeviceStatus, boolean addRssiStatus, boolean addBatteryStatus, boolean addconnectStatus, boolean addInfoStatus, boolean addReserved1, boolean addhistLog) {
        runOnUiThread(() -> {
            // Clear first, so each call replaces every row rather than appending to them.
            mStatusList.clear();
            if (addRssiStatus) {
                DeviceStatusItemSPM rssiStatusItem = new DeviceStatusItemSPM();
                rssiStatusItem.StatusValue = DeviceStatus.rssi;
                // The type is stored as an enum ordinal in a byte and the adapter turns it back
                // with values()[...], so StatusTypes order is part of this contract.
                rssiStatusItem.StatusType = (byte) DeviceStatusItemSPM.StatusTypes.STATUS_TYPE_RSSI.ordinal();
                mStatusList.add(rssiStatusItem);
            }
            if (addBatteryStatus) {
                DeviceStatusItemSPM batteryStatusItem = new DeviceStatusItemSPM();
                batteryStatusItem.StatusValue = DeviceStatus.batt;
                batteryStatusItem.StatusType = (byte) DeviceStatusItemSPM.StatusTypes.STATUS_TYPE_BATTERY.ordinal();
                mStatusList.add(batteryStatusItem);
            }
            if (addconnectStatus) {
                DeviceStatusItemSPM connectStatusItem = new DeviceStatusItemSPM();
                connectStatusItem.StatusType = (byte) DeviceStatusItemSPM.StatusTypes.STATUS_TYPE_CONNECTION.ordinal();
                // connection_stat is the code the adapter maps to wording; the reply handlers set
                // it before calling here.
                connectStatusItem.StatusValue = DeviceStatus.connection_stat;
                mStatusList.add(connectStatusItem);
            }
            if (addInfoStatus && mDeviceAppVersion != "") {
                DeviceStatusItemSPM infoStatusItem = new DeviceStatusItemSPM();
                infoStatusItem.StatusType = (byte) DeviceStatusItemSPM.StatusTypes.STATUS_TYPE_INFO.ordinal();
                // Placeholder value and text; the adapter shows mDeviceAppVersion and mDeviceMAC
                // instead.
                infoStatusItem.StatusValue = 0;
                infoStatusItem.StatusStringValue = "";
                mStatusList.add(infoStatusItem);
            }
            if (addhistLog && mHistLog != "") {
                DeviceStatusItemSPM histStatusItem = new DeviceStatusItemSPM();
                histStatusItem.StatusType = (byte) DeviceStatusItemSPM.StatusTypes.STATUS_TYPE_HIST.ordinal();
                // Placeholder as well; the adapter shows mHistLog directly.
                histStatusItem.StatusValue = 0;
                histStatusItem.StatusStringValue = "";
                mStatusList.add(histStatusItem);
            }
            // One full refresh after the rebuild.
            mStatusAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Writes a progress note to the log from the UI thread.
     */
    private void updateMessage(String msg, boolean isDevice) {
        runOnUiThread(() -> {
            mLog.d(msg);
        });
    }

    /**
     * Runs the head of mConfigureSteps. Each case removes its step before sending, so the reply
     * that calls back in here sees the next one, and an empty queue dismisses the progress dialog.
     * Deadlines: 5 s for settings writes, 10 s for RSSI, 65 s for network, server and activation
     * steps. Example: [CONNECT_SERVER, REQUEST_ACTIVATION] sends the connect message, the
     * MT_CONNECT_SERVER reply sends activation, and MT_ACTIVATE_RESPONSE finds the queue empty.
     */
    private void execute_next_configure_step() {
        if (mConfigureSteps.size()>0)
            switch (mConfigureSteps.get(0)) {
                // Settings steps send the stored JSON string as is; the device answers with the
                // matching MT_SET_... or settings reply, which advances the queue.
                case STEP_SERVER_SETTINGS:
                    mConfigureSteps.remove(0);
                    if (mServer_settings != "") {
                        mProgressText = "Writing server settings...";
                        runOnUiThread(changeText);
                        SendMessage(mServer_settings.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_NETWORK_TYPE:
                    mConfigureSteps.remove(0);
                    if (mNetworkType != "") {
                        mProgressText = "Writing network type...";
                        runOnUiThread(changeText);
                        SendMessage(mNetworkType.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_LTE_SETTINGS:
                    mConfigureSteps.remove(0);
                    if (mLteSettings != "") {
                        mProgressText = "Writing LTE settings...";
                        runOnUiThread(changeText);
                        SendMessage(mLteSettings.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_DEVICE_IDENTITY:
                    mConfigureSteps.remove(0);
                    if (mDeviceIdentitySettings != "")
                    {
                        mProgressText = "Writing device identity...";
                        runOnUiThread(changeText);
                        SendMessage(mDeviceIdentitySettings.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_IP_SETTINGS:
                    mConfigureSteps.remove(0);
                    if (mWifi_IP_Settings != "")
                    {
                        mProgressText = "Writing IP settings...";
                        runOnUiThread(changeText);
                        SendMessage(mWifi_IP_Settings.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_WIFI_SETTINGS:
                    mConfigureSteps.remove(0);
                    if (mWifi_AP_Settings != "")
                    {
                        mProgressText = "Writing Wi-Fi AP settings...";
                        runOnUiThread(changeText);
                        SendMessage(mWifi_AP_Settings.getBytes(), 5);
                    }
                    break;
                case STEP_CONFIGURE_DEVICE_CREDENTIALS_SETTINGS:
                    mConfigureSteps.remove(0);
                    if (mDevice_Credentials_Settings != "")
                    {
                        mProgressText = "Writing device credentials...";
                        runOnUiThread(changeText);
                        SendMessage(mDevice_Credentials_Settings.getBytes(), 5);
                    }
                    break;
                case STEP_CONNECT_LTE:
                    // Optional log activation goes out first with no deadline. No step waits for
                    // its reply, and the connect message right after it arms the 65 s deadline.
                    if (logIsActivated) {
                        BlufiCustomSPMDataActivateLog activate_log_msg = new BlufiCustomSPMDataActivateLog();
                        // Time reference in whole seconds since the epoch.
                        activate_log_msg.LogCurrentTime = System.currentTimeMillis()/1000;
                        String msg_string =  (new Gson()).toJson(activate_log_msg);
                        mProgressText = "Activating log...";
                        runOnUiThread(changeText);
                        SendMessage(msg_string.getBytes(), -1);
                    }
                    // The step is removed only after the optional log message, before the connect
                    // message.
                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataConnectLte connect_lte_msg = new BlufiCustomSPMDataConnectLte();
                    String msg_string =  (new Gson()).toJson(connect_lte_msg);
                    mProgressText =("Connecting to LTE network...");
                    runOnUiThread(changeText);
                    SendMessage(msg_string.getBytes(), 65);
                    break;
                case STEP_CONNECT_WIFI:
                    if (logIsActivated) {
                        BlufiCustomSPMDataActivateLog activate_log_msg = new BlufiCustomSPMDataActivateLog();
                        activate_log_msg.LogCurrentTime = System.currentTimeMillis()/1000;
                        String log_msg_string =  (new Gson()).toJson(activate_log_msg);
                        mProgressText = ("Activating log...");
                        runOnUiThread(changeText);
                        SendMessage(log_msg_string.getBytes(), -1);
                    }

                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataConnectWifi connect_wifi_msg = new BlufiCustomSPMDataConnectWifi();
                    String connect_wifi_string =  (new Gson()).toJson(connect_wifi_msg);
                    mProgressText = ("Connecting to Wi-Fi AP...");
                    runOnUiThread(changeText);
                    SendMessage(connect_wifi_string.getBytes(), 65);
                    break;
                // Last step of each queue; its RSSI reply calls back in with an empty queue and so
                // closes the progress dialog.
                case STEP_REQUEST_RSSI:
                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataRssiRequest rssirequest = new BlufiCustomSPMDataRssiRequest();
                    String rssirequestString = (new Gson()).toJson(rssirequest);
                    mProgressText = ("Requesting rssi...");
                    runOnUiThread(changeText);
                    SendMessage(rssirequestString.getBytes(), 10);
                    break;
                // The MT_CONNECT_SERVER reply advances; a failure arrives as a server error, which
                // clears the queue.
                case STEP_CONNECT_SERVER:
                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataConnectServer connect_server_msg = new BlufiCustomSPMDataConnectServer();
                    String connect_server_string =  (new Gson()).toJson(connect_server_msg);
                    mProgressText = ("Connecting to server...");
                    runOnUiThread(changeText);
                    SendMessage(connect_server_string.getBytes(), 65);
                    break;
                // Handled here although neither builder queues it; the ping result reply advances
                // the queue.
                case STEP_PING_SERVER:
                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataPingServerRequest ping_server_msg = new BlufiCustomSPMDataPingServerRequest();
                    String ping_server_string =  (new Gson()).toJson(ping_server_msg);
                    mProgressText = ("Pinging server...");
                    runOnUiThread(changeText);
                    SendMessage(ping_server_string.getBytes(), 65);
                    break;
                // The MT_ACTIVATE_RESPONSE reply sets the connection code and advances to RSSI.
                case STEP_REQUEST_ACTIVATION:
                    mConfigureSteps.remove(0);
                    BlufiCustomSPMDataActivateRequest activation_request_msg = new BlufiCustomSPMDataActivateRequest();
                    String activation_request_string =  (new Gson()).toJson(activation_request_msg);
                    mProgressText = ("Activating...");
                    runOnUiThread(changeText);
                    SendMessage(activation_request_string.getBytes(), 65);
                    break;
                default:
            }
        else if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    /**
     * Closes any previous client and GATT handle before building a new client, and registers both
     * callbacks before connect() so no early event is missed.
     */
    private void connectGatt() {
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }

        if (mGatt != null) {
            mGatt.close();
        }

        mBlufiClient = new BlufiClient(getApplicationContext(), mDevice);
        mBlufiClient.setGattCallback(new GattCallback());
        mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
        mBlufiClient.connect();
    }

    /**
     * Seconds left on the current reply deadline, counted down only for logging; -1 until the
     * first message.
     */
    private int mMessageTimeout = -1;
    /**
     * Common send path. Zeroing mKeepAliveCounter makes any outgoing message postpone the next
     * keep-alive. A positive timeout arms a deadline that replaces any running one; -1 arms none
     * and leaves a running deadline in place. Example: SendMessage(bytes, 65) finishes the
     * activity if no reply arrives within 65 s.
     */
    private void SendMessage(byte[] data, int timeout_seconds) {
        mMessageTimeout = timeout_seconds;
        mKeepAliveCounter = 0;
        if (timeout_seconds > 0)
           StartTimer(timeout_seconds);
        // The deadline is armed before the data goes out, so even a fast reply finds a timer to
        // cancel.
        if (mBlufiClient != null && data != null) {
            mBlufiClient.postCustomData(data);
        }
    }

    /**
     * Stops the keep-alive timer, if one was started, and asks the device to close the link; the
     * GATT disconnect callback then finishes the activity.
     */
    private void disconnectGatt() {
         if (mKeepAliveTimer != null) {
             mKeepAliveTimer.cancel();
             // purge drops the cancelled tasks from the timer's queue.
             mKeepAliveTimer.purge();
         }
         if (mBlufiClient != null) {
                 mBlufiClient.requestCloseConnection();
        }
    }

    /**
     * On-demand RSSI request from the button. The RSSI reply refreshes the rows and, with no
     * configure steps queued, dismisses any progress.
     */
    private void getRSSIvalue() {
        BlufiCustomSPMDataRssiRequest rssirequest = new BlufiCustomSPMDataRssiRequest();
        String rssirequestString = (new Gson()).toJson(rssirequest);
        SendMessage(rssirequestString.getBytes(),10);
    }

    /**
     * Asks the device to restore default settings; the cleared flag is set as soon as the message
     * is handed over.
     */
    private void Clear_settings() {
        BlufiCustomSPMDataSetDefaultSettings msg = new BlufiCustomSPMDataSetDefaultSettings();
        String msg_string =  (new Gson()).toJson(msg);
        SendMessage(msg_string.getBytes(),10);
        mSettings_cleared = true;
    }

    /**
     * Opens the options screen with the raw configuration, scan and status replies plus identity
     * data. The log status goes in as one of the two result codes so the screen can answer with
     * it.
     */
    private void configureOptions() {
        Intent intent = new Intent(ComActivity.this, ConfigureOptionsActivity.class);
        intent.putExtra(BlufiConstants.KEY_CONFIGURE_LOADED_CONF, mCurrentConfig);
        intent.putExtra(BlufiConstants.KEY_CONFIGURE_WIFI_SCAN_RESULT, mWifiScanResult);
        intent.putExtra(BlufiConstants.KEY_CONFIGURE_WIFI_STATUS, mWifiStatus);
        intent.putExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_SERIAL_NUMBER,mDeviceName);
        intent.putExtra(BlufiConstants.KEY_CONFIGURE_DEVICE_ID,mDeviceID);
        if (logIsActivated) {
            intent.putExtra(BlufiConstants.KEY_CONFIGURE_LOG_STATUS, BlufiConstants.CONFIGURE_RESULT_WITH_LOGGING_CODE);
        } else {
            intent.putExtra(BlufiConstants.KEY_CONFIGURE_LOG_STATUS, BlufiConstants.CONFIGURE_RESULT_WITHOUT_LOGGING_CODE);
        }
        // The options screen's answer returns through onActivityResult with REQUEST_CONFIGURE.
        startActivityForResult(intent, REQUEST_CONFIGURE);
    }


    /**
     * Status request without progress text; the MT_WIFI_STATUS_RESULT reply shows the buttons and
     * starts the keep-alive timer.
     */
    private void requestDeviceStatus() {
        BlufiCustomSPMDataWIFIStatusRequest wifistatusrequest = new BlufiCustomSPMDataWIFIStatusRequest();
        String wifistatusString = (new Gson()).toJson(wifistatusrequest);
        SendMessage(wifistatusString.getBytes(),10);
    }


    /**
     * mReceivedKeepaliveResponse stays false until the MT_KEEP_ALIVE reply; the 3 s deadline ends
     * the activity if that reply never comes.
     */
    private void SendKeepAlive() {
        BlufiCustomSPMDataKeepAlive keepalive_msg = new BlufiCustomSPMDataKeepAlive();
        String msg_string =  (new Gson()).toJson(keepalive_msg);
        mReceivedKeepaliveResponse = false;
        SendMessage(msg_string.getBytes(),3);
    }

    /**
     * Disables the ping button until the ping result or a ping or server error enables it again,
     * and shows only the info row while the ping runs.
     */
    private void requestPingServer() {
        mBlufiPingRequestBtn.setEnabled(false);
        runOnUiThread(()-> {
            mDialog.show();
        });

        mProgressText = "Pinging server...";
        runOnUiThread(changeText);
        if (mDeviceStatus !=null)
            updateStatus(mDeviceStatus, false, false, false,  true, false, false);
        BlufiCustomSPMDataPingServerRequest pingserverrequest = new BlufiCustomSPMDataPingServerRequest();
        String pingserverrequestString = (new Gson()).toJson(pingserverrequest);
        // 65 s allows for the device's own server round trip.
        SendMessage(pingserverrequestString.getBytes(),65);
    }

    /**
     * Puts the password into the JSON message as typed and allows 10 s for the reply.
     */
    private void VerifyDeviceCredentials(String password ) {
        // Show the Progress Dialog
        runOnUiThread(()-> {
            mDialog.show();
        });

        mProgressText = "Verifying credentials...";
        runOnUiThread(changeText);
        BlufiCustomSPMDataVerifyCred verify_credentials = new BlufiCustomSPMDataVerifyCred();
        verify_credentials.DevicePassword = password;
        String message = (new Gson()).toJson(verify_credentials);
        SendMessage(message.getBytes(),10);
    }

    /**
     * Sends an activation request with progress and the RSSI, battery and info rows; the
     * MT_ACTIVATE_RESPONSE reply is handled as for the activation step.
     */
    private void requestActivateDevice() {
        mBlufiPingRequestBtn.setEnabled(false);
        runOnUiThread(()-> {
            mDialog.show();
        });

        mProgressText = "Activating device...";
        runOnUiThread(changeText);
        if (mDeviceStatus != null)
            updateStatus(mDeviceStatus, true, true, false, true, false, false);
        BlufiCustomSPMDataActivateRequest activation_request_msg = new BlufiCustomSPMDataActivateRequest();
        String activation_request_string =  (new Gson()).toJson(activation_request_msg);
        SendMessage(activation_request_string.getBytes(),65);
    }

    /**
     * Asks the Blufi client for the firmware version; onDeviceVersionResponse only logs the
     * answer.
     */
    private void requestDeviceVersion() {
        mBlufiClient.requestDeviceVersion();
    }

    /**
     * Wi-Fi scan with the phone's country code and a 65 s deadline; the MT_WIFI_SCAN_RESULT_LIST
     * reply opens the options screen.
     */
    private void requestDeviceWifiScan() {
        // Show the Progress Dialog
        runOnUiThread(()-> {
            mDialog.show();
        });

        mProgressText = "Scanning Wi-Fi...";
        runOnUiThread(changeText);
        BlufiCustomSPMDataWIFIScanRequest wifiscanrequest = new BlufiCustomSPMDataWIFIScanRequest();
        wifiscanrequest.CountryCode = mLocale;
        String wifiscanrequestString = (new Gson()).toJson(wifiscanrequest);
        SendMessage(wifiscanrequestString.getBytes(),65);
    }


    /**
     * First request of the configure button. The reply is stored and, with mDoWifiScan set,
     * followed by a Wi-Fi scan.
     */
    private void requestDeviceConfiguration() {
        BlufiCustomSPMDataConfigurationRequest conf_request_msg = new BlufiCustomSPMDataConfigurationRequest();
        String msg_string = (new Gson()).toJson(conf_request_msg);
        mProgressText = "Receiving device configuration";
        runOnUiThread(changeText);
        SendMessage(msg_string.getBytes(), 30);
    }


    /**
     * Same status message as requestDeviceStatus, sent with progress text and a 30 s deadline.
     */
    private void requestWifiStatus() {
        BlufiCustomSPMDataWIFIStatusRequest wifistatusrequest = new BlufiCustomSPMDataWIFIStatusRequest();
        String wifistatusString = (new Gson()).toJson(wifistatusrequest);
        mProgressText = "Receiving Wi-Fi status...";
        runOnUiThread(changeText);
        SendMessage(wifistatusString.getBytes(),30);
    }

    /**
     * Shows a device error on the UI thread. With logging active for this run, its OK button
     * starts downloading the device log from offset 0 in 1024-byte reads; the chunks arrive as
     * MT_GET_LOG_RESPONSE.
     */
    private void ShowErrorDialog(String message)   {
        runOnUiThread(()-> {
            android.app.AlertDialog.Builder builder;
            // The themed builder is used from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogStyle);
            }
            else
                builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle("Error returned from device")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (logIsActivated) {
                                        // Zeroing size and offset restarts the chunk numbering
                                        // shown in the progress text.
                                        currentLogSize = 0;
                                        currentLogSizeOffset = 0;
                                        runOnUiThread(()-> {
                                            mDialog.show();
                                        });

                                        mProgressText = "Receiving log...";
                                        runOnUiThread(changeText);
                                        BlufiCustomSPMDataGetlog get_log = new BlufiCustomSPMDataGetlog();
                                        get_log.LogReadOffset = 0;
                                        get_log.LogReadSize = 1024;
                                        String get_log_string = (new Gson()).toJson(get_log);
                                        SendMessage(get_log_string.getBytes(), 10);

                                    }
                                }
                            }).setIcon(R.drawable.warning).show();
        });
    }

    /**
     * Logging state of the current configure run, set from the options result code.
     */
    private boolean logIsActivated = false;
    /**
     * Total log length taken from the first chunk reply; 0 means no chunk yet.
     */
    private int currentLogSize = 0;
    /**
     * Byte offset of the next log read, advanced by each chunk's LogSizeRead.
     */
    private int currentLogSizeOffset = 0;
    /**
     * Log text gathered so far; copied to the clipboard when the last chunk arrives.
     */
    private String currentLog = "";
    /**
     * Called from the GATT callback on STATE_CONNECTED; configure results are only used while this
     * flag holds.
     */
    private void onGattConnected() {
        mConnected = true;
    }

    /**
     * Entry into the session handshake after the GATT setup. Its body runs once per connection and
     * reads password_protected from the status object handed in at launch, so that object must be
     * present.
     */
    private void onGattServiceCharacteristicDiscovered() {
        if (!mIsCharacteristicDiscovered) {
            mIsCharacteristicDiscovered = true;

            // A protected device gets the password prompt; its OK button sends the credentials and
            // the reply continues the handshake.
            if (mDeviceStatus.password_protected) {
                show_password_dialog();
            } else {
                device_credentials_is_ok();
            }
        }
    }

    /**
     * Clears the flags so a later connection can run the handshake again, and disables the action
     * buttons on the UI thread.
     */
    private void onGattDisconnected() {
         mConnected = false;
         mIsCharacteristicDiscovered = false;
         runOnUiThread(()-> {
             mBlufiRssiBtn.setEnabled(false);
             mBlufiPingRequestBtn.setEnabled(false);
             mBlufiConfigureBtn.setEnabled(false);
         });
    }

    /**
     * Handles the three main buttons; long clicks are consumed without any action.
     */
    private class BlufiButtonListener implements View.OnClickListener, View.OnLongClickListener {
        private Toast mToast;

        @Override
        public void onClick(View v) {
            if (v == mBlufiRssiBtn)
                getRSSIvalue();
            else if (v == mBlufiConfigureBtn) {
                // Setting the scan flag makes the configuration reply go on to a Wi-Fi scan, which
                // then opens the options screen.
                mDoWifiScan = true;
                requestDeviceConfiguration();
            }
            else if (v == mBlufiPingRequestBtn) {
                requestPingServer();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    /**
     * Builds LTE test requests from the three dropdowns; each selection is looked up by its label
     * text in the matching map.
     */
    private class LteButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == mBlufiLteTestModeBtn) {
                BlufiCustomSPMDataSetLTE_TestMode test_mode_msg = new BlufiCustomSPMDataSetLTE_TestMode();
                // Fixed mode value for the test-mode message.
                test_mode_msg.Mode = 3;
                // Each dropdown is checked for empty text before its lookup; the error dialog and
                // return stop the send.
                if (mLteChannelSp.getText().toString().isEmpty()) {
                    ShowErrorDialog("No channel selected!");
                    return;
                }
                test_mode_msg.Channel = mLteChannelMap.get(mLteChannelSp.getText().toString()).intValue();
                if (mLtePowerSp.getText().toString().isEmpty()) {
                    ShowErrorDialog("No signal power selected!");
                    return;
                }
                test_mode_msg.PowerCTRL = mLtePowerMap.get(mLtePowerSp.getText().toString()).intValue();
                if (mLteTimeIntSp.getText().toString().isEmpty()) {
                    ShowErrorDialog("No run time selected!");
                    return;
                }
                // Run time label in minutes to milliseconds; for example "5" gives 300000.
                test_mode_msg.TimeInterval = mLteTimeIntMap.get(mLteTimeIntSp.getText().toString()).intValue();
                String msg_string = (new Gson()).toJson(test_mode_msg);
                // The MT_SET_LTE_TEST_MODE reply shows a short confirmation.
                SendMessage(msg_string.getBytes(), 10);
            }
            else if (v == mBlufiLteTestResultBtn) {
                // The MT_GET_LTE_TEST_RESULTS reply shows LteTestResult in a snackbar.
                BlufiCustomSPMDataGetLTE_TestResult test_result_msg = new BlufiCustomSPMDataGetLTE_TestResult();
                String msg_string = (new Gson()).toJson(test_result_msg);
                SendMessage(msg_string.getBytes(), 10);
            }
        }
    }


    /**
     * Confirms and starts an OTA transfer. YES resets the position and cancel flag and sends a
     * header with the total size and the part size; the binary flag makes the first MT_OTA_UPDATE
     * reply send the first frame. Every OTA message gets a 300 s deadline.
     */
    private void firmwareUpdateDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogStyle);
                                                            builder.setMessage("Update device firmware to\nversion 2.1.4.0?");
                                                            builder.setTitle("Firmware update");
                                                            builder.setCancelable(false);
                                                            builder.setPositiveButton("YES",
                                                                new DialogInterface.OnClickListener()
                                                                {
                                                                     public void onClick(DialogInterface dialog, int which)
                                                                     {
                                                                             mIsCanceled = false;
                                                                             // Trace with a 2500-byte image and a 1024-byte
                                                                             // buffer: header, frame 0..1023, header at 41.0%,
                                                                             // frame 1024..2047, header with part 452 at 81.9%,
                                                                             // frame 2048..2499, then the next reply finds
                                                                             // position 2500 and opens the restart dialog.
                                                                             mFirmwarePosition = 0;
                                                                             BlufiCustomSPMDataOTAUpdate ota_update = new BlufiCustomSPMDataOTAUpdate();
                                                                             ota_update.OtaTotSize = mFirmware.length;
                                                                             ota_update.OtaPartSize = BlufiConstants.FIRMWARE_UPDATE_BUFFER_SIZE;
                                                                             String ota_update_string = (new Gson()).toJson(ota_update);
                                                                             runOnUiThread(()-> {
                                                                                 mDialog.show();
                                                                             });
                                                                             mProgressText = "Updating firmware...0%";
                                                                             runOnUiThread(changeText);
                                                                             mblufi_send_binary = true;
                                                                             SendMessage(ota_update_string.getBytes(),300);
                                                                     }
                                                                });
                                                                // Cancel sends nothing and leaves the link as it
                                                                // was.
                                                                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                                                                {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                    }
                                                                });
                                                                android.app.AlertDialog alertDialog = builder.create();
                                                                alertDialog.show();
    }


    /**
     * Shown once the whole image has been sent. OK sends the restart message, closes the progress,
     * requests the link close and finishes with result 0.
     */
    private void restartDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogStyle);
        builder.setMessage("Firmware update completed successfully.\nThe device will restart!");
        builder.setTitle("Firmware update complete");
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BlufiCustomSPMDataRestart restart_msg = new BlufiCustomSPMDataRestart();
                        String msg_string =  (new Gson()).toJson(restart_msg);
                        SendMessage(msg_string.getBytes(),10);
                        runOnUiThread(()-> {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        });
                        // Stops the keep-alive timer so no failure check runs while the link
                        // closes.
                        disconnectGatt();
                        setResult(0);
                        finish();
                    }
                });
               android.app.AlertDialog alertDialog = builder.create();
               alertDialog.show();
    }

    /**
     * Opens the function-code prompt.
     */
    private void check_function_code() {
        show_func_dialog();
    }

    /**
     * Tap counter and last tap time, shared by every status holder, so taps on different rows'
     * icons count together.
     */
    private long clickCount = 0;
    private long timeSinceLastClick = 0;

    /**
     * Row view holder; the icon's click listener is the hidden entry to the function-code prompt.
     */
    private class StatusHolder extends RecyclerView.ViewHolder {
        DeviceStatusItemSPM DeviceStatusItem;
        TextView status_value_text;
        TextView status_text;
        ImageView status_icon;

        StatusHolder(View itemView) {
            super(itemView);
            status_value_text = itemView.findViewById(R.id.status_value_text);
            status_text =  itemView.findViewById(R.id.status_text);
            status_icon = itemView.findViewById(R.id.status_icon);
            status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTime = System.currentTimeMillis();
                    // Counting trace: the first tap (time still 0) makes 1, each tap within 1000
                    // ms adds one, and a slower tap resets to 0, so ten quick taps in a row reach
                    // 10.
                    if (timeSinceLastClick == 0 || (currentTime - timeSinceLastClick) < 1000)  { // 1000ms = 1sec
                        clickCount++;
                    }
                    else  { // user has paused, restart counter
                        clickCount = 0;
                    }
                    Log.d("test", String.format("clickCount: %d", clickCount));
                    // Stored after the comparison, so the gap is always measured from the previous
                    // tap.
                    timeSinceLastClick = currentTime;
                    // Prompt only at 10 or more taps and on firmware above
                    // ARIUS_FIRMWARE_VERSION_1_0_4_0; the counter is not reset, so each further
                    // quick tap calls it again.
                    if ((clickCount >= 10) && (mDeviceAppVersionNumber > BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_4_0)) {
                        check_function_code();
                    }
                }
            });
        }
    }

    /**
     * Renders mStatusList rows by status type.
     */
    private class StatusAdapter extends RecyclerView.Adapter<StatusHolder> {
        @Override
        public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.simple_list_item_status_spm, parent, false);
            return new StatusHolder(view);
        }

        @Override
        public void onBindViewHolder(StatusHolder holder, int position) {
            DeviceStatusItemSPM DeviceStatus = mStatusList.get(position);
            // The holder keeps the bound item for its own use.
            holder.DeviceStatusItem = DeviceStatus;

            // Font and icon visibility are reset on each bind, because holders are reused and a
            // history row changes both.
            Typeface regular_font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            holder.status_text.setTypeface(regular_font);
            holder.status_icon.setVisibility(View.VISIBLE);

            // Turns the stored ordinal back into the enum.
            DeviceStatusItemSPM.StatusTypes TypeOfStatus = DeviceStatusItemSPM.StatusTypes.values()[DeviceStatus.StatusType];

            switch (TypeOfStatus) {
                // RSSI sign selects the link: 0 means no reading, positive values are LTE,
                // negative values are Wi-Fi.
                case STATUS_TYPE_RSSI: {
                    if (DeviceStatus.StatusValue == 0) {
                        holder.status_icon.setBackgroundResource(R.drawable.no_connect_signal);
                        holder.status_text.setText("");
                        holder.status_value_text.setText("RSSI --");
                    }
                    if (DeviceStatus.StatusValue > 0) { // If higher then set, means LTE
                        // LTE bands: 25..32 excellent, 20..24 good, 15..19 limited, below 15 bad.
                        // Example: 22 shows ok_signal_lte and RSSI 22.
                        if ((DeviceStatus.StatusValue >= 25) && (DeviceStatus.StatusValue <= 32)) {
                            holder.status_icon.setBackgroundResource(R.drawable.full_signal_lte);
                            holder.status_text.setText("The LTE signal quality is excellent.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if ((DeviceStatus.StatusValue >= 20) && (DeviceStatus.StatusValue < 25)) {
                            holder.status_icon.setBackgroundResource(R.drawable.ok_signal_lte);
                            holder.status_text.setText("The LTE signal quality is good\nbut can be improved. Consider repositioning the device and/or removing any obstacles that might be blocking the signal path.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if ((DeviceStatus.StatusValue >= 15) && (DeviceStatus.StatusValue < 20)) {
                            holder.status_icon.setBackgroundResource(R.drawable.warning_signal_lte);
                            holder.status_text.setText("The LTE signal quality is limited.\nTry to reposition the device and/or remove any obstacles that might be blocking the signal path.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if (DeviceStatus.StatusValue < 15) {
                            holder.status_icon.setBackgroundResource(R.drawable.bad_signal_lte);
                            holder.status_text.setText("The LTE signal quality is bad.\nTry to reposition the device and/or remove any obstacles that might be blocking the signal path." +
                                    " The quality of the LTE signal will greatly affect battery life when the device needs to increase its transmitting power.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                    }
                    else { // Less then 0, means wifi
                        // Wi-Fi bands: -50..-1 excellent, -60..-51 good, -80..-61 limited, below
                        // -80 bad. Example: -72 shows warning_signal and RSSI -72.
                        if ((DeviceStatus.StatusValue >= -50) && (DeviceStatus.StatusValue < 0)) {
                            holder.status_icon.setBackgroundResource(R.drawable.full_signal);
                            holder.status_text.setText("The Wi-Fi signal quality is excellent.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if ((DeviceStatus.StatusValue >= -60) && (DeviceStatus.StatusValue < -50)) {
                            holder.status_icon.setBackgroundResource(R.drawable.ok_signal);
                            holder.status_text.setText("The Wi-Fi signal quality is good\nbut can be improved. Consider repositioning the device and/or removing any obstacles that might be blocking the signal path to the Wi-Fi access point.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if ((DeviceStatus.StatusValue >= -80) && (DeviceStatus.StatusValue < -60)) {
                            holder.status_icon.setBackgroundResource(R.drawable.warning_signal);
                            holder.status_text.setText("The Wi-Fi signal quality is limited.\nTry to reposition the device and/or remove any obstacles that might be blocking the signal path to the Wi-Fi access point.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                        else if (DeviceStatus.StatusValue < -80) {
                            holder.status_icon.setBackgroundResource(R.drawable.bad_signal);
                            holder.status_text.setText("The Wi-Fi signal quality is bad.\nTry to reposition the device and/or remove any obstacles that might be blocking the signal path to the Wi-Fi access point." +
                                    " The quality of the Wi-Fi signal will greatly affect battery life when the device needs to increase its transmitting power.");
                            holder.status_value_text.setText(String.format("RSSI %d", DeviceStatus.StatusValue));
                        }
                    }
                    break;
                }
                // Battery bands: 80 and up excellent, 60..79 good, 40..59 OK, 20..39 and 10..19
                // both Low with different icons, 0..9 critical. Example: 45 shows OK with
                // battery_60.
                case STATUS_TYPE_BATTERY: {
                    if (DeviceStatus.StatusValue >= 80) {
                        holder.status_value_text.setText("Excellent");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_full);
                        holder.status_text.setText("The battery level is excellent.");
                    }
                    else if ((DeviceStatus.StatusValue >= 60) && (DeviceStatus.StatusValue < 80)) {
                        holder.status_value_text.setText("Good");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_80);
                        holder.status_text.setText("The battery level is good.");
                    }
                    else if ((DeviceStatus.StatusValue >= 40) && (DeviceStatus.StatusValue < 60)) {
                        holder.status_value_text.setText("OK");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_60);
                        holder.status_text.setText("The battery level is ok.");
                    }
                    else if ((DeviceStatus.StatusValue >= 20) && (DeviceStatus.StatusValue < 40)) {
                        holder.status_value_text.setText("Low");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_40);
                        holder.status_text.setText("The battery level is getting low.");
                    }
                    else if ((DeviceStatus.StatusValue >= 10) && (DeviceStatus.StatusValue < 20)) {
                        holder.status_value_text.setText("Low");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_20);
                        holder.status_text.setText("The battery level is low, consider replacing the battery.");
                    }
                    else if ((DeviceStatus.StatusValue >= 0) && (DeviceStatus.StatusValue < 10)) {
                        holder.status_value_text.setText("Critical");
                        holder.status_icon.setBackgroundResource(R.drawable.battery_20);
                        holder.status_text.setText("Battery level is critical, replace the battery.");
                    }
                    break;
                }
                // Connection codes: 0 unconfigured, 1 IP failure, 2 server failure, 3 connected
                // but no answer, 4 server OK, 5 cloud failure, 6 cloud OK, 7 activated, 8 network
                // failure, 9 activation failed. Besides device replies, this class writes 2, 5, 7,
                // 8 and 9 itself.
                case STATUS_TYPE_CONNECTION: {
                    if (DeviceStatus.StatusValue == 0) {
                        holder.status_value_text.setText("Unconfigured");
                        holder.status_icon.setBackgroundResource(R.drawable.configure);
                        holder.status_text.setText("The device is not configured. Tap the configure button at the bottom of this screen to configure the device.");
                    }
                    else if (DeviceStatus.StatusValue == 1) {
                        holder.status_value_text.setText("IP configuration failed");
                        holder.status_icon.setBackgroundResource(R.drawable.computer_warning);
                        holder.status_text.setText("There are problems with the IP settings, make the necessary changes.");
                    }
                    else if (DeviceStatus.StatusValue == 2) {
                        holder.status_value_text.setText("Server connection failed");
                        holder.status_icon.setBackgroundResource(R.drawable.computer_fail);
                        holder.status_text.setText("Unable to connect to CES. Make sure CES is started and that the server settings are correct.");
                    }
                    else if (DeviceStatus.StatusValue == 3) {
                        holder.status_icon.setBackgroundResource(R.drawable.computer_warning);
                        holder.status_value_text.setText("Failed to test server connection.");
                        holder.status_text.setText("Connected successfully to server but no answer received.");
                    }
                    else if (DeviceStatus.StatusValue == 4) {
                        holder.status_icon.setBackgroundResource(R.drawable.computer_ok);
                        holder.status_value_text.setText("Server connection OK");
                        holder.status_text.setText("The connection to CES has been established.");
                    }
                    else if (DeviceStatus.StatusValue == 5) {
                        holder.status_value_text.setText("Server connection failed.");
                        holder.status_icon.setBackgroundResource(R.drawable.cloud_fail);
                        holder.status_text.setText("Unable to connect to SPM Cloud. Make sure that the server settings are correct.");
                    }
                    else if (DeviceStatus.StatusValue == 6) {
                        holder.status_value_text.setText("Server connection OK");
                        holder.status_icon.setBackgroundResource(R.drawable.cloud_ok);
                        holder.status_text.setText("The connection to SPM Cloud has been established.");
                    }
                    else if (DeviceStatus.StatusValue == 7) {
                        holder.status_value_text.setText("Activation successful");
                        holder.status_icon.setBackgroundResource(R.drawable.computer_ok);
                        holder.status_text.setText("The device has been successfully activated.");
                    }
                    else if (DeviceStatus.StatusValue == 8) {
                        // Network failure wording depends on the product family.
                        switch (mDeviceID)
                        {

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
                            case BlufiConstants.INW_AIR12_10: {
                                holder.status_value_text.setText("Wi-Fi connection failed");
                                holder.status_text.setText("Unable to connect to configured access point, \nmake the necessary changes.");
                                holder.status_icon.setBackgroundResource(R.drawable.no_connect_signal);
                                break;
                            }

                            case BlufiConstants.INW_AIR14_01:
                            case BlufiConstants.INW_AIR14_10:
                            case BlufiConstants.INW_AIR15_01:
                            case BlufiConstants.INW_AIR15_10: {
                                // For LTE-capable families, no configure result yet (-1) or an LTE
                                // choice gives the LTE message; a Wi-Fi choice gives the
                                // access-point message.
                                if ((mNetwork_type == -1) || (mNetwork_type == BlufiConstants.NETWORK_TYPE_LTE)) {
                                    holder.status_value_text.setText("LTE connection failed");
                                    holder.status_text.setText("Unable to connect to configured LTE network, \nmake the necessary changes.");
                                    holder.status_icon.setBackgroundResource(R.drawable.no_signal_lte);
                                }
                                else {
                                    if (mNetwork_type == BlufiConstants.NETWORK_TYPE_LTE) {
                                        holder.status_value_text.setText("LTE connection failed");
                                        holder.status_text.setText("Unable to connect to configured network, \nmake the necessary changes.");
                                        holder.status_icon.setBackgroundResource(R.drawable.no_connect_signal);
                                    }
                                    else if (mNetwork_type == BlufiConstants.NETWORK_TYPE_WIFI) {
                                        holder.status_value_text.setText("Wi-Fi connection failed");
                                        holder.status_text.setText("Unable to connect to configured access point, \nmake the necessary changes.");
                                        holder.status_icon.setBackgroundResource(R.drawable.no_connect_signal);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    else if (DeviceStatus.StatusValue == 9)
                    {
                        holder.status_value_text.setText("Activation failed");
                        holder.status_icon.setBackgroundResource(R.drawable.computer_warning);
                        holder.status_text.setText("The device has been successfully connected to CES, \nbut the activation has failed.");
                    }
                    break;
                }
                // History row: no icon, monospaced text; the text is filled only once version text
                // is known.
                case STATUS_TYPE_HIST: {
                    holder.status_value_text.setText("History log");
                    holder.status_icon.setVisibility(View.GONE);
                    if (mDeviceAppVersion != "")
                    {
                        Typeface mono_font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                        holder.status_text.setTypeface(mono_font);
                        holder.status_text.setText(mHistLog);
                    }
                    break;
                }
                // Version and MAC lines each end in a newline, so they stack in one text view.
                case STATUS_TYPE_INFO: {
                    holder.status_value_text.setText("Device info");
                    holder.status_icon.setBackgroundResource(R.drawable.airius_192x192_small);
                    if (mDeviceAppVersion != "")
                        holder.status_text.setText(mDeviceAppVersion+mDeviceMAC);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows the list that updateStatus rebuilt last.
            return mStatusList.size();
        }
    }

    /**
     * Blufi client callbacks. Only onGattPrepared and onReceiveCustomData drive the session; the
     * other handlers log results or re-enable buttons.
     */
    private class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            // Any missing piece disconnects; the GATT disconnect callback then finishes the
            // activity.
            if (service == null) {
                mLog.w("Discover service failed");
                gatt.disconnect();
                updateMessage("Discover service failed", false);
                return;
            }
            if (writeChar == null) {
                mLog.w("Get write characteristic failed");
                gatt.disconnect();
                updateMessage("Get write characteristic failed", false);
                return;
            }

            if (notifyChar == null) {
                mLog.w("Get notification characteristic failed");
                gatt.disconnect();
                updateMessage("Get notification characteristic failed", false);
                return;
            }

            // Kept so onDestroy and connectGatt can close it.
            mGatt = gatt;
            updateMessage("Discover service and characteristics success", false);

            // A stored setting of 1, or a product ID not above INW_AIR02_10_EX on a phone whose
            // Build.BRAND equals the literal in the check, skips the MTU request and goes straight
            // to the handshake. Example: setting 0 and an INW_AIR14_01 device request high
            // priority and the MTU, and onMtuChanged continues.
            int mtu = (Integer) ConfigApp.getInstance().settingsGet(SettingsConstants.PREF_SETTINGS_KEY_DEFAULT_MTU_USED, 0);
            mLog.w("Brand: "+Build.BRAND);
            if ((mtu == 1) || ( (mDeviceID <= BlufiConstants.INW_AIR02_10_EX) && (Build.BRAND.equals("samsung"))) ) {
                onGattServiceCharacteristicDiscovered();
            } else {
                // High connection priority is asked for before the MTU exchange.
                mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                updateMessage(String.format(Locale.ENGLISH, "Request mtu %d failed", BlufiConstants.DEFAULT_MTU_LENGTH), false);
                // requestMtu returns false when the request cannot start, so no onMtuChanged will
                // follow and the handshake is started here instead.
                if (!gatt.requestMtu(BlufiConstants.DEFAULT_MTU_LENGTH)) {
                    mLog.w("Request mtu failed");
                    updateMessage(String.format(Locale.ENGLISH, "Request mtu %d failed", BlufiConstants.DEFAULT_MTU_LENGTH), false);
                    onGattServiceCharacteristicDiscovered();
                }
            }
        }

        /**
         * Logs only; session messages do not wait on this result.
         */
        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            if (status == STATUS_SUCCESS) {
                updateMessage("Negotiate security complete", false);
            } else {
                updateMessage("Negotiate security failed， code=" + status, false);
            }
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            if (status == STATUS_SUCCESS) {
                updateMessage("Post configure params complete", false);
            } else {
                updateMessage("Post configure params failed, code=" + status, false);
            }
            // Enables configure only while the link is up.
            mBlufiConfigureBtn.setEnabled(mConnected);
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            if (status == STATUS_SUCCESS) {
                updateMessage(String.format("Receive device status response:\n%s", response.generateValidInfo()), true);
            } else {
                updateMessage("Device status response error, code=" + status, false);
            }
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            if (status == STATUS_SUCCESS) {
                StringBuilder msg = new StringBuilder();
                msg.append("Receive device scan result:\n");
                for (BlufiScanResult scanResult : results) {
                    msg.append(scanResult.toString()).append("\n");
                }
                updateMessage(msg.toString(), true);
            } else {
                updateMessage("Device scan result error, code=" + status, false);
            }
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
            if (status == STATUS_SUCCESS) {
                updateMessage(String.format("Receive device version: %s", response.getVersionString()), true);
            } else {
                updateMessage("Device version error, code=" + status, false);
            }
        }

        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            mKeepAliveCounter = 0;
            if (mMessageTimeoutTimer != null)
                mMessageTimeoutTimer.cancel();
            if (status == STATUS_SUCCESS) {
                String customStr = new String(data);
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonObject json_object = parser.parse(customStr).getAsJsonObject();
                JsonElement le = json_object.get("MsgType");
                // MsgType is an index into MessageType.values(), so the device's numbering must
                // match the enum order.
                if (!le.isJsonNull()) {
                    switch (BlufiCustomSPMDataBase.MessageType.values()[le.getAsInt()]) {
                        // Acknowledgements of settings writes and connect steps only advance the
                        // configure queue.
                        case MT_SET_WIFI_AP_SETTINGS: {
                            updateMessage("Set Wi-Fi AP settings OK.", false);
                            execute_next_configure_step();
                            break;
                        }
                        case MT_SET_WIFI_IP_SETTINGS: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_NETWORK_TYPE: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_LTE_SETTINGS: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_DEVICE_IDENTITY: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_CONNECT_WIFI: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_CONNECT_LTE: {
                            execute_next_configure_step();
                            break;
                        }
                        case MT_CONNECT_SERVER: {
                            execute_next_configure_step();
                            break;
                        }
                        // Ping reply: re-enables the ping button, takes ConnectionStatus as the
                        // new connection code, refreshes the rows and advances the queue.
                        case MT_PING_SERVER_RESULT: {
                            mBlufiPingRequestBtn.setEnabled(true);
                            runOnUiThread(()-> {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            });
                            JsonElement KeyRes = json_object.get("ConnectionStatus");
                            if (mDeviceStatus != null) {
                                mDeviceStatus.connection_stat = KeyRes.getAsByte();
                                updateStatus(mDeviceStatus, true, true, true,  true, false, false);
                            }
                            execute_next_configure_step();
                            break;
                        }
                        // RSSI reply: the byte keeps its sign, which the adapter uses to pick LTE
                        // or Wi-Fi bands; advancing here usually finds the queue empty and closes
                        // the progress.
                        case MT_WIFI_RSSI_RESULT:
                        {
                            mBlufiRssiBtn.setEnabled(true);
                            JsonElement KeyRes = json_object.get("RSSI");
                            if (mDeviceStatus !=null) {
                                mDeviceStatus.rssi = KeyRes.getAsByte();
                                updateStatus(mDeviceStatus, true, true, true,  true, false, false);
                            }
                            execute_next_configure_step();
                            break;
                        }
                        case MT_LTE_RSSI_RESULT: {
                            mBlufiRssiBtn.setEnabled(true);
                            JsonElement KeyRes = json_object.get("RSSI");
                            if (mDeviceStatus !=null) {
                                mDeviceStatus.rssi = KeyRes.getAsByte();
                                updateStatus(mDeviceStatus, true, true, true,  true, false, false);
                            }
                            execute_next_configure_step();
                            break;
                        }
                        case MT_SET_SERVER_SETTINGS: {
                            execute_next_configure_step();
                            break;
                        }
                        // Marks the keep-alive answered; the first answer of the session requests
                        // the device status.
                        case MT_KEEP_ALIVE: {
                            mReceivedKeepaliveResponse = true;
                            if (mFirstKeepAliveMessage) {
                                mFirstKeepAliveMessage = false;
                                requestDeviceStatus();
                            }
                            break;
                        }
                        // History reply is mapped by Gson and shown as the only row.
                        case MT_HIST_RESULT: {
                            BlufiCustomSPMDataHistResult res = gson.fromJson(customStr, BlufiCustomSPMDataHistResult.class);
                            mHistLog = res.ToString();
                            updateStatus(mDeviceStatus, false, false, false,  false, false, true);
                            break;
                        }
                        // Scan result kept as raw JSON for the options screen; both dialogs are
                        // closed before the screen opens.
                        case MT_WIFI_SCAN_RESULT_LIST:
                        {
                            try {
                                mWifiScanResult = customStr;
                                runOnUiThread(() -> {
                                    if (mDialog != null && mDialog.isShowing())
                                        mDialog.dismiss();
                                    if (mAbortDialog != null && mAbortDialog.isShowing())
                                        mAbortDialog.dismiss();
                                });
                                configureOptions();
                            }
                            catch (Exception e) {
                                // Malformed messages are ignored
                            }
                            break;
                        }
                        // Status reply: keeps the raw JSON for the options screen, reads version
                        // and MAC when present, shows the buttons, picks rows and buttons by
                        // connection code, and starts the keep-alive timer.
                        case MT_WIFI_STATUS_RESULT: {
                            try {
                                mWifiStatus = customStr;
                                JsonObject version_object = parser.parse(customStr).getAsJsonObject();
                                boolean has_version_info = false;
                                if (version_object.has("AppVersion"))
                                {
                                    int version_int = version_object.get("AppVersion").getAsInt();
                                    // AppVersion packs one byte per part, high to low. Example:
                                    // 0x02010400 gives 2.1.4.0.
                                    int major = (version_int & 0xFF000000) >> 24;
                                    int minor = (version_int & 0x00FF0000) >> 16;
                                    int patch = (version_int & 0x0000FF00) >> 8;
                                    int build = (version_int & 0x000000FF) >> 0;

                                    // Older firmware leaves the version text empty and the number
                                    // at 0.
                                    if (version_int >= BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_3_0) {
                                        mDeviceAppVersion = String.format("Software version: %d.%d.%d.%d\n", major, minor, patch, build);
                                        mDeviceAppVersionNumber = version_int;
                                        // MAC arrives as six signed JSON numbers; each passes
                                        // through BlufiConstants.toUnsignedByte before two-digit
                                        // hex formatting.
                                        JsonArray mac = version_object.getAsJsonArray("MAC");
                                        mDeviceMAC = String.format("MAC: %02x:%02x:%02x:%02x:%02x:%02x\n",
                                                BlufiConstants.toUnsignedByte(mac.get(0).getAsByte()),
                                                BlufiConstants.toUnsignedByte(mac.get(1).getAsByte()),
                                                BlufiConstants.toUnsignedByte(mac.get(2).getAsByte()),
                                                BlufiConstants.toUnsignedByte(mac.get(3).getAsByte()),
                                                BlufiConstants.toUnsignedByte(mac.get(4).getAsByte()),
                                                BlufiConstants.toUnsignedByte(mac.get(5).getAsByte()));
                                        has_version_info = true;
                                    }
                                }
                                mBlufiConfigureBtn.setVisibility(View.VISIBLE);
                                mBlufiRssiBtn.setVisibility(View.VISIBLE);
                                mBlufiPingRequestBtn.setVisibility(View.VISIBLE);

                                // Configure is enabled for every connection code.
                                mBlufiConfigureBtn.setEnabled(true);
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                if (mDeviceStatus != null) {
                                    // Row sets per code: 0 and 8 skip RSSI, 1 skips the info row,
                                    // 2..7 show all rows, other codes skip battery. RSSI is
                                    // enabled for every code except 0 and 8, ping for every code
                                    // except 0, 1 and 8.
                                    switch (mDeviceStatus.connection_stat) {
                                        case 0:
                                            if (has_version_info)
                                                updateStatus(mDeviceStatus, false, true, true,  true, true, false);
                                            else
                                                updateStatus(mDeviceStatus, false, true, true,  true, false, false);
                                            break;
                                        case 1:
                                            updateStatus(mDeviceStatus, true, true, true,  false, true, false);
                                            mBlufiRssiBtn.setEnabled(true);
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            updateStatus(mDeviceStatus, true, true, true,  true, true, false);
                                            mBlufiRssiBtn.setEnabled(true);
                                            mBlufiPingRequestBtn.setEnabled(true);
                                            break;
                                        case 8:
                                            updateStatus(mDeviceStatus, false, true, true,  true, true, false);
                                            break;
                                        default:
                                            if (has_version_info)
                                                updateStatus(mDeviceStatus, true, false, true,  true, true, false);
                                            else
                                                updateStatus(mDeviceStatus, true, false, true,  true, false, false);
                                            mBlufiRssiBtn.setEnabled(true);
                                            mBlufiPingRequestBtn.setEnabled(true);
                                            break;
                                    }
                                    // Started only when a status object is present and the
                                    // firmware is not marked as version 1.
                                    if (!AiriusFirmwareIsVer1)
                                        StartKeepAliveTimer();
                                }
                            }
                            catch (Exception e) {
                                // Malformed messages are ignored
                            }
                            break;
                        }
                        // Any error clears the configure queue, so the run stops at the failing
                        // step.
                        case MT_ERROR_RESULT: {
                            try {
                                mConfigureSteps.clear();
                                BlufiCustomSPMDataErrorResult error_result = gson.fromJson(customStr, BlufiCustomSPMDataErrorResult.class);
                                // This exact text is handled as a status reply from a device
                                // without a network link: version and MAC are read, the buttons
                                // shown, rows drawn without RSSI, and the break leaves the message
                                // switch before any error dialog.
                                if (error_result.error.equals("Not connected to a WIFI access point!")) {
                                    JsonObject version_object = parser.parse(customStr).getAsJsonObject();
                                    if (version_object.has("AppVersion"))
                                    {
                                        int version_int = version_object.get("AppVersion").getAsInt();
                                        int major = (version_int & 0xFF000000) >> 24;
                                        int minor = (version_int & 0x00FF0000) >> 16;
                                        int patch = (version_int & 0x0000FF00) >> 8;
                                        int build = (version_int & 0x000000FF) >> 0;

                                        if (version_int >= BlufiConstants.ARIUS_FIRMWARE_VERSION_1_0_3_0) {
                                            mDeviceAppVersion = String.format("Device software version: %d.%d.%d.%d\n", major, minor, patch, build);
                                            mDeviceAppVersionNumber = version_int;
                                            JsonArray mac = version_object.getAsJsonArray("MAC");
                                            mDeviceMAC = String.format("MAC: %02x:%02x:%02x:%02x:%02x:%02x\n",
                                                    BlufiConstants.toUnsignedByte(mac.get(0).getAsByte()),
                                                    BlufiConstants.toUnsignedByte(mac.get(1).getAsByte()),
                                                    BlufiConstants.toUnsignedByte(mac.get(2).getAsByte()),
                                                    BlufiConstants.toUnsignedByte(mac.get(3).getAsByte()),
                                                    BlufiConstants.toUnsignedByte(mac.get(4).getAsByte()),
                                                    BlufiConstants.toUnsignedByte(mac.get(5).getAsByte()));
                                        }
                                    }
                                    mBlufiConfigureBtn.setVisibility(View.VISIBLE);
                                    mBlufiRssiBtn.setVisibility(View.VISIBLE);
                                    mBlufiPingRequestBtn.setVisibility(View.VISIBLE);

                                    mBlufiConfigureBtn.setEnabled(true);
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                    updateStatus(mDeviceStatus, false, true, true,  true, false, false);
                                    break;
                                }
                                // Defaults: show a dialog and refresh the rows; a matched code
                                // below replaces the device's own text.
                                boolean update_status = true;
                                boolean outPutDialog = true;
                                String dialog_error = "";
                                switch (error_result.type) {
                                    // Access-point failure: each reason code gets its own text,
                                    // code 0 meaning a connect timeout; any other code keeps the
                                    // device's text.
                                    case BlufiConstants.BLUFI_ERROR_SET_AP: {
                                        mBlufiRssiBtn.setEnabled(false);
                                        switch (error_result.code) {
                                            case 0: {
                                                dialog_error = "Wi-Fi error: Timeout connecting to access point. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_UNSPECIFIED: {
                                                dialog_error = "Wi-Fi error: Unspecified. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_AUTH_EXPIRE: {
                                                dialog_error = "Wi-Fi error: Authentication expired. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_AUTH_LEAVE: {
                                                dialog_error = "Wi-Fi error: Authentication failed. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_ASSOC_EXPIRE: {
                                                dialog_error = "Wi-Fi error: Association expired. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_ASSOC_TOO_MANY: {
                                                dialog_error = "Wi-Fi error: Association too many. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_NOT_AUTHENTICATED: {
                                                dialog_error = "Wi-Fi error: Not authenticated. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_NOT_ASSOCIATED: {
                                                dialog_error = "Wi-Fi error: Not associated. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_ASSOC_LEAVE: {
                                                dialog_error = "Wi-Fi error: Association leave. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_ASSOC_NOT_AUTHED: {
                                                dialog_error = "Wi-Fi error: Association not authenticated. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_DISASSOC_PWRCAP_BAD: {
                                                dialog_error = "Wi-Fi error: Bad power capability, disassociation. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_DISASSOC_SUPCHAN_BAD: {
                                                dialog_error = "Wi-Fi error: Bad supported channels, disassociation. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_IE_INVALID: {
                                                dialog_error = "Wi-Fi error: Invalid IE. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_MIC_FAILURE: {
                                                dialog_error = "Wi-Fi error: MIC error. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_4WAY_HANDSHAKE_TIMEOUT: {
                                                dialog_error = "Wi-Fi error: Authentication failed.\nPlease make sure the password is correct. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_GROUP_KEY_UPDATE_TIMEOUT: {
                                                dialog_error = "Wi-Fi error: Group key handshake. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_IE_IN_4WAY_DIFFERS: {
                                                dialog_error = "Wi-Fi error: IE in 4-way differs. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_GROUP_CIPHER_INVALID: {
                                                dialog_error = "Wi-Fi error: Invalid group cipher. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_PAIRWISE_CIPHER_INVALID: {
                                                dialog_error = "Wi-Fi error: Invalid pairwise cipher. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_AKMP_INVALID: {
                                                dialog_error = "Wi-Fi error: Invalid AKMP. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_UNSUPP_RSN_IE_VERSION: {
                                                dialog_error = "Wi-Fi error: Unsupported RSN IE version. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_INVALID_RSN_IE_CAP: {
                                                dialog_error = "Wi-Fi error: Invalid RSN IE capability. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_802_1X_AUTH_FAILED: {
                                                dialog_error = "Wi-Fi error: 802.1x auth failed. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_CIPHER_SUITE_REJECTED: {
                                                dialog_error = "Wi-Fi error: Cipher suite rejected. ";
                                                break;
                                            }

                                            case BlufiConstants.WIFI_REASON_BEACON_TIMEOUT: {
                                                dialog_error = "Wi-Fi error: Beacon timeout. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_NO_AP_FOUND: {
                                                dialog_error = "Wi-Fi error: The specified access point could not be found.\nMake sure the configuration is correct. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_AUTH_FAIL: {
                                                dialog_error = "Wi-Fi error: Authentication failed. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_ASSOC_FAIL: {
                                                dialog_error = "Wi-Fi error: Association failed. ";
                                                break;
                                            }
                                            case BlufiConstants.WIFI_REASON_HANDSHAKE_TIMEOUT: {
                                                dialog_error = "Wi-Fi error: Handshake timeout. ";
                                                break;
                                            }
                                        }
                                        // Code 8 and RSSI 0 make the rows show a network failure
                                        // with RSSI --.
                                        if (mDeviceStatus != null) {
                                            mDeviceStatus.connection_stat = 8;
                                            mDeviceStatus.rssi = (byte) 0;
                                        }
                                        break;
                                    }
                                    // Server failure: negative codes are TLS and socket errors,
                                    // non-negative ones are the firmware's own server errors.
                                    case BlufiConstants.BLUFI_ERROR_SERVER: {
                                        if (error_result.code < 0)
                                            switch (error_result.code) {
                                                case BlufiConstants.MBEDTLS_ERR_SSL_HW_ACCEL_FAILED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nHardware acceleration function returned with error. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_ALLOC_FAILED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nMemory allocation failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_FINISHED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the Finished handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CHANGE_CIPHER_SPEC: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ChangeCipherSpec handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE_VERIFY: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the CertificateVerify handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE_CS: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ClientKeyExchange handshake message failed in DHM/ECDH Calculate Secret. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE_RP: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ClientKeyExchange handshake message failed in DHM/ECDH Read Public. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CLIENT_KEY_EXCHANGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ClientKeyExchange handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_SERVER_HELLO_DONE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ServerHelloDone handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_SERVER_KEY_EXCHANGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ServerKeyExchange handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE_REQUEST: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe requested feature is not available. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CERTIFICATE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the Certificate handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_SERVER_HELLO: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ServerHello handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_CLIENT_HELLO: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the ClientHello handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_PEER_CLOSE_NOTIFY: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe peer notified us that the connection is going to be closed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_PEER_VERIFY_FAILED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nVerification of our peer failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_FATAL_ALERT_MESSAGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nA fatal alert message was received from our peer. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_UNEXPECTED_MESSAGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nAn unexpected message was received from our peer. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CA_CHAIN_REQUIRED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nNo CA Chain is set but required to operate. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_PRIVATE_KEY_REQUIRED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe own private key or pre-shared key is not set but needed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CERTIFICATE_REQUIRED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe own certificate is not set but needed by the server. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CERTIFICATE_TOO_LARGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nOur own certificate(s) is/are too large to send in an SSL message. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_NO_CLIENT_CERTIFICATE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nNo client certification received from the client, but required by the authentication mode. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_NO_RNG: {
                                                    dialog_error = "Failed to connect to server using SSL.\nNo RNG was provided to the SSL module. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_NO_CIPHER_CHOSEN: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe server has no cipher suites in common with the client. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_UNKNOWN_CIPHER: {
                                                    dialog_error = "Failed to connect to server using SSL.\nAn unknown cipher was received. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CONN_EOF: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe connection indicated an EOF. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_INVALID_RECORD: {
                                                    dialog_error = "Failed to connect to server using SSL.\nAn invalid SSL record was received. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_INVALID_MAC: {
                                                    dialog_error = "Failed to connect to server using SSL.\nVerification of the message MAC failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_INPUT_DATA: {
                                                    dialog_error = "Failed to connect to server using SSL.\nBad input parameters to function. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_FEATURE_UNAVAILABLE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe requested feature is not available. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_HW_ACCEL_FALLTHROUGH: {
                                                    dialog_error = "Failed to connect to server using SSL.\nHardware acceleration function skipped/left alone data. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_COMPRESSION_FAILED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the compression/decompression failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_PROTOCOL_VERSION: {
                                                    dialog_error = "Failed to connect to server using SSL.\nHandshake protocol not within min/max boundaries. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BAD_HS_NEW_SESSION_TICKET: {
                                                    dialog_error = "Failed to connect to server using SSL.\nProcessing of the NewSessionTicket handshake message failed. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_SESSION_TICKET_EXPIRED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nSession ticket has expired. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_PK_TYPE_MISMATCH: {
                                                    dialog_error = "Failed to connect to server using SSL.\nPublic key type mismatch (eg, asked for RSA key exchange and presented EC key). ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_UNKNOWN_IDENTITY: {
                                                    dialog_error = "Failed to connect to server using SSL.\nUnknown identity received (eg, PSK identity). ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_INTERNAL_ERROR: {
                                                    dialog_error = "Failed to connect to server using SSL.\nInternal error (eg, unexpected failure in lower-level module). ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_COUNTER_WRAPPING: {
                                                    dialog_error = "Failed to connect to server using SSL.\nA counter would wrap (eg, too many messages exchanged). ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_WAITING_SERVER_HELLO_RENEGO: {
                                                    dialog_error = "Failed to connect to server using SSL.\nUnexpected message at ServerHello in renegotiation. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_HELLO_VERIFY_REQUIRED: {
                                                    dialog_error = "Failed to connect to server using SSL.\nDTLS client must retry for hello verification. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_BUFFER_TOO_SMALL: {
                                                    dialog_error = "Failed to connect to server using SSL.\nA buffer is too small to receive or write a message. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_NO_USABLE_CIPHERSUITE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nNone of the common cipher suites is usable (eg, no suitable certificate, see debug messages). ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_WANT_READ: {
                                                    dialog_error = "Failed to connect to server using SSL.\nNo data of requested type currently available on underlying transport. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_WANT_WRITE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nConnection requires a write call. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_TIMEOUT: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe operation timed out. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CLIENT_RECONNECT: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe client initiated a reconnect from the same port. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_UNEXPECTED_RECORD: {
                                                    dialog_error = "Failed to connect to server using SSL.\nRecord header looks valid but is not expected. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_NON_FATAL: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe alert message received indicates a non-fatal error. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_INVALID_VERIFY_HASH: {
                                                    dialog_error = "Failed to connect to server using SSL.\nCouldn't set the hash for verifying CertificateVerify. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_CONTINUE_PROCESSING: {
                                                    dialog_error = "Failed to connect to server using SSL.\nInternal-only message indicating that further message-processing should be done. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_ASYNC_IN_PROGRESS: {
                                                    dialog_error = "Failed to connect to server using SSL.\nThe asynchronous operation is not completed yet. ";
                                                    break;
                                                }
                                                case BlufiConstants.MBEDTLS_ERR_SSL_EARLY_MESSAGE: {
                                                    dialog_error = "Failed to connect to server using SSL.\nInternal-only message indicating that a message arrived early. ";
                                                    break;
                                                }
                                                // Three socket-level codes get their own text.
                                                case -20003: {
                                                    dialog_error = "Failed connecting to server.\nMake sure the server address and port number are correct. ";
                                                    break;
                                                }
                                                case -20002: {
                                                    dialog_error = "Failed to resolve server address.\nMake sure the server address is correct. ";
                                                    break;
                                                }
                                                case -20001: {
                                                    dialog_error = "Failed to resolve server address.\nMake sure the server address is correct. ";
                                                    break;
                                                }
                                                default: {
                                                    // Any other code strictly between -20003 and -1 gets
                                                    // the generic text; -1 and lower unmatched codes
                                                    // keep the device's text.
                                                    if (error_result.code < -1 && error_result.code > -20003)
                                                        dialog_error = "Failed to connect to server.\nMake sure the server address and port are correct. ";
                                                    break;
                                                }
                                            }
                                        else {
                                            switch (error_result.code) {
                                                case BlufiConstants.BLUFI_ERROR_SERVER_UNKNOWN_ERROR: {
                                                    dialog_error = "Unknown error.";
                                                    break;
                                                }
                                                case BlufiConstants.BLUFI_ERROR_SERVER_CONNECTION_TIMEOUT_SSL: {
                                                    dialog_error = "Timeout waiting for connection to server using SSL. ";
                                                    break;
                                                }

                                                case BlufiConstants.BLUFI_ERROR_SERVER_CONNECTION_TIMEOUT: {
                                                    dialog_error = "Timeout waiting for connection to server. ";
                                                    break;
                                                }
                                                case BlufiConstants.BLUFI_ERROR_SERVER_FAILED_TO_PING: {
                                                    dialog_error = "Failed to ping server. ";
                                                    break;
                                                }
                                                case BlufiConstants.BLUFI_ERROR_SERVER_PING_TIMEOUT: {
                                                    dialog_error = "Timeout pinging server. ";
                                                    break;
                                                }
                                            }
                                        }
                                        // The stored server settings decide which failure code
                                        // applies: UseCloud 1 gives 5, anything else 2.
                                        BlufiCustomSPMDataSetServerSettings server_settings;
                                        if (mServer_settings != "") {
                                            server_settings = gson.fromJson(mServer_settings, BlufiCustomSPMDataSetServerSettings.class);
                                            if ((server_settings != null) && (mDeviceStatus != null)) {
                                                if (server_settings.UseCloud == 1)
                                                    mDeviceStatus.connection_stat = 5;
                                                else
                                                    mDeviceStatus.connection_stat = 2;
                                            }
                                        }

                                        // Ping is re-enabled so the user can test the server again
                                        // after changing settings.
                                        mBlufiPingRequestBtn.setEnabled(true);
                                        break;
                                    }
                                    case BlufiConstants.BLUFI_ERROR_CREDENTIALS: {
                                        switch (error_result.code) {
                                            // Marks the firmware as version 1 and requests the
                                            // status without an error dialog.
                                            case -1108: {
                                                AiriusFirmwareIsVer1 = true;
                                                requestDeviceStatus();
                                                outPutDialog = false;
                                                break;
                                            }
                                            // Wrong password: the text is shown after a 2 s pause,
                                            // the rows stay as they are, and the password prompt
                                            // remains open.
                                            case -1107: {
                                                dialog_error = "The device password is incorrect. ";
                                                Thread.sleep(2000);
                                                update_status = false;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // Types 5 to 8 and ping errors show the device's text and
                                    // re-enable ping.
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case BlufiConstants.BLUFI_ERROR_PING_SERVER: {
                                        dialog_error =  error_result.error;
                                        mBlufiPingRequestBtn.setEnabled(true);
                                        break;
                                    }
                                    // These types show the device's text unchanged.
                                    case BlufiConstants.BLUFI_ERROR_STATUS:
                                    case BlufiConstants.BLUFI_ERROR_CONFIGURATION:
                                    case BlufiConstants.BLUFI_ERROR_RSSI: {
                                        dialog_error =  error_result.error;
                                        break;
                                    }
                                    // Activation failure: known codes get their own text, others
                                    // the device's.
                                    case BlufiConstants.BLUFI_ERROR_ACTIVATE: {
                                        BlufiCustomSPMDataSetServerSettings server_settings;
                                        switch (error_result.code) {
                                            case BlufiConstants.BLUFI_ERROR_ACTIVATE_UNKNOWN_ERROR: {
                                                dialog_error =  "Unknown error during activation. ";
                                                break;
                                            }
                                            case BlufiConstants.BLUFI_ERROR_ACTIVATE_SENDING_ACTIVATION_FAILED: {
                                                dialog_error =  "Failed to send activation request. ";
                                                break;
                                            }
                                            case BlufiConstants.BLUFI_ERROR_ACTIVATE_TIMEOUT_SENDING_ACTIVATION: {
                                                dialog_error =  "Timeout waiting to send activation request. ";
                                                break;
                                            }
                                            case BlufiConstants.BLUFI_ERROR_ACTIVATE_ACTIVATION_FAILED: {
                                                dialog_error =  "Activation failed.\nThe device software version is not\ncompatible with the Condmaster version. ";
                                                break;
                                            }
                                            default: {
                                                dialog_error =  error_result.error;
                                                break;
                                            }
                                        }
                                        // Code 9 is the fallback; parsed server settings replace
                                        // it with 5 or 2 by UseCloud.
                                        mDeviceStatus.connection_stat = 9;
                                        if (mServer_settings != "") {
                                            server_settings = gson.fromJson(mServer_settings, BlufiCustomSPMDataSetServerSettings.class);
                                            if ((server_settings != null) && (mDeviceStatus != null)) {
                                                if (server_settings.UseCloud == 1)
                                                    mDeviceStatus.connection_stat = 5;
                                                else
                                                    mDeviceStatus.connection_stat = 2;
                                            }
                                        }
                                        else
                                            mDeviceStatus.connection_stat = 2;
                                        mBlufiPingRequestBtn.setEnabled(true);

                                        break;
                                    }
                                }

                                // Message text: the mapped text, or the device's text when nothing
                                // matched, then the code. Example: an access-point error with
                                // WIFI_REASON_NO_AP_FOUND shows the not-found text followed by
                                // Error code: and the code.
                                String out_text = (dialog_error.isEmpty() ? (error_result.error + "\n" + "Error code: " + error_result.code) : (dialog_error + "\n" + "Error code: " + error_result.code));
                                    runOnUiThread(()-> {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                    });
                                mLog.d(out_text);
                                if (outPutDialog)
                                    ShowErrorDialog(out_text);
                                if (update_status && mDeviceStatus != null)
                                    updateStatus(mDeviceStatus, true, true, true,  true, false, false);
                                // A failed run stops device logging.
                                if (logIsActivated)
                                {
                                    BlufiCustomSPMDataDeactivateLog deactivate_log_msg = new BlufiCustomSPMDataDeactivateLog();
                                    String deactivate_log_string =  (new Gson()).toJson(deactivate_log_msg);
                                    SendMessage(deactivate_log_string.getBytes(), 10);
                                }
                            }
                            catch (Exception e) {
                                // Malformed messages are ignored
                            }
                            break;
                        }
                        // Stores the configuration for the options screen; with mDoWifiScan set it
                        // continues with a scan.
                        case MT_CONFIGURATION_RESULT: {
                            try
                            {
                                mCurrentConfig = customStr;
                                if (mDoWifiScan)
                                    requestDeviceWifiScan();
                            }
                            catch (Exception e) {
                                // Malformed messages are ignored
                            }
                            break;
                        }
                        // Activation reply: ResultCode 1 means success and sets code 7; any other
                        // result shows the device's ResultString and sets code 9. The queue then
                        // advances to its RSSI step.
                        case MT_ACTIVATE_RESPONSE: {
                            mBlufiRssiBtn.setEnabled(true);
                            mBlufiPingRequestBtn.setEnabled(true);
                            JsonElement KeyRes = json_object.get("ResultCode");
                            int res_code = KeyRes.getAsInt();
                            String res_string = json_object.get("ResultString").getAsString();
                            if (mDeviceStatus != null) {
                                if (res_code == 1) { // Succeeded
                                    mDeviceStatus.connection_stat = 7;
                                    // With logging on, logging is stopped and the log download
                                    // starts at offset 0; the 10 s read deadline replaces the stop
                                    // message's.
                                    if (logIsActivated)
                                    {
                                        BlufiCustomSPMDataDeactivateLog deactivate_log_msg = new BlufiCustomSPMDataDeactivateLog();
                                        String deactivate_log_string =  (new Gson()).toJson(deactivate_log_msg);
                                        SendMessage(deactivate_log_string.getBytes(), 10);
                                        currentLogSize = 0;
                                        currentLogSizeOffset = 0;
                                        // The text buffer is cleared here as well, so the new
                                        // download does not append to an older one.
                                        currentLog = "";

                                        runOnUiThread(()-> {
                                            mDialog.show();
                                        });

                                        mProgressText = "Receiving log...";
                                        runOnUiThread(changeText);
                                        BlufiCustomSPMDataGetlog get_log = new BlufiCustomSPMDataGetlog();
                                        get_log.LogReadOffset = 0;
                                        get_log.LogReadSize = 1024;
                                        String get_log_string = (new Gson()).toJson(get_log);
                                        SendMessage(get_log_string.getBytes(), 10);
                                    }
                                    else {
                                        runOnUiThread(()-> {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                        });
                                    }
                                }
                                else {
                                    if (logIsActivated)
                                    {
                                        BlufiCustomSPMDataDeactivateLog deactivate_log_msg = new BlufiCustomSPMDataDeactivateLog();
                                        String deactivate_log_string =  (new Gson()).toJson(deactivate_log_msg);
                                        SendMessage(deactivate_log_string.getBytes(), 10);
                                    }
                                    runOnUiThread(()-> {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                    });
                                    ShowErrorDialog("Failed activating device.\n" + res_string + "\nError code: " + KeyRes.getAsString());
                                    mDeviceStatus.connection_stat = 9;
                                }
                            }
                            else
                            {
                                runOnUiThread(()-> {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                });
                            }
                            execute_next_configure_step();
                            break;
                        }
                        // Password accepted: both dialogs close and the keep-alive handshake
                        // starts.
                        case MT_CHECK_DEVICE_CREDENTIALS: {
                            runOnUiThread(()-> {
                                if (mDialog != null && mDialog.isShowing())
                                    mDialog.dismiss();
                                if (mPasswordDialog !=null && mPasswordDialog.isShowing())
                                    mPasswordDialog.cancel();
                            });

                            device_credentials_is_ok();
                            break;
                        }
                        // Credential settings written; advance to the next configure step.
                        case MT_SET_DEVICE_CREDENTIALS: {
                            execute_next_configure_step();
                            break;
                        }

                        // The CLOSE action has an empty handler; tapping it only dismisses the
                        // snackbar.
                        case MT_SET_LTE_TEST_MODE: {
                            Snackbar.make(findViewById(android.R.id.content),
                                    "Settings saved to device.", Snackbar.LENGTH_LONG)
                                    .setAction("CLOSE", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    })
                                    .setActionTextColor(ContextCompat.getColor (getApplicationContext(), android.R.color.holo_blue_light))
                                    .show();
                            break;
                        }
                        case MT_GET_LTE_TEST_RESULTS: {
                            Snackbar.make(findViewById(android.R.id.content),
                                    "LTE test result: " + json_object.get("LteTestResult").getAsInt(), Snackbar.LENGTH_LONG)
                                    .setAction("CLOSE", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    })
                                    .setActionTextColor(ContextCompat.getColor (getApplicationContext(), android.R.color.holo_blue_light))
                                    .show();
                            break;
                        }
                        // Log chunk reply. Example with LogSize 2048: the first chunk sets the
                        // size, shows 1/2 and reads again at 1024; the second shows 2/2, reaches
                        // 2048 and finishes. A chunk with LogSizeRead 0 also finishes.
                        case MT_GET_LOG_RESPONSE: {
                            int log_size = json_object.get("LogSize").getAsInt();
                            int log_size_read = json_object.get("LogSizeRead").getAsInt();
                            String chunk = json_object.get("LogString").getAsString();
                            currentLog += chunk;
                            // Size is taken from the first chunk only.
                            if (currentLogSize == 0)
                                currentLogSize = log_size;
                                // Block numbers use integer division by the 1024-byte read size.
                                int totalblocks = currentLogSize/1024;
                                int currentblock = currentLogSizeOffset/1024;
                                if(currentLogSize != 0) {
                                    mProgressText = "Receiving log..." +(currentblock + 1) + "/" + totalblocks;
                                    runOnUiThread(changeText);
                                }
                            // Another read is sent only while bytes remain and the last read
                            // returned some.
                            if (((currentLogSizeOffset + log_size_read) != currentLogSize) && (log_size_read != 0))
                            {
                                currentLogSizeOffset += log_size_read;
                                BlufiCustomSPMDataGetlog get_log = new BlufiCustomSPMDataGetlog();
                                get_log.LogReadOffset = currentLogSizeOffset;
                                get_log.LogReadSize = 1024;
                                String get_log_string = (new Gson()).toJson(get_log);
                                SendMessage(get_log_string.getBytes(),10);
                            }
                            else {
                                // The whole log goes to the clipboard, and the buffer is emptied
                                // for the next download.
                                ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Log", currentLog);
                                clipboard.setPrimaryClip(clip);

                                runOnUiThread(()-> {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                });

                                Snackbar.make(findViewById(android.R.id.content),"The log file has been received\n and saved to the clipboard.", Snackbar.LENGTH_LONG)
                                        .setAction("CLOSE", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).setActionTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_light)).show();
                                currentLog = "";
                            }
                            break;
                        }
                        // OTA reply: alternates raw frames and part headers until the position
                        // reaches the image length.
                        case MT_OTA_UPDATE:
                        {
                            if (mFirmwarePosition >= mFirmware.length)
                            {
                                restartDialog();
                            }
                            else {
                                int frame_size = BlufiConstants.FIRMWARE_UPDATE_BUFFER_SIZE;
                                if (mblufi_send_binary == true) {
                                    // The last frame is shorter when fewer bytes than the buffer
                                    // size remain.
                                    if ((mFirmware.length - mFirmwarePosition) < frame_size)
                                        frame_size = (mFirmware.length - mFirmwarePosition);
                                    byte[] firmware_part = new byte[frame_size];
                                    System.arraycopy(mFirmware, mFirmwarePosition, firmware_part, 0, frame_size);
                                    mFirmwarePosition += frame_size;
                                    // The next reply is answered with a header again.
                                    mblufi_send_binary = false;
                                    SendMessage(firmware_part, 300);
                                } else {
                                    // After an abort no header is sent, and since the deadline was
                                    // cancelled on entry the transfer just stops.
                                    if (mIsCanceled)
                                        return;
                                    BlufiCustomSPMDataOTAUpdate ota_update = new BlufiCustomSPMDataOTAUpdate();
                                    ota_update.OtaTotSize = mFirmware.length;
                                    if ((mFirmware.length - mFirmwarePosition) < frame_size)
                                        ota_update.OtaPartSize = (mFirmware.length - mFirmwarePosition);
                                    else
                                        ota_update.OtaPartSize = frame_size;
                                    // Percent of bytes sent, with one decimal in default-locale
                                    // formatting; 1024 of 2500 shows 41.0%.
                                    float updateProgress  = (float)mFirmwarePosition/mFirmware.length*100;
                                    mProgressText = "Updating firmware..." + String.format("%.1f%%", updateProgress);
                                    runOnUiThread(changeText);
                                    String ota_update_string = (new Gson()).toJson(ota_update);
                                    mblufi_send_binary = true;
                                    SendMessage(ota_update_string.getBytes(), 300);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }
            }
            else {
                // Failed receive: only logged; the deadline was already cancelled on entry.
                updateMessage("Receive custom data error", false);
            }

        }

        /**
         * Blufi client error: re-enables the three buttons so the user can retry.
         */
        @Override
        public void onError(BlufiClient client, int errCode) {
            mBlufiRssiBtn.setEnabled(true);
            mBlufiPingRequestBtn.setEnabled(true);
            mBlufiConfigureBtn.setEnabled(true);
            updateMessage(String.format(Locale.ENGLISH, "Receive error code %d", errCode), false);
        }
    }

    /**
     * Platform GATT callbacks; every disconnect and every failed connection state ends the
     * activity as failed.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            mLog.d("SPM BLE state changed!");
            mLog.d(String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d", devAddr, status, newState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    // Connected: sets mConnected; the Blufi setup then reports through
                    // onGattPrepared.
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        updateMessage(String.format("Connected %s", devAddr), false);
                        break;

                    // Disconnected: the handle is closed, flags cleared, progress closed and the
                    // activity finishes with COM_FAILED_CODE.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        gatt.close();
                        onGattDisconnected();
                        updateMessage(String.format("Disconnected %s", devAddr), false);
                        runOnUiThread(()-> {
                        if (mDialog != null && mDialog.isShowing())
                                mDialog.dismiss();
                        });
                        setResult(BlufiConstants.COM_FAILED_CODE);
                        finish();
                        break;
                }
            } else {
                // A non-success status is handled like a disconnect.
                gatt.close();
                onGattDisconnected();
                setResult(BlufiConstants.COM_FAILED_CODE);
                finish();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mLog.d(String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateMessage(String.format(Locale.ENGLISH, "Set mtu complete, mtu=%d ", mtu), false);
            } else {
                mBlufiClient.setPostPackageLengthLimit(20);
                updateMessage(String.format(Locale.ENGLISH, "Set mtu failed, mtu=%d, status=%d", mtu, status), false);
                setResult(BlufiConstants.COM_FAILED_CODE);
                finish();
            }
            onGattServiceCharacteristicDiscovered();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mLog.d(String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                updateMessage(String.format(Locale.ENGLISH, "Discover services error status %d", status), false);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mLog.d(String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)
                    && descriptor.getCharacteristic().getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                String action;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    action = " complete";
                } else {
                    action = " failed";
                }
                updateMessage(String.format(Locale.ENGLISH, "Set notification enable %s", action), false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                updateMessage(String.format(Locale.ENGLISH, "WriteChar error status %d", status), false);
            }
        }
    }
}
