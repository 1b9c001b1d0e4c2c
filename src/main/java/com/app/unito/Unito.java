/*
 * Holds the app-wide state that screens and services share through the static instance: the bound
 * BLE service and GATT handle, timer and sterilization arrays, preference files, the database and
 * the current page name. Incoming device replies arrive as bytes either from the Socket.IO "foo"
 * event or from MQTT messageArrived, and sendBroadcastForResponse turns each into a local
 * broadcast whose action is picked from the current page name. Outgoing bytes go through
 * sendMessageToCloud, which publishes over MQTT when a client is connected and otherwise emits a
 * hex string on the socket. onCreate sets the instance before anything that calls getInstance(),
 * then may start a timer that retries the socket connection every 8 seconds. Screens must call
 * setActivityContext before any broadcast, toast or MQTT connect, since all of those use that
 * context.
 */
package com.app.unito;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.common.ApsTimerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.db.AppDatabase;
import com.app.unito.model.ConsumableNewModel;
import com.app.unito.model.DirPushNotificationModel;
import com.app.unito.mqtt.Connection;
import com.app.unito.mqtt.Publish;
import com.app.unito.mqtt.Subscription;
import com.app.unito.receiver.BluetoothConnectionReceiver;
import com.app.unito.receiver.ConnectivityChangeReceiver;
import com.app.unito.service.BluetoothLEService;
import com.app.unito.utils.CustomActivityLifecycleCallbacks;
import com.app.unito.utils.LocaleHelperApplicationDelegate;
import com.app.unito.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MqttCallback so that connect() can register this object to receive lost-connection
 * and incoming-message events from the Paho client.
 */
public class Unito extends Application implements LifecycleObserver, MqttCallback {

    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate; getInstance() returns null for any caller that runs before the
     * application has been created.
     */
    private static Unito mInstance;
    /**
     * Null until initSocket builds it; it is set back to null on a connect error or in
     * disConnectToSocket, so the next connectToSocket builds a fresh socket with the current token
     * and port.
     */
    private Socket mSocket;
    private java.net.Socket otaSocket;
    private BluetoothGatt bluetoothGatt;
    private BluetoothLEService bluetoothLEService;
    /**
     * The expected message bytes set by callers; sendBroadcastForResponse passes them with every
     * payload to BLEConstant.checkMessage to decide whether a reply is routed by page.
     */
    private byte lowMsg, highMsg;
    /**
     * pagename is the key of the screen currently expecting replies; the chain of comparisons in
     * both broadcast methods reads it to choose the intent action.
     */
    private String pagename = "", msgCategory = "";

    // METADATA_ANDROID_ID
    private String androidId;
    private String dailyClockSet = "";
    private String dailyClockSetMsgCategory = "";

    /**
     * Registered in onCreate; the home, splash and new-launch queries below are answered by this
     * object rather than by fields of this class.
     */
    private final CustomActivityLifecycleCallbacks activityLifecycleCallbacks = new CustomActivityLifecycleCallbacks();

    // Timer
    private int[] timer1 = new int[9];
    private int[] timer2 = new int[9];

    /**
     * Two time values and seven day flags; unlike the timer setters, these setters store whatever
     * they are given, including null.
     */
    private int[] sterializationTime = new int[2];
    private int[] sterializationDays = new int[7];

    private boolean timer1Status = false;
    private boolean timer2Status = false;

    private String hubMacAddress;
    private String dirModeConnectedDeviceName, dirModeConnectedDeviceAddress;
    /**
     * Created in onCreate only under the version/destination condition; callTimerTick schedules on
     * it and needs it to be non-null.
     */
    private Timer timer;
    /**
     * Returned by reference from getMapDeviceObject, so callers add and remove GATT objects in
     * this same map.
     */
    private HashMap<String, BluetoothGatt> mapDeviceObject = new HashMap<>();
    /**
     * Read by the timer tick on its background thread; socket auto-connect is attempted only while
     * this is true.
     */
    public boolean isAppInForeground = false;
    /**
     * The main preference file is opened in onCreate; the cache file is opened on first use by
     * getSharedPreferences_cache.
     */
    private SharedPreferences sharedPreferences, sharedPreferences_cache;

    //DataBase object
    private AppDatabase database;

    /**
     * When true, isSocketConnected reports a connection without checking the socket;
     * connectionLost clears it.
     */
    public boolean isMQTT = false;
    /**
     * Created in connect(); null until then, which notConnected and isMQTTConnect treat as
     * disconnected.
     */
    private MqttClient mClient;

    /**
     * Used as the Context for local broadcasts, MQTT client creation and toasts, so it must be set
     * before any of those run.
     */
    private Context activityContext = null;

    public Context getActivityContext() {
        return activityContext;
    }
    public void setActivityContext(Context chatFragmentContext) {
        activityContext = chatFragmentContext;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    /**
     * Gives callers the live map, not a copy.
     */
    public HashMap<String, BluetoothGatt> getMapDeviceObject() {
        return mapDeviceObject;
    }

    public Socket getSocketObject() {
        return mSocket;
    }

    // Timer
    public int[] getSterializationTime() {
        return sterializationTime;
    }

    public void setSterializationTime(int[] sterializationTime) {
        this.sterializationTime = sterializationTime;
    }

    public int[] getSterializationDays() {
        return sterializationDays;
    }

    public void setSterializationDays(int[] sterializationDays) {
        this.sterializationDays = sterializationDays;
    }

    public String getHubMacAddress() {
        return hubMacAddress;
    }

    public void setHubMacAddress(String hubMacAddress) {
        this.hubMacAddress = hubMacAddress;
    }

    // Timer
    public int[] getTimer1() {
        return timer1;
    }

    /**
     * A null argument keeps the previous array; a non-null one is stored by reference, so later
     * changes by the caller show here.
     */
    public void setTimer1(int[] timer1) {
        if (timer1!=null)
        this.timer1 = timer1;
    }

    public int[] getTimer2() {
        return timer2;
    }

    public void setTimer2(int[] timer2) {
        if (timer2 != null)
            this.timer2 = timer2;
    }

    public boolean isTimer1Status() {
        return timer1Status;
    }

    /**
     * Logged at error level so every status change is visible in logcat regardless of the log
     * filter.
     */
    public void setTimer1Status(boolean timer1Status) {
        Log.e("setTimer1Status", String.valueOf(timer1Status));
        this.timer1Status = timer1Status;
    }

    public boolean isTimer2Status() {
        return timer2Status;
    }

    public void setTimer2Status(boolean timer2Status) {
        Log.e("setTimer2Status", String.valueOf(timer2Status));
        this.timer2Status = timer2Status;
    }

    public String getPagename() {
        return pagename;
    }

    public void setPagename(String pagename) {
        this.pagename = pagename;
    }

    public byte getHighMsg() {
        return highMsg;
    }

    public void setHighMsg(byte highMsg) {
        this.highMsg = highMsg;
    }

    public byte getLowMsg() {
        return lowMsg;
    }

    public void setLowMsg(byte lowMsg) {
        this.lowMsg = lowMsg;
    }

    public String getMsgCategory() {
        return msgCategory;
    }

    public void setMsgCategory(String msgCategory) {
        this.msgCategory = msgCategory;
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean isHomeActivityOpen() {
        return activityLifecycleCallbacks.isHomeActivityOpen();
    }

    public void setHomeActivityOpen(boolean isHomeActivityOpen) {
        activityLifecycleCallbacks.setHomeActivityOpen(isHomeActivityOpen);
    }

    public boolean isSplashActivityOpen() {
        return activityLifecycleCallbacks.isSplashActivityOpen();
    }

    public boolean isNewLaunch() {
        return activityLifecycleCallbacks.isNewLaunch();
    }

    /**
     * Wraps the base context through the locale delegate before the framework attaches it, so
     * resources resolved by the application use the chosen locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(localeAppDelegate.attachBaseContext(base));
    }

    /**
     * Field initializers run during construction, which happens before attachBaseContext is
     * called, so the delegate is ready when that method uses it.
     */
    private final LocaleHelperApplicationDelegate localeAppDelegate = new LocaleHelperApplicationDelegate();

    /**
     * Steps run in a fixed order: the instance is set first, preferences and the database next,
     * then BLE settings, timer defaults, the optional reconnect timer, the JSON tables and finally
     * the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Unito.class.getSimpleName(), "Unito onCreate() called...");

        // Has to come before setDefaultValueForTimer1 and setDefaultValueForTimer2, because both
        // reach the timer setters through getInstance().
        mInstance = this;

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();

        // Loads the time-zone data used by the ThreeTen backport; it must run before any of its
        // date and time classes are used.
        AndroidThreeTen.init(this);

        // Get ANDROID_ID
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Registered before any activity is created, so the callbacks see the first activity of
        // the launch.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        sharedPreferences = this.getSharedPreferences("UNITOcom.app.unito", Context.MODE_PRIVATE);
        // Clears the stored direct-mode connected flag on every process start, because no device
        // connection survives a restart of the process.
        setDirModeDeviceConnected(false);
        database = AppDatabase.getDatabase(getApplicationContext());

        if (sharedPreferences.contains("BASE_URL")) {
            TextUtils.isEmpty(sharedPreferences.getString("BASE_URL", "https://dashboard.vendor.example/"));
        }

        // Forced to false on every launch, whatever value was stored before.
        sharedPreferences.edit().putBoolean("IS_TEST_SERVER_ON", false).apply();

        BLEConstant.setConnectionTypeBasedOnBLEName();
        // The connection type is then read from preferences, so a stored value overrides anything
        // set just before; CONNECTION_TYPE_INFINITY and 20 apply only when no value has been
        // saved.
        BLEConstant.connectionType = sharedPreferences.getInt("BLE_CONNECTION_TYPE", BLEConstant.CONNECTION_TYPE_INFINITY);
        BLEConstant.connectionVerType = sharedPreferences.getInt("BLE_CONNECTION_VER_TYPE", 20);

        setDefaultValueForTimer1();
        setDefaultValueForTimer2();

        // The reconnect timer is created only when the version type is not 40 or the destination
        // is the hub; the tick checks the same condition again before each connect attempt.
        if (BLEConstant.connectionVerType != 40 || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            timer = new Timer();
            callTimerTick();
        }

        // Replaces the empty default models declared further down with tables parsed by Gson from
        // bundled asset files.
        dirPushNotificationJSONTable = new Gson().fromJson(Utils.loadJSONFromAsset(this, "DirPushNotificationTable.json"), DirPushNotificationModel.class);

        consumableNewModelJSONTable = new Gson().fromJson(Utils.loadJSONFromAsset(this, "ConsumableTable.json"), ConsumableNewModel.class);

        // From Android N, receivers declared in the manifest no longer get CONNECTIVITY_ACTION, so
        // it is registered here at runtime on the application context for the life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();
            registerReceiver(receiver, filter);
        }
        // Registered on all API levels so that turning the Bluetooth adapter on or off reaches
        // BluetoothConnectionReceiver.
        registerReceiver(new BluetoothConnectionReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    /**
     * Binds first so that onServiceConnected can fill bluetoothLEService, which happens
     * asynchronously, then starts the service so it keeps running after unbinding; on Android O
     * and later a foreground start is needed, and the service must then call startForeground
     * promptly.
     */
    public void startBLEService() {

        this.bindService(new Intent(this, BluetoothLEService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(new Intent(this, BluetoothLEService.class));
        } else {
            this.startService(new Intent(this, BluetoothLEService.class));
        }

    }

    /**
     * Unbinding and stopping each have their own try, so a failure in one, such as unbinding a
     * service that is not bound, does not prevent the other.
     */
    public void stopBLEService() {
        if (this.serviceConnection != null) {
            try {
                this.unbindService(this.serviceConnection);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                this.stopService(new Intent(this, BluetoothLEService.class));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    /**
     * Loads the protocol default for timer 1 into the shared timer1 array through the instance
     * setter.
     */
    private void setDefaultValueForTimer1() {
        int[] timer1 = ApsTimerService.TimerDefaultProtocol(Const.TIMER1);
        Unito.getInstance().setTimer1(timer1);
    }

    private void setDefaultValueForTimer2() {
        int[] timer2 = ApsTimerService.TimerDefaultProtocol(Const.TIMER2);
        Unito.getInstance().setTimer2(timer2);
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Opens the separate cache preference file on the first call only and returns the same object
     * on every later call.
     */
    public SharedPreferences getSharedPreferences_cache() {
        if (sharedPreferences_cache == null) {
            sharedPreferences_cache = this.getSharedPreferences(
                    "UNITO_CACHEcom.app.unito", Context.MODE_PRIVATE);
        }
        return sharedPreferences_cache;
    }

    public static Unito getInstance() {
        return mInstance;
    }

    public BluetoothLEService getBluetoothLEService() {
        return bluetoothLEService;
    }

    /**
     * Builds the Socket.IO client once and attaches its listeners; it does nothing when no
     * WebSocket token is stored or when a socket object already exists.
     */
    private void initSocket() {

        if (getInstance().getSharedPreferences().getString("WEBSOCKET_TOKEN", "").isEmpty()) {
            return;
        }
        if (mSocket == null) {
            try {
                IO.Options options = new IO.Options();
                // The query string is "token=" followed by the JSON object from make_json, which
                // holds the stored token.
                String wst = "token=" + make_json();
                options.query = wst;
                options.reconnectionDelay = 4000; // reconnection time 4 sec.
                options.timeout = 30000;

                // PORTTYPE 0, the default, selects port 50000; any other stored value selects
                // 50001.
                int portnumber = getInstance().getSharedPreferences().getInt("PORTTYPE", 0);

                int port;
                if (portnumber == 0) {
                    port = 50000;
                } else {
                    port = 50001;
                }

                String baseUrl = Const.BASE_URL2;
                // Removes one trailing slash so the port joins cleanly, for example "x/" becomes
                // "x" and the URL becomes "x:50000"; an empty base URL makes charAt throw, which
                // the catch absorbs, leaving mSocket null.
                if (baseUrl.charAt(baseUrl.length() - 1) == '/') {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                mSocket = IO.socket(baseUrl + ":" + port, options);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Construction failed, so there is no socket to attach listeners to.
            if (mSocket == null) {
                return;
            }

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // Records the cloud link as up in preferences and tells the screens through a
                    // local broadcast.
                    getInstance().getSharedPreferences().edit().putBoolean("IS_CLOUD_CONNECT", true).apply();
                    sendBroadcastForCloudConnection(true);
                }
            }).on("foo", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    for (Object obj : objects) {
                        // The first event argument is a hex string; it is converted to bytes and,
                        // when non-empty, sent down the same routing path that MQTT messages use.
                        byte[] value = Utils.hexStringToByteArray(objects[0].toString());
                        // Pass Value as Response
                        if (value != null && value.length > 0) {
                            sendBroadcastForResponse(value);
                        }
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Mirrors the connect handler: the stored flag is cleared and screens are told
                    // that the cloud link is down.
                    getInstance().getSharedPreferences().edit().putBoolean("IS_CLOUD_CONNECT", false).apply();
                    sendBroadcastForCloudConnection(false);
                    boolean isAutoConnect = sharedPreferences.getBoolean("AUTOCONNECTENABLE", false);
                    //auto connect
                    if (isAutoConnect) {
                        int ForWhom = sharedPreferences.getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT);
                        if (ForWhom == BLEConstant.APP_CLOUD) {

                            if(!TextUtils.isEmpty(sharedPreferences.getString("WEBSOCKET_TOKEN",""))) {
                            }
                        }
                    }
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Closes the socket and drops it, so the next timer tick's connectToSocket
                    // builds a new one instead of reusing a failed socket; args[0] is read without
                    // a length check.
                    Log.e(Unito.class.getSimpleName(), "EVENT_CONNECT_ERROR : " + args[0].toString());
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = null;
                }
            });
        }
    }

    /**
     * Runs the task on the Timer's own background thread, first after 1000 ms and then every 8000
     * ms; each call adds another scheduled task to the same timer.
     */
    private void callTimerTick() {
        Log.d(Unito.class.getSimpleName(), "called callTimerTick");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // A connect attempt needs all of these: the app in foreground, auto-connect
                // enabled, the cloud as stored destination, a non-empty token and no live
                // connection.
                if (isAppInForeground && sharedPreferences.getBoolean("AUTOCONNECTENABLE", false)) {
                    int ForWhom = sharedPreferences.getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT);
                    if (ForWhom == BLEConstant.APP_CLOUD) {
                        if(!TextUtils.isEmpty(sharedPreferences.getString("WEBSOCKET_TOKEN",""))) {
                            // isSocketConnected returns true while isMQTT is set, so an MQTT
                            // session stops the socket from being retried.
                            if (!isSocketConnected()) {
                                Log.d(Unito.class.getSimpleName(), "started socket connection");
                                if (BLEConstant.connectionVerType != 40 || BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                                    connectToSocket();
                                }
                            }else{
                                Log.d(Unito.class.getSimpleName(), "end of callTimerTick");
                            }
                        }
                    }
                }

            }
        }, 1000, 8000);
    }

    /*
     * Connection with the BLE service
     * */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Only the BLE service's own binder type is accepted; any other binder leaves
            // bluetoothLEService unchanged.
            if (service instanceof BluetoothLEService.BackgroundBluetoothLEBinder) {
                Log.d(Unito.class.getSimpleName(), "onServiceConnected() called...");
                bluetoothLEService = ((BluetoothLEService.BackgroundBluetoothLEBinder) service).service();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(Unito.class.getSimpleName(), "onServiceDisconnected() called...");
            // Called when the service process stops unexpectedly; from then on
            // getBluetoothLEService returns null until the service is bound again.
            bluetoothLEService = null;
        }
    };

    /**
     * Sends the cloud link state under the key_cloud extra; getActivityContext() must be non-null,
     * since LocalBroadcastManager is obtained through it.
     */
    public void sendBroadcastForCloudConnection(boolean isconnect) {

        Intent intent = new Intent();
        intent.setAction("CLOUD_COONECTIONcom.app.unito");
        intent.putExtra(getString(R.string.key_cloud), isconnect);
        LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(intent);
    }


    // Broadcast response for Message received
    public void sendBroadcastForResponse_40(byte[] val) {
        // Unlike sendBroadcastForResponse, this variant skips the checkMessage test and the length
        // check and knows only five actions; when none matches, the intent is still sent, with no
        // action set.
        Intent intent = new Intent();

        /*
         *  Note : Update public void sendBroadcastForResponse(byte[] val) method
         *  if u want to add the new Action.
         * */

        if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION)) {

            intent.setAction("DIR_MODE_OTA_PROCESS_FOR_VERSIONcom.app.unito");

        } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS)) {

            intent.setAction("DIR_MODE_OTA_PROCESScom.app.unito");

        } else if ((val[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && val[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2) || getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOME)) {

            intent.setAction("DIR_NOTIFICATIONcom.app.unito");

        } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS)) {

            intent.setAction("DIR_MODE_FLASH_PROCESScom.app.unito");

        } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DEVICE_CONNECTION) || getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SPLASH)) {

            intent.setAction("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
        }

        intent.putExtra(getString(R.string.key_value), val);
        LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(intent);
    }

    // Broadcast response for Message received
    public void sendBroadcastForResponse(byte[] val) {

        // checkMessage compares the payload with the expected high and low bytes; the result
        // decides between page routing and the notification-only path below.
        boolean checkMask = BLEConstant.checkMessage(val, getInstance().getHighMsg(), getInstance().getLowMsg());

        // Payloads of zero or one byte are dropped without any broadcast.
        if (val.length > 1) {
            if (checkMask) {

                Intent intent = new Intent();

                /*
                 *  Note : Update public void sendBroadcastForResponse_40(byte[] val) method
                 *  if u want to add the new Action.
                 * */

                if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION)) {

                    intent.setAction("DIR_MODE_OTA_PROCESS_FOR_VERSIONcom.app.unito");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_OTA_PROCESS)) {

                    intent.setAction("DIR_MODE_OTA_PROCESScom.app.unito");

                } else if ((val[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && val[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2) || getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOME)) {

                    intent.setAction("DIR_NOTIFICATIONcom.app.unito");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIR_MODE_FLASH_PROCESS)) {

                    intent.setAction("DIR_MODE_FLASH_PROCESScom.app.unito");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DEVICE_CONNECTION) || getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SPLASH)) {

                    intent.setAction("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_WATERSYTEM_STATUS)) {

                    intent.setAction("WATER_SYSTEM_STATUScom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOTWATER)) {

                    intent.setAction("HOT_WATER");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_COLDWATER)) {

                    intent.setAction("COLD_WATER");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SODAWATER)) {

                    intent.setAction("SODA_WATER");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SETTING)) {

                    intent.setAction("SETTING");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CO2_TANK_REPLACEMENT)) {

                    intent.setAction("CO2_TANK_REPLACEMENT");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER)) {

                    intent.setAction("TIMER");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER_INTERVAL)) {

                    intent.setAction("TIMER");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_TIMER_DAYS)) {

                    intent.setAction("TIMER");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_STERIALIZATION)) {

                    intent.setAction("STERIALIZATION");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONSUMABLE)) {

                    intent.setAction("CONSUMABLE");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_COMMUNICATION)) {

                    intent.setAction("COMMUNICATIONcom.app.unito");

                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_DIAGNOSTIC)) {

                    intent.setAction("DIAGNOSTIC");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONNECTION_SETUP_WS_INDICATION)) {

                    intent.setAction("CONNECTION_SETUP_WS_INDICATIONcom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_CONNECTION_SETUP)) {

                    intent.setAction("CONNECTION_SETUPcom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_MODE_OTA)) {

                    intent.setAction("HUB_MODE_OTAcom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_STATUS)) {

                    intent.setAction("HUB_STATUScom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_VERSION)) {

                    intent.setAction("VERSIONcom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUBMACADDRESS)) {

                    intent.setAction("HUBMACADDRESScom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUBIPADDRESS)) {

                    intent.setAction("HUBIPADDRESScom.app.unito");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FAUCET)) {

                    intent.setAction("FAUCET_SETTINGS");
                }
                else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FLAVOR_PARAMETERS)) {

                    intent.setAction("FLAVOR_PARAMETERS");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_SODA_PARAMETERS)) {

                    intent.setAction("SODA_PARAMETERS");
                } else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_FLAVORED_WATER)) {

                    intent.setAction("FLAVOR_WATER_PARAMETERS");
                }else if (getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HUB_ERROR)) {

                    intent.setAction("HUBERRORcom.app.unito");
                }

                // The raw payload always goes under the key_value extra, whichever action was
                // chosen.
                intent.putExtra(getString(R.string.key_value), val);
                LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(intent);

            } else if ((val.length > 3 && val[3] == BLEConstant.MSGID_DIR_NOTIFICATION_1 && val[4] == BLEConstant.MSGID_DIR_NOTIFICATION_2) || getInstance().getPagename().equalsIgnoreCase(BLEConstant.PAGE_HOME)) {
                Intent intent = new Intent();
                intent.setAction("DIR_NOTIFICATIONcom.app.unito");
                intent.putExtra(getString(R.string.key_value), val);
                LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * connect() on the socket starts an asynchronous attempt, so isSocketConnected stays false
     * until the EVENT_CONNECT handler runs.
     */
    public void connectToSocket() {
        initSocket();
        if (mSocket != null) {
            mSocket.connect();
        }
    }

    /**
     * Reports the cloud link as a whole: an MQTT session counts as connected even when no socket
     * exists.
     */
    public boolean isSocketConnected() {
        if (isMQTT) {
            return true;
        }

        if (mSocket != null) {
            return mSocket.connected();
        } else {
            return false;
        }
    }

    /**
     * The field is cleared even when the socket was never connected, so the next initSocket builds
     * a new socket with fresh listeners.
     */
    public void disConnectToSocket() {
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
        }
        mSocket = null;
    }

    /**
     * Tears down in the order socket, MQTT client, then GATT; each GATT step has its own try so
     * that a failure there still lets the service disconnect run.
     */
    @SuppressLint("MissingPermission")
    public void disConnectToAnyDevice() {
        disConnectToSocket();
        disconnect();

        if (bluetoothLEService != null) {

            try {
                if (bluetoothGatt != null) {
                    // The saved BLE name and UUID are cleared only when a GATT handle exists;
                    // disconnect and close also need the permission check, which is always true
                    // below Android 12, while the handle is cleared either way.
                    PREF.saveBLEName("");
                    PREF.saveBLEUUID("");
                    if (getInstance().hashBLEScanPermission()) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                    }
                }
                setBluetoothGatt(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                bluetoothLEService.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stored in preferences rather than in a field, so the flag is shared with any code that reads
     * that preference file.
     */
    public void setDirModeDeviceConnected(boolean isDeviceConnected) {
        sharedPreferences.edit().putBoolean("DIR_MODE_SMAPS_CONNECTED", isDeviceConnected).apply();
    }

    /**
     * Empty models that stay in place until onCreate replaces them with the parsed asset tables.
     */
    public DirPushNotificationModel dirPushNotificationJSONTable = new DirPushNotificationModel();

    public ConsumableNewModel consumableNewModelJSONTable = new ConsumableNewModel();

    /**
     * Topic used by sendMessageToCloud for every MQTT publish; it starts empty and callers set it.
     */
    public String publisher = "";

    public String subscriber = "";

    /**
     * MQTT quality of service 2 means exactly-once delivery; the one-argument sendMessageToCloud
     * uses this default.
     */
    public int qos = 2;

    public boolean isUpdateStart_40 = false;

    /**
     * MQTT takes priority; the blocking publish on MqttClient is handed to the executor so the
     * caller's thread is not held, and without MQTT the bytes go out as a hex string on the
     * socket's "foo" event; with neither link up, the message is dropped without notice.
     */
    public void sendMessageToCloud(final byte[] msg) {

        if (getInstance().isMQTTConnect()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    publish(new Publish(publisher, msg, qos, false));
                }
            });

        } else {
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("foo", Utils.convertByteValueIntoHexString(msg));
            }
        }
    }

    /**
     * Same routing as the other overload, but the qos parameter, which shadows the field, is
     * passed to the publish.
     */
    public void sendMessageToCloud(final byte[] msg, int qos) {
        if (getInstance().isMQTTConnect()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    publish(new Publish(publisher, msg, qos, false));
                }
            });

        } else {
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("foo", Utils.convertByteValueIntoHexString(msg));
            }
        }
    }

    int numThreads = 5;
    /**
     * Five worker threads can run publishes at the same time, so messages sent in quick succession
     * are not guaranteed to leave in the order they were submitted.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    /**
     * Returns an object with one WebSocketToken entry holding the stored token, or an empty string
     * when none is stored.
     */
    public JSONObject make_json() {
        JSONObject json = new JSONObject();
        try {
            json.put("WebSocketToken", getInstance().getSharedPreferences().getString("WEBSOCKET_TOKEN", ""));
        } catch (JSONException e) {
        }
        return json;
    }

    public String getDailyClockSet() {
        return dailyClockSet;
    }

    public void setDailyClockSet(String dailyClockSet) {
        this.dailyClockSet = dailyClockSet;
    }

    public String getDailyClockSetMsgCategory() {
        return dailyClockSetMsgCategory;
    }

    public void setDailyClockSetMsgCategory(String dailyClockSetMsgCategory) {
        this.dailyClockSetMsgCategory = dailyClockSetMsgCategory;
    }

    /**
     * The BLUETOOTH_SCAN runtime permission exists only from Android 12 (S); on earlier versions
     * the method returns true without checking anything.
     */
    public Boolean hashBLEScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The same rule for BLUETOOTH_CONNECT: it is checked from Android 12 on and treated as granted
     * below that.
     */
    public Boolean hashBLEConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The list is stored as a JSON string; getSodaParameterList returns an empty string when
     * nothing has been saved.
     */
    public void setSodaParameterList(String gSON){
        sharedPreferences.edit().putString("SODA_PARAMETER_LIST",gSON).apply();
    }

    public String getSodaParameterList() {
        return sharedPreferences.getString("SODA_PARAMETER_LIST", "");
    }

    // Last device connected in direct mode: the address auto-connect uses.
    public String getDeviceMacID() {
        return sharedPreferences.getString("CONNECTED_DEVICE_ADDRESS", "");
    }

    public String getDirModeConnectedDeviceName() {
        return dirModeConnectedDeviceName;
    }

    public void setDirModeConnectedDeviceName(String dirModeConnectedDeviceName) {
        this.dirModeConnectedDeviceName = dirModeConnectedDeviceName;
    }

    public String getDirModeConnectedDeviceAddress() {
        return dirModeConnectedDeviceAddress;
    }

    public void setDirModeConnectedDeviceAddress(String dirModeConnectedDeviceAddress) {
        this.dirModeConnectedDeviceAddress = dirModeConnectedDeviceAddress;
    }

    /**
     * Returns the plain TCP socket held in otaSocket, not the Socket.IO client, which
     * getSocketObject returns.
     */
    public java.net.Socket getSocket() {
        return otaSocket;
    }

    public boolean isFlavourSupport(){
        return sharedPreferences.getBoolean("IS_FLAVOURED_SUPPORT",false);
    }

    //MQTT Connection
    public void connect(Connection connection) throws Exception {
        // The connect call is synchronous and the callback is registered after it succeeds; an
        // MqttException is only logged, while other exceptions reach the caller, and isMQTT is not
        // changed here.
        mClient = connection.getMqttClient(getActivityContext());
        try {
            mClient.connect(connection.getMqttConnectOptions());
            mClient.setCallback(this);
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    public void disconnect() {
        // Does nothing when there is no client or it is already disconnected.
        if (notConnected(false)) {
            return;
        }
        try {
            mClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when not connected; a failure raises a toast, which needs the activity
     * context.
     */
    public void subscribe(Subscription subscription) {
        if (notConnected(true)) {
            return;
        }
        try {
            mClient.subscribe(subscription.getTopic(), subscription.getQos());
        } catch (MqttException e) {
            e.printStackTrace();
            Toast.makeText(getActivityContext(), "Failed to subscribe", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from executor threads by sendMessageToCloud; when no client is connected, the message
     * is skipped without notice.
     */
    public void publish(Publish publish) {
        if (notConnected(true)) {
            return;
        }
        try {
            mClient.publish(publish.getTopic(), publish.getPayload(), publish.getQos(),
                    publish.isRetained());
        } catch (MqttException e) {
            e.printStackTrace();
            Toast.makeText(getActivityContext(), "Failed to publish", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when no client exists or it reports that it is disconnected; if the check
     * itself throws, it returns false.
     */
    public boolean notConnected(boolean indicate) {
        try {
            if (mClient == null || !mClient.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false while no OTA socket object exists.
     */
    public boolean isOtaSocketConnect() {
        if (otaSocket != null) {
            return otaSocket.isConnected();
        }
        return false;
    }

    /**
     * True only for an existing client that reports a live connection; any exception from the
     * check counts as disconnected.
     */
    public boolean isMQTTConnect() {
        try {
            return mClient != null && mClient.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Mirrors the socket disconnect handler and clears isMQTT, so isSocketConnected no longer
        // short-circuits and the timer tick may then try the socket.
        getInstance().getSharedPreferences().edit().putBoolean("IS_CLOUD_CONNECT", false).apply();
        sendBroadcastForCloudConnection(false);
        isMQTT = false;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Runs on the Paho callback thread; the payload follows the same mask and page routing as
        // socket replies.
        Log.e("messageArrived---->", Utils.bytesToHex(message.getPayload()));
        // pass value as response
        sendBroadcastForResponse(message.getPayload());

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
