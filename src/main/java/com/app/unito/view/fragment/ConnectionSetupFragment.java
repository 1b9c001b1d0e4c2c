/*
 * Drives the connection-setup screen, where the user picks direct Bluetooth, hub or cloud mode,
 * reconnects to the last device for that mode and sees status icons for the water system, hub and
 * cloud. Handler runnables poll local state every 2 s and hub communication status every 6 s, and
 * other runnables end progress dialogs when a reply does not arrive in time. Each outgoing request
 * records its message id bytes, page name and GET/SET category on the application singleton before
 * it is written. Replies come back as local broadcasts, and one receiver dispatches them by action
 * and by the id bytes at index 3 and 4. Pairing, provisioning and cloud verification chain those
 * replies into server calls and an MQTT connection, sharing the progress dialog, knob prompt and
 * connection flags held in fields.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.GetBaseURLModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.NewGetBaseURLModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.mqtt.Connection;
import com.app.unito.mqtt.Subscription;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseFragment;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionSetupFragment extends BaseFragment implements View.OnLongClickListener {

    /**
     * Log tag for the messages that use TAG; several other log calls pass their own literal tags.
     */
    private final String TAG = ConnectionSetupFragment.class.getSimpleName();
    private TextView btnCLD, btnDIR,btnHub1;
    private ImageView imgWaterSystem, imgHubSystem, imgCloudSystem, vNewVersion;
    private TextView tvWaterSystem, tvHubSystem, tvConnect, tvAlexa, tvPairing, tvProvisioning;
    private RelativeLayout rlWaterSystem, rlHubSystem, rlAlexa, rlPairing, rlProvisioning, rlVersions, rlcommunication;
    private Button btnClear;
    private SegmentedButtonGroup segmentedGroup;
    private final Handler handlerForKnobPressStatus = new Handler();
    private final Handler handlerForConnectionStatus = new Handler();
    private final Handler handlerForDeviceConnectionTimeOut = new Handler();
    private final Handler handlerForHubProvisioningStatusTimeout = new Handler();
    private final Handler handlerForCloudConnectionTimeout = new Handler();
    private final Handler handlerForComunicationStatus = new Handler();
    private View hub_line;
    private BluetoothGatt bluetoothGatt;
    private KProgressHUD progressDialog;
    private AlertDialog alertDialog;
    /**
     * isRequestForCheckProvisioningMode is raised only by the provisioning timer task. It makes
     * the next communication-status reply be read as a provisioning check instead of a hub status
     * update. isHubConnectedToWatreSystem starts true, so the hub icon is untinted and the flavor
     * follow-up runs until a hub status reply says otherwise.
     */
    private boolean isRequestForCheckProvisioningMode = false, isHubConnectedToWatreSystem = true;
    /**
     * Sets the cloud icon tint in loadWaterSystemImage: transparent when true, red when false. A
     * pairing success, a "Connected" hub status or a water-system status reply sets it true.
     * Hiding the fragment, a non-connected hub status or a cloud click while connectionVerType is
     * 40 sets it false.
     */
    private boolean isSocketConnectedToWatreSystem = false;
    /**
     * The filters are kept as fields so onHiddenChanged can register the same receiver again under
     * the same eight actions after it was unregistered while hidden.
     */
    private IntentFilter intentFilter, intentFilter1, intentFilter2, intentFilter3, intentFilter4,
            intentFilter5, intentFilter6, intentFilter11;
    /**
     * Counts the 500 ms knob polls. startKnobPressOrNot resets it to 1, and the runnable gives up
     * once it reaches 20.
     */
    private int knobPressCount = 1;
    /**
     * True only while the knob prompt was opened by the provisioning flow in getBaseURLFromServer.
     * It picks the success message and whether pressing OK opens the hub setup screen.
     */
    private boolean isProvisioning = false;
    /**
     * Static, so every instance shares it. It stays null until the provisioning row is first
     * tapped, and until then GETMACADDRESS broadcasts are ignored. Each tap replaces it with false
     * so compareAndSet lets exactly one MAC-address broadcast through per tap.
     */
    private static AtomicBoolean isFirst;
    private SegmentedButton btnHub;
    /**
     * Holds the MQTT connection built in parseVerificationResponse. It is set back to null
     * whenever that attempt disconnects or fails.
     */
    Connection connection;
    private String message;
    /**
     * Holds the most recent Rx subscription from either server call. A newer call overwrites it,
     * and onDestroyView disposes only the one held at that moment.
     */
    private Disposable disposable;

    /**
     * Supplies the layout that the base fragment inflates before calling initializeComponent.
     */
    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_connection_setup;
    }

    /**
     * Sets up the screen in a fixed order: the receiver first, then views and listeners, then the
     * initial segment and cloud state, then the polling loops. The receiver is registered before
     * any request is sent, so a fast reply to getCommunicationData or performVerification still
     * reaches onReceive.
     */
    @Override
    protected void initializeComponent(View view) {
        setupActionBar();
        // These action strings must match the ones the Bluetooth service and the application
        // singleton broadcast. onReceive compares them ignoring case.
        intentFilter = new IntentFilter("BLE_CONNECTcom.app.unito");
        intentFilter1 = new IntentFilter("CONNECTION_SETUPcom.app.unito");
        intentFilter11 = new IntentFilter("CONNECTION_SETUP_WS_INDICATIONcom.app.unito");
        intentFilter2 = new IntentFilter("GETMACADDRESS");
        intentFilter3 = new IntentFilter("HUBMACADDRESScom.app.unito");
        intentFilter4 = new IntentFilter("FLAVOR_WATER");
        intentFilter5 = new IntentFilter("WATER_SYSTEM_IDENTIFICATIONcom.app.unito");
        intentFilter6 = new IntentFilter("HUBERRORcom.app.unito");
        // One receiver is registered under eight filters, so onReceive branches on the intent
        // action. A single unregisterReceiver call later removes all eight registrations.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter1);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter11);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter2);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter3);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter4);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter5);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter6);

        imgWaterSystem = view.findViewById(R.id.img_water_system);
        imgHubSystem = view.findViewById(R.id.img_hub_system);
        imgCloudSystem = view.findViewById(R.id.img_cloud_system);
        tvWaterSystem = view.findViewById(R.id.tv_water_system);
        tvHubSystem = view.findViewById(R.id.tv_hub_system);
        tvConnect = view.findViewById(R.id.tv_connect);
        tvAlexa = view.findViewById(R.id.tv_alexa);
        tvPairing = view.findViewById(R.id.tv_pairing);
        tvProvisioning = view.findViewById(R.id.tv_provisioning);
        rlWaterSystem = view.findViewById(R.id.rl_water_system);
        rlHubSystem = view.findViewById(R.id.rl_hub_system);
        btnClear = view.findViewById(R.id.button_clear);
        segmentedGroup = view.findViewById(R.id.segmented_group);
        rlProvisioning = view.findViewById(R.id.rl_provisioning);
        rlPairing = view.findViewById(R.id.rl_pairing);
        rlAlexa = view.findViewById(R.id.rl_alexa);
        rlVersions = view.findViewById(R.id.rl_versions);
        btnCLD = view.findViewById(R.id.segment_cld);
        btnHub1 = view.findViewById(R.id.segment_hub1);
        btnHub = view.findViewById(R.id.segment_hub);
        hub_line = view.findViewById(R.id.hub_line);
        btnDIR = view.findViewById(R.id.segment_dir);


        // The fragment itself is the click listener for every control, and onClick tells them
        // apart by view identity.
        btnCLD.setOnClickListener(this);
        btnHub1.setOnClickListener(this);
        btnDIR.setOnClickListener(this);
        vNewVersion = view.findViewById(R.id.v_new_version);
        // checkNewFWVersion, loadPairingStatus, loadWaterSystemImage and
        // loadProvisiongandAlexaStatus each return at once when isVisible() is false. The 2-second
        // status runnable started below calls them again.
        checkNewFWVersion();
        rlcommunication = view.findViewById(R.id.rl_communication);
        rlcommunication.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        tvWaterSystem.setOnClickListener(this);
        tvHubSystem.setOnClickListener(this);
        rlHubSystem.setOnClickListener(this);
        rlWaterSystem.setOnClickListener(this);
        tvConnect.setOnClickListener(this);
        rlVersions.setOnClickListener(this);
        rlProvisioning.setOnClickListener(this);
        rlPairing.setOnClickListener(this);
        rlAlexa.setOnClickListener(this);
        loadPairingStatus();
        loadWaterSystemImage();
        loadProvisiongandAlexaStatus();
        changeAction();

        // Maps the stored destination to a segment: APP_DIRECT to 0, APP_HUB to 1, anything else
        // to 2. In the last case APP_CLOUD is written to preferences, so a missing or unknown
        // destination becomes cloud.
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
            segmentedGroup.setPosition(0);
        } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
            segmentedGroup.setPosition(1);
        } else {
            // In the cloud case the hub communication or flavor request is sent even before any
            // connection check.
            getCommunicationData();
            Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_CLOUD).apply();
            segmentedGroup.setPosition(2);
        }

        // Segment taps are forwarded through performClick so they run the same onClick branches as
        // tapping the text buttons btnDIR, btnHub1 and btnCLD.
        segmentedGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                if (position == 0) {
                    btnDIR.performClick();
                } else if (position == 1) {
                    btnHub1.performClick();
                } else if (position == 2) {
                    btnCLD.performClick();
                }
            }
        });
        // Starts the 2-second status refresh loop. runnableForConnectionStatus posts itself again
        // on each run until it is removed on hide or destroy.
        handlerForConnectionStatus.postDelayed(runnableForConnectionStatus, 2000);
        // Clears any pending communication poll so the checkRunnableForCommunicationStatus call
        // below cannot start a second chain.
        handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
        // Cloud is enabled in two cases. First, Bluetooth or socket is connected and the mode is
        // not direct. Second, connectionVerType is 40 and the last water-system MAC equals the
        // stored connected address. When both addresses are stored as empty strings they also
        // match.
        if ((Unito.getInstance().getBluetoothLEService() != null
                && (Unito.getInstance().getBluetoothLEService().isDeviceConnected() || Unito.getInstance().isSocketConnected())
                && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) ||
                (BLEConstant.connectionVerType == 40 && Unito.getInstance().getSharedPreferences().getString(PREF.LAST_WATER_SYSTEM_DEVICE_MAC, "").
                        equals(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")))) {
            enableCloud(true);
            getCommunicationData();
        } else {
            enableCloud(false);
        }
        checkRunnableForCommunicationStatus();

        // With connectionVerType 40 in cloud mode and neither Bluetooth nor MQTT connected, cloud
        // verification starts straight away. getBluetoothLEService() is dereferenced without a
        // null check, so the catch also covers a missing service.
        try {
            if (BLEConstant.connectionVerType == 40 && !Unito.getInstance().getBluetoothLEService().isDeviceConnected() && !Unito.getInstance().isMQTTConnect()
                    && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                progressDialog = Utils.displayFancyProgressDialog(getActivity(), getString(R.string.msf_connecting_device));
                performVerification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the hub row, both hub segment views and the divider when connectionVerType is 40 and
     * the destination is not the hub, and shows them otherwise. The 2-second loop calls it again,
     * so the layout follows mode changes.
     */
    private void changeAction() {
        if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
            rlHubSystem.setVisibility(View.GONE);
            btnHub.setVisibility(View.GONE);
            btnHub1.setVisibility(View.GONE);
            hub_line.setVisibility(View.GONE);
        } else {
            rlHubSystem.setVisibility(View.VISIBLE);
            btnHub.setVisibility(View.VISIBLE);
            btnHub1.setVisibility(View.VISIBLE);
            hub_line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the cloud segment's text colour and enabled state together, so a disabled segment is
     * also greyed out.
     */
    private void enableCloud(boolean isEnable) {
        if (isEnable) {
            int dayNameColor = ContextCompat.getColor(requireContext(), R.color.white);
            btnCLD.setTextColor(dayNameColor);
            btnCLD.setEnabled(true);
        } else {
            int dayNameColor = ContextCompat.getColor(requireContext(), R.color.colorDisable);
            btnCLD.setTextColor(dayNameColor);
            btnCLD.setEnabled(false);
        }
    }

    /**
     * Sets up the toolbar of the host activity. Any exception, such as homeActivity not being set
     * yet, is printed and ignored.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvToolbarHeader().setText(R.string.title_connection_setup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the new-firmware badge when the host activity reports a new version. An old-hardware
     * device hides the badge whatever that report says. When the fragment is not visible the
     * method does nothing.
     */
    public void checkNewFWVersion() {
        if (!isVisible())
            return;
        try {
            vNewVersion.setVisibility(homeActivity.isNewVersionAvailable() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {

        }
        if (PREF.isOldHWDeviceConnected())
            vNewVersion.setVisibility(View.GONE);
    }

    /**
     * Polls the knob pairing state every 500 ms. The count starts at 1 and goes up before each
     * poll, so polls run at counts 2 through 20, which is 19 requests. The 20th run then takes the
     * timeout branch about 10 s after the start, sends PAIRING_SET_02, closes the dialogs and
     * reports that no knob press was seen. A pairing reply with value 1 removes the callback
     * before that.
     */
    Runnable runnableForKnobPressStatus = new Runnable() {
        @Override
        public void run() {
            if (knobPressCount < 20) {
                knobPressCount++;
                isKnobPairingStarted();
                handlerForKnobPressStatus.postDelayed(runnableForKnobPressStatus, 500);
            } else {
                handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_02);
                if (isVisible() && getActivity() != null) {
                    Utils.dismissFancyProgressDialog(progressDialog);
                    Utils.dismissAlertDialog(alertDialog);
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_knob_press_is_not_detected_msg),
                            getActivity() , getString(R.string.label_ok),null,"", null);
                }
            }
        }
    };

    /**
     * Fires 2 s after the provisioning request unless a communication-status reply removes it
     * first. It closes the spinner and shows the hub provisioning message.
     */
    Runnable runnableForHUbProvisioningStatus = new Runnable() {
        @Override
        public void run() {
            if (isVisible() && getActivity() != null) {
                Utils.dismissFancyProgressDialog(progressDialog);
                Utils.displayDialogNormalMessage(getString(R.string.alert_provisioning_title), getString(R.string.alert_hub_provisioning_msg), getActivity());
            }
        }
    };

    /**
     * Posted with a 20 s delay when the cloud segment is chosen. A hub MAC reply, a successful
     * MQTT connect or a failure removes it. If it still runs, it reports that the connection could
     * not be made.
     */
    Runnable runnableForCloudConnectionTimeout = new Runnable() {
        @Override
        public void run() {
            if (isVisible() && getActivity() != null) {
                Utils.dismissFancyProgressDialog(progressDialog);
                Utils.displayDialogWithoutTitle(getString(R.string.alert_unable_to_connect), getActivity());
            }
        }
    };

    /**
     * Refreshes pairing, icons, provisioning availability and hub visibility every 2 s. If the
     * fragment is not visible on a tick, the loop ends without rescheduling, and only
     * onHiddenChanged(false) starts it again.
     */
    Runnable runnableForConnectionStatus = new Runnable() {
        @Override
        public void run() {
            if (!isVisible()) return;
            loadPairingStatus();
            loadWaterSystemImage();
            loadProvisiongandAlexaStatus();
            changeAction();
            handlerForConnectionStatus.postDelayed(runnableForConnectionStatus, 2000);
        }
    };

    /**
     * Chooses one icon to show a check mark based on the GATT object, the destination and the link
     * state. Hub and direct modes need a non-null GATT and a connected device. The tint then shows
     * whether the device behind that link is reachable: red when it is not, transparent when it
     * is.
     */
    private void loadWaterSystemImage() {
        if (!isVisible()) return;
        if (Unito.getInstance().getBluetoothGatt() != null) {
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
                imgHubSystem.setImageResource(R.drawable.ic_correct);
                if (isHubConnectedToWatreSystem) {
                    imgHubSystem.setColorFilter(Color.TRANSPARENT);
                    enableCloud(true);
                } else {
                    imgHubSystem.setColorFilter(Color.RED);
                }
                imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
                imgCloudSystem.setImageResource(R.drawable.transperent_round_image);
            } else if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
                imgHubSystem.setImageResource(R.drawable.transperent_round_image);
                imgWaterSystem.setImageResource(R.drawable.ic_correct);
                imgCloudSystem.setImageResource(R.drawable.transperent_round_image);

                if (BLEConstant.connectionVerType == 40 && Unito.getInstance().getSharedPreferences().getString(PREF.LAST_WATER_SYSTEM_DEVICE_MAC, "").
                        equals(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")))
                    enableCloud(true);
                else
                    enableCloud(false);
                // The flag is read from preferences here, while elsewhere
                // setDirModeDeviceConnected updates the singleton. The two are not read from the
                // same place.
                if (Unito.getInstance().getSharedPreferences().getBoolean("DIR_MODE_SMAPS_CONNECTED", false)) {
                    imgWaterSystem.setColorFilter(Color.TRANSPARENT);
                } else {
                    imgWaterSystem.setColorFilter(Color.RED);
                }


            } else {
                imgHubSystem.setImageResource(R.drawable.transperent_round_image);
                imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
                imgCloudSystem.setImageResource(R.drawable.transperent_round_image);
            }
        } else {
            // Because && binds tighter than ||, a true isMQTTConnect() is enough on its own to
            // show the cloud check. The socket state counts only when the destination is cloud.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD && Unito.getInstance().isSocketConnected() || Unito.getInstance().isMQTTConnect()) {
                imgHubSystem.setImageResource(R.drawable.transperent_round_image);
                imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
                imgCloudSystem.setImageResource(R.drawable.ic_correct);
                if (isSocketConnectedToWatreSystem) {
                    imgCloudSystem.setColorFilter(Color.TRANSPARENT);
                } else {
                    imgCloudSystem.setColorFilter(Color.RED);
                }
            } else {
                imgHubSystem.setImageResource(R.drawable.transperent_round_image);
                imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
                imgCloudSystem.setImageResource(R.drawable.transperent_round_image);
                // With no link of any kind the firmware badge is hidden as well.
                vNewVersion.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends one status request and picks the route from the stored source address. With the
     * internal source, a hub communication request goes over Bluetooth only when the device is
     * connected and the stored destination is the hub. With any other source it goes through the
     * socket, or a flavor request goes through the cloud sender when the socket is down.
     */
    private void getCommunicationData() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getBluetoothLEService().isDeviceConnected() && Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT) == BLEConstant.APP_HUB) {
                byte[] msgValue = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(msgValue);
                // Bytes 3 and 4 of every frame are the message id pair. The receiver matches
                // replies on the same two positions.
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
            }
        } else {
            if (Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) {
                byte[] msgValue = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(msgValue);
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(msgValue, 0);
            } else {
                byte[] msgValue = BLEConstant.getRequestForFlavor();
                Utils.bytesToHex(msgValue);
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(msgValue, 0);
            }
        }
    }

    /**
     * Enables provisioning and the rlAlexa row in two cases: a GATT exists in hub mode, or the
     * device is connected while connectionVerType is 40. The catch handles a null Bluetooth
     * service, which the second check dereferences.
     */
    private void loadProvisiongandAlexaStatus() {
        if (!isVisible()) return;
        try {
            if ((Unito.getInstance().getBluetoothGatt() != null && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) ||
                    (Unito.getInstance().getBluetoothLEService().isDeviceConnected() && BLEConstant.connectionVerType == 40)) {
                rlProvisioning.setEnabled(true);
                rlAlexa.setEnabled(true);
                tvAlexa.setTextColor(getResources().getColor(R.color.colorWhite));
                tvProvisioning.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                rlProvisioning.setEnabled(false);
                rlAlexa.setEnabled(false);
                tvAlexa.setTextColor(getResources().getColor(R.color.colorDisable));
                tvProvisioning.setTextColor(getResources().getColor(R.color.colorDisable));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Branches on the identity of the view that was clicked. The segment buttons arrive here both
     * from direct taps and from the segment group's performClick calls.
     */
    @Override
    public void onClick(View v) {
        // Forgets the current device. It clears the icons, the stored connected address, the
        // source, auto-connect, the consumable alert flag, the hub token and the stored BLE name
        // and UUID. It then disconnects everything and stops the direct-mode notification. The
        // current BLE name is first saved as the last product name for the active mode.
        if (v == btnClear) {
            imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
            imgHubSystem.setImageResource(R.drawable.transperent_round_image);
            imgCloudSystem.setImageResource(R.drawable.transperent_round_image);
            Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_DEVICE_ADDRESS", "").apply();
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT)
                Unito.getInstance().getSharedPreferences().edit().putString("LASTWATERSYSTEMCONNECTProductName", PREF.getBLENames()).apply();
            else
                Unito.getInstance().getSharedPreferences().edit().putString("LASTHUBCONNECTProductName", PREF.getBLENames()).apply();
            enableCloud(false);
            Unito.getInstance().getSharedPreferences().edit().putInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL).apply();

            // Only the cloud mode is forced back to direct. Hub and direct keep their segment.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT).apply();
                segmentedGroup.setPosition(0);
            }
            Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_ALERT_ON_FOR_CONSUMABLE", false).apply();
            Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", "").apply();
            Log.e("SMAPS connected", "ConnectionSetup ::: v == btnClear ::: setDirModeDeviceConnected = false");
            Unito.getInstance().setDirModeDeviceConnected(false);
            Unito.getInstance().disConnectToAnyDevice();
            PREF.saveBLEName("");
            PREF.saveBLEUUID("");
            homeActivity.setNewFWAvailableForHub(false);
            homeActivity.setNewFWAvailableForWaterSystem(false);
            homeActivity.stopDirNotification();
            checkNewFWVersion();
            rlPairing.setEnabled(false);
            tvPairing.setTextColor(getResources().getColor(R.color.colorDisable));
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
        } else if (v == tvConnect) {
            // In cloud mode this only starts the socket connection. In any other mode it opens the
            // device picker, telling it through the bundle whether a hub is wanted. The back-stack
            // check stops a second picker from being added.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_CLOUD) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Unito.getInstance().connectToSocket();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_no_internet), getActivity());
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean(getString(R.string.key_hubconnection), (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB));
                Fragment fragment = new DeviceConnectionFragment();
                fragment.setArguments(bundle);
                if (!isAddedToBackstack(R.id.container, fragment))
                    addFragment(R.id.container, this, fragment, false, false);
            }
        } else if (v == rlAlexa) {
            // Opens the screen only when compareHub() is true, in hub mode or when
            // connectionVerType is 40. Otherwise the no-provisioning message is shown.
            if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB && homeActivity.compareHub() || BLEConstant.connectionVerType == 40 && homeActivity.compareHub()) {
                openAlexaFragment();
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_noprovisioning), homeActivity);
            }
        } else if (v == rlProvisioning) {
            // isFastClick drops repeated taps before a second spinner and flow can start. isFirst
            // is reset here so the next GETMACADDRESS broadcast is handled once.
            if (Utils.isFastClick()) return;
            progressDialog = Utils.displayFancyProgressDialog(homeActivity, "");
            isFirst = new AtomicBoolean(false);
            // With connectionVerType 40 and no hub destination, the Bluetooth service is asked
            // directly for the hub MAC, and that leads to GETMACADDRESS. Otherwise, after 1 s on a
            // Timer thread, the provisioning flag is raised, the check is sent and the 2 s timeout
            // is armed.
            if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                if (Unito.getInstance().getBluetoothLEService() != null) {
                    Unito.getInstance().getBluetoothLEService().getHubMacAddress();
                }
            } else {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isRequestForCheckProvisioningMode = true;
                        isHubinProvisoningMode();
                        handlerForHubProvisioningStatusTimeout.postDelayed(runnableForHUbProvisioningStatus, 2000);
                    }
                }, 1000);
            }
        } else if (v == rlVersions) {
            // The row is disabled for 500 ms so that repeated taps cannot open the version screen
            // twice. The checks run after the delay, and the row is enabled again on every path.
            rlVersions.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An unpaired system with no stored connected address gets the "not paired"
                    // message. A connected device opens the version screen. Any other state asks
                    // the user to connect.
                    if (!homeActivity.checkWaterSystemPaired() && TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", ""))) {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                    } else if (homeActivity.isDeviceConnected(false)) {
                        openVersionFragment();
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                    rlVersions.setEnabled(true);
                }
            }, 500);
        } else if (v == btnHub1) {
            // Switching to hub stops polling and auto-connect, drops the Bluetooth and socket
            // links and clears firmware flags. It then stores internal source and hub destination
            // before reconnecting. The 2 s Timer gives the disconnect time before
            // connectDeviceAutomatically(true) runs on the Timer thread.
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
            disconnectBle();
            enableCloud(false);
            Unito.getInstance().disConnectToSocket();
            imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
            imgHubSystem.setImageResource(R.drawable.transperent_round_image);
            homeActivity.setNewFWAvailableForHub(false);
            homeActivity.setNewFWAvailableForWaterSystem(false);
            checkNewFWVersion();
            Unito.getInstance().getSharedPreferences().edit().putInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL).apply();
            Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_HUB).apply();
            segmentedGroup.setPosition(1);
            // Marks the daily clock page so that a later "Connected" hub status is forwarded as
            // ACTION_HUB_CONNECTED_WITH_WS_STATUS.
            Unito.getInstance().setDailyClockSet(BLEConstant.PAGE_HOME_CHECK_HUB_CONNECTED_WS);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("DISPLAY_AUTOMATIC_VERSION", true).apply();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    connectDeviceAutomatically(true);
                }
            }, 2000);
        } else if (v == btnDIR) {
            // Switching to direct mirrors the hub branch, but the socket link is left as it is and
            // automatic version display is turned off. The reconnect to the last water system also
            // runs on a Timer thread 2 s later.
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
            Unito.getInstance().getSharedPreferences().edit().putInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL).apply();
            Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT).apply();
            disconnectBle();
            enableCloud(false);
            imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
            imgHubSystem.setImageResource(R.drawable.transperent_round_image);
            homeActivity.setNewFWAvailableForHub(false);
            homeActivity.setNewFWAvailableForWaterSystem(false);
            checkNewFWVersion();
            segmentedGroup.setPosition(0);
            Unito.getInstance().getSharedPreferences().edit().putBoolean("DISPLAY_AUTOMATIC_VERSION", false).apply();

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    connectDeviceAutomatically(false);
                }
            }, 2000);
        } else if (v == btnCLD) {
            // Switching to cloud stores the external source and cloud destination and shows a
            // spinner. With no network the spinner closes and a message is shown. Otherwise, 1 s
            // later, the 20 s cloud timeout is armed and either verification or a socket connect
            // starts, depending on connectionVerType.
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
            progressDialog = Utils.displayFancyProgressDialog(getActivity(), getString(R.string.msf_connecting_device));
            Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
            Unito.getInstance().getSharedPreferences().edit().putInt("SOURCE_ADDRESS", BLEConstant.APP_EXTERNAL).apply();
            Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_CLOUD).apply();
            disconnectBle();
            imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
            imgHubSystem.setImageResource(R.drawable.transperent_round_image);
            homeActivity.setNewFWAvailableForHub(false);
            homeActivity.setNewFWAvailableForWaterSystem(false);
            checkNewFWVersion();
            segmentedGroup.setPosition(2);
            if (Utils.isNetworkAvailable(getActivity())) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handlerForCloudConnectionTimeout.postDelayed(runnableForCloudConnectionTimeout, 20000);
                        if (BLEConstant.connectionVerType == 40) {
                            isSocketConnectedToWatreSystem = false;
                            performVerification();
                        } else {
                            Unito.getInstance().connectToSocket();
                        }
                    }
                }, 1000);
            } else {
                Utils.dismissFancyProgressDialog(progressDialog);
                Utils.displayDialogWithoutTitle(getString(R.string.alert_no_service_internet, getString(R.string.service_cloud)), homeActivity);
            }
        } else if (v == rlcommunication) {
            // In direct mode the user is told that communication status is not available. In hub
            // mode a GATT is required, and in cloud mode a connected socket is required.
            if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_HUB) {
                    if (Unito.getInstance().getBluetoothGatt() != null) {
                        openComunicationFragment();
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                } else {
                    if (Unito.getInstance().isSocketConnected()) {
                        openComunicationFragment();
                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                    }
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_communication_direct), getActivity());
            }
        } else if (v == rlPairing) {
            // Starts knob pairing only in direct mode with a connected device. The Bluetooth queue
            // is reset so PAIRING_SET_01 and the polls are not stuck behind older writes. The
            // dialog is kept so a reply or the timeout can close it. Cancel sends PAIRING_SET_02
            // and stops polling.
            if (homeActivity.isDeviceConnected(false)) {
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
                    isProvisioning = false;
                    handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                    if (Unito.getInstance().getBluetoothLEService() != null)
                        Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                    sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_01);
                    startKnobPressOrNot();
                    AlertDialog dialog = Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_please_click_the_knob), getActivity(),
                            getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.dismissFancyProgressDialog(progressDialog);
                                    sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_02);
                                    handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                                }
                            }, "", null);
                    if (dialog != null)
                        alertDialog = dialog;
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        }
    }

    private void openComunicationFragment() {
        addFragment(R.id.container, this, new CommunicationFragment(), false, false);
    }

    /**
     * Hides the pairing row for old hardware. The row is enabled only when a GATT exists in direct
     * mode.
     */
    private void loadPairingStatus() {
        if (!isVisible()) return;
        if (PREF.isOldHWDeviceConnected())
            rlPairing.setVisibility(View.GONE);
        else
            rlPairing.setVisibility(View.VISIBLE);
        if ((Unito.getInstance().getBluetoothGatt() != null && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT)) {
            rlPairing.setEnabled(true);
            tvPairing.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            rlPairing.setEnabled(false);
            tvPairing.setTextColor(getResources().getColor(R.color.colorDisable));
        }
    }

    /**
     * Resets the counter and removes any pending tick before posting the first poll 500 ms later,
     * so a restart never runs two chains.
     */
    private void startKnobPressOrNot() {
        knobPressCount = 1;
        handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
        handlerForKnobPressStatus.postDelayed(runnableForKnobPressStatus, 500);
    }

    /**
     * Sends a pairing SET frame only in direct mode, with a service present and the connected
     * address known in the device map. In the shown flows PAIRING_SET_01 is sent when a knob
     * prompt opens. PAIRING_SET_02 is sent on success, cancel, timeout and error.
     */
    private void sendCommandForKnobValueChange(byte value) {
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && Unito.getInstance().getBluetoothLEService() != null &&
                Unito.getInstance().getMapDeviceObject().get(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) != null) {
            byte[] msgValue = BLEConstant.setRequestForPairing(value);
            Utils.bytesToHex(msgValue);
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
        }
    }

    /**
     * Sends the pairing GET poll under the same conditions as sendCommandForKnobValueChange. Its
     * reply is handled in the MSGID_PAIRING branch, and only because the category is set to GET
     * here.
     */
    private void isKnobPairingStarted() {
        if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT && Unito.getInstance().getBluetoothLEService() != null &&
                Unito.getInstance().getMapDeviceObject().get(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) != null) {
            byte[] msgValue = BLEConstant.getRequestForPairing();
            Utils.bytesToHex(msgValue);
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
        }
    }

    /**
     * Requests the hub MAC over Bluetooth when the source is internal, otherwise through the
     * cloud. The page name PAGE_HUBMACADDRESS is set instead of the setup page. The reply comes
     * back under the HUBMACADDRESS action.
     */
    public void getHubMacAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] msgValue = BLEConstant.getRequestForHubMacAddress();
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_HUBMACADDRESS);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
            }
        } else {
            byte[] msgValue = BLEConstant.getRequestForHubMacAddress();
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_HUBMACADDRESS);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(msgValue);
        }
    }

    /**
     * Sends the provisioning-mode query by the same two routes. The reply is a
     * communication-status frame, which onReceive reads as a provisioning check while
     * isRequestForCheckProvisioningMode is set.
     */
    private void isHubinProvisoningMode() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] msgValue = BLEConstant.getRequestForHubProvisoingMode();
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
            }
        } else {
            byte[] msgValue = BLEConstant.getRequestForHubProvisoingMode();
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(msgValue);
        }
    }

    /**
     * Handles every reply meant for this screen. The pairing row is refreshed on every broadcast.
     * One preferences editor is shared by all branches, and each write calls apply at once.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not visible are dropped, and their
            // replies are not processed later.
            if (!isVisible()) return;
            loadPairingStatus();
            SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
            // A successful Bluetooth connect cancels the 10 s connect timeout and stores the
            // address from the extras. Auto-connect is turned on again. The queue is then reset
            // before the identification check so that check is written first.
            if (intent != null && intent.getAction().equalsIgnoreCase("BLE_CONNECTcom.app.unito")) {
                Log.e("TAG", "ConnectionSetupFragment-> BLE_CONNECT");
                if (intent.getExtras() != null) {
                    Utils.dismissFancyProgressDialog(progressDialog);
                    handlerForDeviceConnectionTimeOut.removeCallbacks(runnableForDeviceConnectTimeout);
                    editor.putString("CONNECTED_DEVICE_ADDRESS", intent.getExtras().getString(getString(R.string.key_address))).apply();
                    editor.putBoolean("AUTOCONNECTENABLE", true).apply();
                    if (Unito.getInstance().getBluetoothLEService() != null) {
                        Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                    }

                    byte[] msgValue = BLEConstant.setRequestForWaterSystemIdentification();
                    Unito.getInstance().setHighMsg(msgValue[3]);
                    Unito.getInstance().setLowMsg(msgValue[4]);
                    Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP_WS_INDICATION);
                    Log.e("TAG", "ConnectionSetupFragment-> BLE_CONNECT ::: checkWaterSystemIdentification");
                    Unito.getInstance().getBluetoothLEService().checkWaterSystemIdentification(msgValue, false);
                    handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
                    // After the identification request, a non-direct mode asks for hub
                    // communication status. Direct mode asks for flavor support 500 ms later, and
                    // only if the fragment is still attached.
                    if ((Unito.getInstance().getBluetoothLEService() != null && (Unito.getInstance().getBluetoothLEService().isDeviceConnected()
                            || Unito.getInstance().isSocketConnected()) && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT)) {
                        getCommunicationData();
                    } else if (Unito.getInstance().getBluetoothLEService() != null && (Unito.getInstance().getBluetoothLEService().isDeviceConnected()
                            || Unito.getInstance().isSocketConnected()) && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && homeActivity != null) {
                                    getRequestForFlavor();
                                }
                            }
                        }, 500);
                    }
                    checkRunnableForCommunicationStatus();

                    checkNewFWVersion();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("WATER_SYSTEM_IDENTIFICATIONcom.app.unito")) {
                Utils.dismissFancyProgressDialog(progressDialog);

                byte[] identificationval = intent.getByteArrayExtra(getString(R.string.key_value));
                if (identificationval != null && identificationval.length > 0) {
                    if (identificationval[3] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION1 && identificationval[4] == BLEConstant.MSGID_WATER_SYSTEM_IDENTIFICATION2) {
                        handleWaterSystemIdentificationStatus(identificationval);
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("CONNECTION_SETUP_WS_INDICATIONcom.app.unito")) {
                // The direct-mode connected flag is set only for the direct destination. The
                // notification is restarted for every mode.
                if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                    Log.e("SMAPS connected", "Connection Setup Fragment ::: BLEConstant.APP_DIRECT ::: setDirModeDeviceConnected = true");
                    Unito.getInstance().setDirModeDeviceConnected(true);
                }
                homeActivity.stopDirNotification();
                homeActivity.startDirNotification();
            } else if (intent != null && intent.getAction().equalsIgnoreCase("CONNECTION_SETUPcom.app.unito")) {
                byte[] bleval = intent.getByteArrayExtra(getString(R.string.key_value));
                if (bleval != null && bleval.length > 0) {
                    // Only replies to GET requests are processed here, because replies are
                    // filtered by the category stored when the last request was sent. A SET
                    // written after a GET, such as a clock update, makes this branch ignore later
                    // frames.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        if (bleval[3] == BLEConstant.MSGID_PAIRING_1 && bleval[4] == BLEConstant.MSGID_PAIRING_2) {
                            // Byte 13 carries the knob state.
                            if (bleval.length > 13) {
                                try {
                                    int value = bleval[13];
                                    // Turns the signed byte into its unsigned value. For example,
                                    // a byte of -1 becomes 256 - 1 = 255, while 1 stays 1.
                                    if (value < 0)
                                        value = 256 - Math.abs(value);
                                    // A knob value of 1 counts as paired. The system is marked
                                    // paired and polling stops. The prompt and spinner close, and
                                    // PAIRING_SET_02 is sent. Any other value leaves the poll
                                    // running until the timeout.
                                    if (value == 1) {
                                        isSocketConnectedToWatreSystem = true;
                                        Log.e(TAG, "CONNECTION_SETUP MSGID_PAIRING_1 ::: Water System paired successfully.");
                                        editor.putBoolean("WATER_SYSTEM_PAIRED", true).apply();

                                        // The paired-name list is a comma-joined string that grows
                                        // with each new device. For example, "" and then "A" gives
                                        // ",A". The contains check is a substring test, so a name
                                        // inside an existing entry is not appended again.
                                        String temp = Unito.getInstance().getSharedPreferences().getString("WATER_SYSTEM_PAIRED_DEVICE_NAME", "");
                                        if (!temp.contains(PREF.getBLENames())) {
                                            editor.putString("WATER_SYSTEM_PAIRED_DEVICE_NAME", temp + "," + PREF.getBLENames()).apply();
                                        }
                                        againStartPushNotification();
                                        handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                                        sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_02);
                                        Utils.dismissFancyProgressDialog(progressDialog);
                                        Utils.dismissAlertDialog(alertDialog);
                                        String message = !isProvisioning ? getString(R.string.pairing_setup) : getString(R.string.provisioning_setup);
                                        Utils.displayDialogNormalMessage(getString(R.string.app_name), message, getActivity()
                                                , getString(R.string.label_ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (isProvisioning) {
                                                            isProvisioning = false;
                                                            openHubSetUpFragment();
                                                        }
                                                    }
                                                },
                                                "", null);
                                        // The clock is read 500 ms after pairing. Its reply is
                                        // handled in the clock branch, which may send a SET with
                                        // the phone's time.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e(TAG, "CONNECTION_SETUP MSGID_PAIRING_1 ::: getWaterSystemClock");
                                                getWaterSystemClock();
                                            }
                                        }, 500);
                                    }
                                } catch (IndexOutOfBoundsException | NullPointerException e) {
                                    e.printStackTrace();
                                    againStartPushNotification();
                                    handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                                    sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_02);
                                    Utils.dismissFancyProgressDialog(progressDialog);
                                    Utils.dismissAlertDialog(alertDialog);
                                }
                            }
                        } else if (bleval[3] == BLEConstant.MSGID_COMMUNICATION_1 && bleval[4] == BLEConstant.MSGID_COMMUNICATION_2) {

                            // In provisioning mode, bits 1 and 2 of byte 10 are checked. If either
                            // bit is false, the flow goes on to the hub MAC request and then
                            // GETMACADDRESS. If both are true, the hub provisioning message is
                            // shown. The flag and the 2 s timeout are then cleared.
                            if (isRequestForCheckProvisioningMode) {
                                Utils.dismissFancyProgressDialog(progressDialog);
                                Utils.convertByteValueIntoHexString(bleval);
                                Boolean[] insallation = Utils.convertbytetoBits(bleval[10]);

                                if (insallation != null && insallation.length > 0) {
                                    if (!insallation[1] || !insallation[2]) {
                                        if (Unito.getInstance().getBluetoothLEService() != null) {
                                            Unito.getInstance().getBluetoothLEService().getHubMacAddress();
                                        }
                                    } else {
                                        Utils.displayDialogNormalMessage(getString(R.string.alert_provisioning_title), getString(R.string.alert_hub_provisioning_msg), getActivity());

                                    }
                                }
                                isRequestForCheckProvisioningMode = false;
                                handlerForHubProvisioningStatusTimeout.removeCallbacks(runnableForHUbProvisioningStatus);
                            } else {
                                // With connectionVerType 40 outside hub mode, hub status frames
                                // are ignored, and the flavor follow-up below is skipped too.
                                if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB)
                                    return;
                                // Byte 6 is the payload length, and the payload starts at byte 7.
                                // With a length of 5, the slice passed is start 7 and end 12. The
                                // check needs a length of at least 2.
                                if (bleval[6] > 1) {

                                    byte[] hubStatusVal = Utils.copyOfRange(bleval, 7, bleval[6] + 7);
                                    // The slice is converted to JSON and stored as
                                    // COMMUNICATION_RESPONSE for other screens. The connected flag
                                    // is set false first, and only a "Connected" HubWaterSystem
                                    // value sets it back to true.
                                    String hubStatusxt = ApsHubStatusService.HubStatusProtocolToJsonString(hubStatusVal);
                                    if (!TextUtils.isEmpty(hubStatusxt)) {
                                        editor.putString("COMMUNICATION_RESPONSE", hubStatusxt).apply();
                                        try {
                                            Log.e("SMAPS connected", "ConnectionSetup Fragment ::: hubstatusval[6] > 1 ::: setDirModeDeviceConnected = false");
                                            Unito.getInstance().setDirModeDeviceConnected(false);
                                            JSONObject jObjwatsys = new JSONObject(hubStatusxt);

                                            if (jObjwatsys.getString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                isHubConnectedToWatreSystem = true;
                                                isSocketConnectedToWatreSystem = true;
                                                Log.e("SMAPS connected","ConnectionSetup ::: hubstatusval[6] > 1 ::: setDirModeDeviceConnected = true");
                                                Unito.getInstance().setDirModeDeviceConnected(true);
                                                // The status frame is forwarded only when the daily
                                                // clock page was set by the hub segment click.
                                                if (!Unito.getInstance().getDailyClockSet().isEmpty() && (Unito.getInstance().getDailyClockSet().equalsIgnoreCase(BLEConstant.PAGE_HOME_CHECK_HUB_CONNECTED_WS))) {
                                                    Intent intentHubWSStatus = new Intent();
                                                    intentHubWSStatus.setAction("ACTION_HUB_CONNECTED_WITH_WS_STATUS");
                                                    intentHubWSStatus.putExtra(getString(R.string.key_value), bleval);
                                                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentHubWSStatus);
                                                }

                                            } else if (jObjwatsys.getString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                isHubConnectedToWatreSystem = false;
                                                isSocketConnectedToWatreSystem = false;
                                            } else if (jObjwatsys.getString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                isHubConnectedToWatreSystem = false;
                                                isSocketConnectedToWatreSystem = false;
                                            } else if (jObjwatsys.getString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                isHubConnectedToWatreSystem = false;
                                                isSocketConnectedToWatreSystem = false;
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // The flavor request follows any communication frame while the hub is
                            // still considered connected to the water system.
                            if (isHubConnectedToWatreSystem)
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded() && homeActivity != null) {
                                            getRequestForFlavor();
                                        }
                                    }
                                }, 500);
                        } else if (bleval[3] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK1 && bleval[4] == BLEConstant.MSGID_WATER_SYSTEM_CLOCK2) {
                            // Bytes 7 to 13 hold year, month, day, weekday, hour, minute and
                            // second. Each is converted to display form and stored in preferences.
                            // The text built from them is in day/month/year hour:minute:second
                            // order and is parsed back to milliseconds for the comparison.
                            if (bleval.length > 13) {
                                try {
                                    int msdYear1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[7]));
                                    int msdMonth1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[8]));
                                    int msdDay1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[9]));
                                    int msdDow1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[10]));
                                    int msdHour1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[11]));
                                    int msdMinute1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[12]));
                                    int msdSecond1 = Utils.SystemClockProtocolToDidplay(Utils.convertValue(bleval[13]));

                                    editor.putInt("YEAR", msdYear1).apply();
                                    editor.putInt("MONTH", msdMonth1).apply();
                                    editor.putInt("DATE", msdDay1).apply();
                                    editor.putInt("DAY", msdDow1).apply();
                                    editor.putInt("HOUR", msdHour1).apply();
                                    editor.putInt("MIN", msdMinute1).apply();
                                    editor.putInt("SEC", msdSecond1).apply();

                                    String CurrentTime = Utils.getStringValue(msdDay1) + "/" + Utils.getStringValue(msdMonth1) + "/" + Utils.getStringValue(msdYear1)
                                            + " " + Utils.getStringValue(msdHour1) + ":" + Utils.getStringValue(msdMinute1) + ":" + Utils.getStringValue(msdSecond1);


                                    long TwoDayinMiliSeconds = TimeUnit.DAYS.toMillis(2);
                                    long ThirtyDayinMiliSeconds = TimeUnit.DAYS.toMillis(30);
                                    long TwoMintInMiliseconds = TimeUnit.MINUTES.toMillis(2);

                                    long TimeDifferent = Math.abs(System.currentTimeMillis() - Utils.convertDatetoMiliseconds(CurrentTime));
                                    Log.i(TAG, "Ws time " + CurrentTime + " --> Different : " + TimeUnit.MILLISECONDS.toMinutes(TimeDifferent));

                                    // Outside cloud mode, the absolute drift decides the action.
                                    // From 2 minutes up to 2 days, for example 5 minutes, the
                                    // clock is set. Over 30 days, for example 40 days, it is set
                                    // too. Between 2 and 30 days, for example 5 days, an alert
                                    // broadcast is sent instead. Under 2 minutes nothing happens.
                                    if (TimeDifferent >= TwoMintInMiliseconds && TimeDifferent <= TwoDayinMiliSeconds && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                        Log.i(TAG, "Time between 2 min to 2 days");
                                        setWaterSystemClock();
                                    } else if (TimeDifferent > ThirtyDayinMiliSeconds && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                        Log.i(TAG, "Time is more then 30 days");
                                        setWaterSystemClock();
                                    } else if (TimeDifferent > TwoDayinMiliSeconds && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_CLOUD) {
                                        Log.i(TAG, "Time is more then 2 days");
                                        Intent intentHubWSStatus = new Intent();
                                        intentHubWSStatus.setAction("ACTION_ALERT_WS_TIME_DIFF_MORE_TWO_HR");
                                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentHubWSStatus);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (bleval[3] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1 && bleval[4] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2) {
                            // Flavor support needs a payload length over 7 and a positive check on
                            // byte 13. A short frame stores false without reading byte 13. This
                            // reply also marks the direct-mode device as connected.
                            isSocketConnectedToWatreSystem = true;
                            Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_FLAVOURED_SUPPORT", bleval[6] > 7 && Utils.isFlavourSupported(bleval[13])).apply();
                            Log.e("ConnectionSetup", "Is Flavour Support (CONNECTION_SETUP) = " + (bleval[6] > 7 && Utils.isFlavourSupported(bleval[13])));
                            Unito.getInstance().setDirModeDeviceConnected(true);
                        }
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("GETMACADDRESS")) {
                // compareAndSet handles only the first broadcast after a provisioning tap. With
                // connectionVerType 40 outside hub mode, the hub MAC request is also sent,
                // together with the base-URL request.
                if (isFirst == null) return;
                if (isFirst.compareAndSet(false, true)) {
                    Utils.dismissFancyProgressDialog(progressDialog);
                    if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                        getHubMacAddress();
                        getBaseURLFromServer();
                    } else getBaseURLFromServer();
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("HUBMACADDRESScom.app.unito")) {
                // Any hub MAC reply cancels the cloud timeout and the spinner, even one that is
                // too short to use.
                handlerForCloudConnectionTimeout.removeCallbacks(runnableForCloudConnectionTimeout);
                Utils.dismissFancyProgressDialog(progressDialog);
                byte[] blevalue = intent.getByteArrayExtra(getString(R.string.key_value));
                if (blevalue != null && blevalue[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1 && blevalue[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                    final byte[] macArray = new byte[6];
                    // The payload length at byte 6 must cover six bytes. Those bytes are copied
                    // from index 7 and formatted as a MAC address. A length of 6 copies indices 7
                    // to 12.
                    if (blevalue[6] >= macArray.length) {
                        System.arraycopy(blevalue, 7, macArray, 0, macArray.length);

                        String hubMacAddress_value = Utils.convertByteToMacAddress(macArray);
                        if (!TextUtils.isEmpty(hubMacAddress_value)) {
                            editor.putString("CONNECTED_HUB_MAC_ADDRESS", hubMacAddress_value).apply();
                        }
                    } else {
                        Log.i(TAG, "bleval array data length is less than macArray");
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("FLAVOR_WATER")) {
                // Only stores flavor support, using the same length and byte-13 rule as the status
                // branch. The direct-mode connected flag is left as it is.
                byte[] bleval = intent.getByteArrayExtra(getString(R.string.key_value));
                if (bleval != null && bleval.length > 0) {
                    if (bleval[3] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1 && bleval[4] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2) {
                        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_FLAVOURED_SUPPORT", bleval[6] > 7 && Utils.isFlavourSupported(bleval[13])).apply();
                        Log.e("ConnectionSetup", "Is Flavour Support (FLAVOR_WATER) = " + (bleval[6] > 7 && Utils.isFlavourSupported(bleval[13])));
                    }
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("HUBERRORcom.app.unito")) {
                byte[] bleval = intent.getByteArrayExtra(getString(R.string.key_value));
                // When the payload length is at least 8, the first eight payload bytes from index
                // 7 are logged twice: once as hex and once cast to chars one byte at a time.
                if (bleval.length > 6){
                    if (bleval[6] >=8){
                    byte[] hubError = new byte[8];
                    System.arraycopy(bleval, 7, hubError, 0, hubError.length);
                    Log.i(TAG, "Error (hex) ::: "+Utils.bytesToHex(hubError));
                    StringBuilder asciiString = new StringBuilder();

                    for (int i = 0; i < hubError.length; i++) {
                        // Cast the byte to a char and append to the string
                        char asciiChar = (char) hubError[i];
                        asciiString.append(asciiChar);
                    }
                    Log.i(TAG, "Error (ASCII) ::: "+asciiString.toString());
                    }
                }
            }
        }
    };

    /**
     * Opens hub setup with the last connected hub address, read from LASTHUBCONNECT, as its MAC
     * argument.
     */
    private void openHubSetUpFragment() {
        Fragment f = new SetUpHubFragment();
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.key_macaddress), Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""));
        f.setArguments(bundle);
        addFragment(R.id.container, this, f, false, false);
    }

    private void openVersionFragment() {
        // The update-started flag is cleared before the version screen opens. The back-stack check
        // prevents a duplicate.
        Unito.getInstance().isUpdateStart_40 = false;
        Fragment f = new VersionFragment();
        if (!isAddedToBackstack(R.id.container, f))
            addFragment(R.id.container, this, f, false, false);
    }

    private void openAlexaFragment() {
        Fragment f = new AlexaFragment();
        addFragment(R.id.container, this, f, false, false);
    }

    /**
     * Asks for confirmation before disconnecting from a long press on a water-system or hub view,
     * and consumes the event.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == tvWaterSystem || view == rlWaterSystem) {
            displayDialogForDeleteInterval(getString(R.string.app_name), getString(R.string.alert_disconnect), getActivity());
        } else if (view == tvHubSystem || view == rlHubSystem) {
            displayDialogForDeleteInterval(getString(R.string.app_name), getString(R.string.alert_disconnect), getActivity());
        }
        return true;
    }

    /**
     * Runs 10 s after connectToDevice unless BLE_CONNECT arrives first. It closes the spinner only
     * if the fragment is visible, but always disconnects and closes the GATT returned by
     * connectBLE.
     */
    Runnable runnableForDeviceConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (isVisible())
                Utils.dismissFancyProgressDialog(progressDialog);
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
        }
    };

    /**
     * Stops both polling loops and unregisters the receiver. The catch covers an activity that is
     * no longer available. The pending server call is disposed so its callbacks do not run against
     * a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e("setup-->", "onDestroyView");
        handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
        handlerForConnectionStatus.removeCallbacks(runnableForConnectionStatus);
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (disposable != null)
            disposable.dispose();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                if (homeActivity != null) {
                    homeActivity.getTvToolbarHeader().setText(R.string.header_setup);
                    homeActivity.getImgLogoLeft().setVisibility(View.GONE);
                    homeActivity.getTvAction().setVisibility(View.GONE);
                    homeActivity.getLlBack().setVisibility(View.VISIBLE);
                    homeActivity.getImgLogoRight().setVisibility(View.GONE);
                    homeActivity.getTvToolbarHeader().setTextSize(0, getResources().getDimension(R.dimen._15sdp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
            if ((Unito.getInstance().getBluetoothLEService() != null && (Unito.getInstance().getBluetoothLEService().isDeviceConnected()
                    || Unito.getInstance().isSocketConnected()) && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT)) {
                getCommunicationData();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRequestForFlavor();
                    }
                }, 500);
            }
            checkRunnableForCommunicationStatus();
            loadProvisiongandAlexaStatus();
            handlerForConnectionStatus.postDelayed(runnableForConnectionStatus, 2000);
            loadWaterSystemImage();
            loadPairingStatus();

            checkNewFWVersion();
            // The receiver, unregistered while the screen was hidden, is registered once again.
            try {
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter1);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter11);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter2);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter3);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter4);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter5);
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On hide, every timeout and polling callback is removed. The cloud flag is reset so
            // the icon starts red when the fragment is shown again, and the receiver is
            // unregistered.
            handlerForComunicationStatus.removeCallbacks(runnableForCommunicationStatus);
            handlerForConnectionStatus.removeCallbacks(runnableForConnectionStatus);
            handlerForCloudConnectionTimeout.removeCallbacks(runnableForCloudConnectionTimeout);
            handlerForHubProvisioningStatusTimeout.removeCallbacks(runnableForHUbProvisioningStatus);
            handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
            handlerForDeviceConnectionTimeOut.removeCallbacks(runnableForDeviceConnectTimeout);
            isSocketConnectedToWatreSystem = false;
            try {
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Starts the GATT connection and arms the 10 s timeout. If no water-system product name is
     * stored, the direct-mode flag is set at once. Without a Bluetooth service only the spinner is
     * closed.
     */
    private void connectToDevice(final String address) {
        if (Unito.getInstance().getBluetoothLEService() != null) {
            bluetoothGatt = Unito.getInstance().getBluetoothLEService().connectBLE(address);
            handlerForDeviceConnectionTimeOut.postDelayed(runnableForDeviceConnectTimeout, 10000);
            if (Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECTProductName", "").isEmpty())
                Unito.getInstance().setDirModeDeviceConnected(true);
            Log.e("-----------", PREF.getBLENames());
        } else {
            Utils.dismissFancyProgressDialog(progressDialog);
        }
    }

    /**
     * The water icon is cleared only when a Bluetooth service exists, but the singleton is always
     * asked to drop all links.
     */
    private void disconnectBle() {

        if (Unito.getInstance().getBluetoothLEService() != null) {
            imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
        }
        Unito.getInstance().disConnectToAnyDevice();
    }

    /**
     * Shows a confirmation that cannot be cancelled. Yes clears the icons and stored address and
     * disconnects, but only when a Bluetooth service exists. No only closes the dialog. Nothing is
     * shown if the activity is finishing.
     */
    public void displayDialogForDeleteInterval(String titlemsg, String alertmsg, final Context ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(titlemsg);
        alert.setCancelable(false);
        alert.setMessage(alertmsg);


        alert.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Unito.getInstance().getBluetoothLEService() != null) {
                    imgWaterSystem.setImageResource(R.drawable.transperent_round_image);
                    imgHubSystem.setImageResource(R.drawable.transperent_round_image);
                    Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_DEVICE_ADDRESS", "").apply();
                    Unito.getInstance().disConnectToAnyDevice();
                }
                dialog.dismiss();
            }
        });

        alert.setNeutralButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = alert.create();
        if (!((Activity) ctx).isFinishing() && !alertDialog.isShowing())
            alert.show();
    }

    /**
     * Reconnects to the stored hub or water-system address after a segment switch. The stored
     * product name is restored first so the connection type can be worked out from it. With no
     * stored address only the spinner closes.
     */
    public void connectDeviceAutomatically(boolean ishub) {
        if (ishub) {
            if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""))) {
                PREF.saveBLEName(Unito.getInstance().getSharedPreferences().getString("PRODUCTNAME", ""));
                BLEConstant.setConnectionTypeBasedOnBLEName();
                connectToDevice(Unito.getInstance().getSharedPreferences().getString("LASTHUBCONNECT", ""));
            } else {
                Utils.dismissFancyProgressDialog(progressDialog);
            }
        } else {
            if (!TextUtils.isEmpty(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""))) {
                PREF.saveBLEName(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECTProductName", ""));
                BLEConstant.setConnectionTypeBasedOnBLEName();
                connectToDevice(Unito.getInstance().getSharedPreferences().getString("LASTWATERSYSTEMCONNECT", ""));
            } else {
                Utils.dismissFancyProgressDialog(progressDialog);
            }
        }
    }

    /**
     * Posts the first 6 s communication poll only for a connected, non-direct mode. Callers remove
     * any pending poll first so that only one chain runs.
     */
    public void checkRunnableForCommunicationStatus() {
        if ((Unito.getInstance().getBluetoothLEService() != null && (Unito.getInstance().getBluetoothLEService().isDeviceConnected()
                || Unito.getInstance().isSocketConnected()) && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT)) {
            handlerForComunicationStatus.postDelayed(runnableForCommunicationStatus, 6000);
        }
    }

    /**
     * Each tick clears the service's writing flag, so a write stuck in progress does not block the
     * request. It then redraws the icons, sends the status request and posts itself again 6 s
     * later.
     */
    Runnable runnableForCommunicationStatus = new Runnable() {
        @Override
        public void run() {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                Unito.getInstance().getBluetoothLEService().setWriting(false);
            }
            Log.d(ConnectionSetupFragment.class.getSimpleName(), "started runnableForCommunicationStatus");
            loadWaterSystemImage();
            getCommunicationData();
            handlerForComunicationStatus.postDelayed(runnableForCommunicationStatus, 6000);
        }
    };

    /**
     * A payload length of 2 is judged by byte 8. The -127 and -120 values continue to the flavor
     * request. A value of 127 disconnects, clears the stored connection and asks the user to
     * upgrade. Any other value disconnects and clears without a dialog. A length of 3 or more
     * counts as success, and 0 or 1 is ignored.
     */
    private void handleWaterSystemIdentificationStatus(byte[] bleVal) {
        if (bleVal[6] == 2) {
            switch (bleVal[8]) {
                case -127:
                    Log.e(TAG, "Hw10 ::: Oem code is ok");
                    waterSystemIdentificationSuccess();
                    break;
                case 127:
                    Log.e(TAG, "Hw10 ::: Oem code is missing");
                    disconnectWaterSystem();
                    clearConnectionStatus();
                    waterSystemIdentificationCodeMissing();
                    break;
                case -120:
                    Log.e(TAG, "For Hub Oem code is ok");
                    waterSystemIdentificationSuccess();
                    break;
                default:
                    Log.e(TAG, "Hw10 ::: Oem code is unknown");
                    disconnectWaterSystem();
                    clearConnectionStatus();
                    break;
            }
        } else if (bleVal[6] >= 3) {
            waterSystemIdentificationSuccess();
        }
    }

    /**
     * Continues to the flavor request only while the fragment is attached to the activity.
     */
    private void waterSystemIdentificationSuccess() {
        if (isAdded() && homeActivity != null) {
            getRequestForFlavor();
        }
    }

    /**
     * The dialog's OK button runs the listener, which opens the store intent through Utils.
     */
    private void waterSystemIdentificationCodeMissing() {
        if (isAdded() && homeActivity != null) {
            showErrorDialog(requireContext(),
                    getString(R.string.alert_message_oem_code_upgrade_required),
                    (di, i) -> {
                        Utils.openUnitoAnywherePlayStoreIntent(getContext());
                    });
        }
    }

    /**
     * Clears the direct-mode flag even when no Bluetooth service exists. The disconnect happens
     * only when one does.
     */
    private void disconnectWaterSystem() {
        Log.e("SMAPS connected", "Device Connection ::: WATER_SYSTEM_IDENFICATION_RESPONSE in APP_DIRECT else part ::: setDirModeDeviceConnected = false");
        Unito.getInstance().setDirModeDeviceConnected(false);
        if (Unito.getInstance().getBluetoothLEService() != null) {
            Unito.getInstance().disConnectToAnyDevice();
        }
    }

    /**
     * Turns off auto-connect and pairing and erases the stored water-system address and connected
     * address, so no later reconnect picks them up.
     */
    private void clearConnectionStatus() {
        Unito.getInstance().getSharedPreferences().edit().putBoolean("AUTOCONNECTENABLE", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", false).apply();
        Unito.getInstance().getSharedPreferences().edit().putString("LASTWATERSYSTEMCONNECT", "").apply();
        Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_DEVICE_ADDRESS", "").apply();
    }

    /**
     * Sends the clock GET by Bluetooth or cloud depending on the source. Its reply is handled in
     * the clock branch of onReceive.
     */
    private void getWaterSystemClock() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] msgValue = BLEConstant.getRequestForWaterSystemClock();
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue);
            }
        } else {
            byte[] msgValue = BLEConstant.getRequestForWaterSystemClock();
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(msgValue);
        }
    }

    /**
     * Sends the phone's local time with a two-digit year. Calendar months start at 0, so 1 is
     * added: January is 0 and is sent as 1. On the Bluetooth route a failed write tells the user
     * to connect.
     */
    private void setWaterSystemClock() {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.get(Calendar.YEAR);
        int msdMonth2 = (calendar1.get(Calendar.MONTH));
        int msdDay2 = (calendar1.get(Calendar.DAY_OF_MONTH));
        int msdDow2 = (calendar1.get(Calendar.DAY_OF_WEEK));
        int msdHour2 = (calendar1.get(Calendar.HOUR_OF_DAY));
        int msdMinute2 = (calendar1.get(Calendar.MINUTE));
        int msdSecond2 = (calendar1.get(Calendar.SECOND));
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] msgValue = BLEConstant.setRequestForWaterSystemClock(Utils.SystemClockDisplayToProtocol(Utils.getYearin2digit(calendar1.getTimeInMillis())),
                    Utils.SystemClockDisplayToProtocol(msdMonth2 + 1),
                    Utils.SystemClockDisplayToProtocol(msdDay2),
                    Utils.SystemClockDisplayToProtocol(msdDow2),
                    Utils.SystemClockDisplayToProtocol(msdHour2),
                    Utils.SystemClockDisplayToProtocol(msdMinute2),
                    Utils.SystemClockDisplayToProtocol(msdSecond2));
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue)) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] msgValue = BLEConstant.setRequestForWaterSystemClock(Utils.SystemClockDisplayToProtocol(Utils.getYearin2digit(calendar1.getTimeInMillis())),
                    Utils.SystemClockDisplayToProtocol(msdMonth2 + 1),
                    Utils.SystemClockDisplayToProtocol(msdDay2),
                    Utils.SystemClockDisplayToProtocol(msdDow2),
                    Utils.SystemClockDisplayToProtocol(msdHour2),
                    Utils.SystemClockDisplayToProtocol(msdMinute2),
                    Utils.SystemClockDisplayToProtocol(msdSecond2));
            Unito.getInstance().setHighMsg(msgValue[3]);
            Unito.getInstance().setLowMsg(msgValue[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(msgValue);
        }
    }

    /**
     * Sends the hub token, time zone and test-server flag to the server. The flag is "1" only when
     * both technical mode and the test-server switch are on. The URL request passes the stored hub
     * serial id as its last argument.
     */
    private void getBaseURLFromServer() {
        GetBaseURLModel body = new GetBaseURLModel();
        body.setAction("getBaseUrl");
        body.setUserAppType("android");
        body.setMySelf("app");
        body.setHubToken(Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"));
        body.setTimeZone(String.valueOf(Utils.getCurrentTimeZone()));

        body.setTestServer((Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false) && Unito.getInstance().getSharedPreferences().getBoolean("IS_TEST_SERVER_ON", false)) ? "1" : "0");


        UtilsApi.getAPIService().getBaseUrl_new("https://iot-web.example/api/baseUrl/getBaseUrl", body,
                Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NewGetBaseURLModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is kept for disposal in onDestroyView. A new spinner is
                        // shown here only when connectionVerType is not 40.
                        disposable = d;
                        if (BLEConstant.connectionVerType != 40)
                            progressDialog = Utils.displayFancyProgressDialog(getActivity(), "");
                    }

                    @Override
                    public void onNext(NewGetBaseURLModel novService2) {
                        // On code 200, with connectionVerType 40 outside hub mode, the knob prompt
                        // is opened as part of provisioning, so a later pairing success opens hub
                        // setup. Otherwise hub setup opens at once. Any other code shows the
                        // server message, and pressing OK pops the back stack.
                        if (novService2 != null && novService2.getCode() == 200) {
                            if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                                handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                                isProvisioning = true;
                                if (Unito.getInstance().getBluetoothLEService() != null)
                                    Unito.getInstance().getBluetoothLEService().resetBLEQueue();
                                sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_01);
                                startKnobPressOrNot();
                                AlertDialog dialog = Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_please_click_the_knob), getActivity(),
                                        getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendCommandForKnobValueChange(BLEConstant.PAIRING_SET_02);
                                                handlerForKnobPressStatus.removeCallbacks(runnableForKnobPressStatus);
                                            }
                                        }, "", null);
                                if (dialog != null)
                                    alertDialog = dialog;
                            } else {
                                openHubSetUpFragment();
                            }
                        } else {
                            showErrorDialog(getString(R.string.app_name), novService2.getMsg(), getActivity());
                        }
                        Utils.dismissFancyProgressDialog(progressDialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network error the spinner closes and the no-internet dialog is
                        // shown, whose OK also pops the back stack.
                        Utils.dismissFancyProgressDialog(progressDialog);
                        showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_no_internet), getActivity());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Shows a dialog that cannot be cancelled. Its single button dismisses the dialog and pops the
     * fragment back stack, so the user leaves this screen after an error.
     */
    public void showErrorDialog(String titlemsg, String alertmsg, final Context ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(titlemsg);
        alert.setCancelable(false);
        alert.setMessage(alertmsg);
        alert.setNeutralButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        AlertDialog alertDialog = alert.create();

        if (!((Activity) ctx).isFinishing() && !alertDialog.isShowing())
            alert.show();
    }

    /**
     * Shows a dialog with the app name as title. OK calls the given listener, if there is one,
     * before dismissing. The dialog is not shown when the activity is finishing.
     */
    public void showErrorDialog(final Context context, String alertMsg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.app_name));
        alert.setCancelable(false);
        alert.setMessage(alertMsg);
        alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (listener != null) listener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        if (!((Activity) context).isFinishing() && !alertDialog.isShowing())
            alert.show();
    }

    /**
     * Asks for flavor support over Bluetooth when the source is internal and a device is
     * connected. A failed write asks the user to connect. Otherwise the request goes through the
     * cloud when a socket or MQTT link is up, and with neither link nothing is sent.
     */
    private void getRequestForFlavor() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
                if (Unito.getInstance().getBluetoothLEService() != null) {
                    byte[] msgValue = BLEConstant.getRequestForFlavor();
                    Unito.getInstance().setHighMsg(msgValue[3]);
                    Unito.getInstance().setLowMsg(msgValue[4]);
                    Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                    Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                    if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(msgValue)) {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), requireContext());
                    }
                }
            }
        } else {
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] msgValue = BLEConstant.getRequestForFlavor();
                Unito.getInstance().setHighMsg(msgValue[3]);
                Unito.getInstance().setLowMsg(msgValue[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CONNECTION_SETUP);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(msgValue, 0);
            }
        }
    }

    /**
     * Registers this device with the server using the device id, push token, hub token, app
     * version, time zone and the auto-update setting, together with the stored hub serial id.
     */
    private void performVerification() {
        RegisterVerificationModel body = new RegisterVerificationModel("RegisterVerification",
                "1234", Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences()
                .getString("PUSHNOTIFICATIONTOKEN", ""), "1", "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", ""),
                Utils.getAppVersion(homeActivity),
                String.valueOf(Utils.getCurrentTimeZone()),
                Utils.getCurrentTimeZoneId(),
                ((Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false)) ? 1 : 0), "SetUpHub");
        UtilsApi.getAPIService().homeVerification(body, Unito.getInstance().getSharedPreferences().
                getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MqttResponseModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(MqttResponseModel verificationResponseModel) {
                        Gson gson = new Gson();
                        // The data field is serialized back to JSON and parsed. Only a false
                        // result, which comes from an empty or unparseable body, shows an error. A
                        // code of 500 shows the server's message.
                        if (!parseVerificationResponse(gson.toJson(verificationResponseModel.data))) {
                            Utils.dismissFancyProgressDialog(progressDialog);
                            if (verificationResponseModel.code == 500) {
                                showErrorDialog(getString(R.string.cloud_error_toapp_title), verificationResponseModel.msg, getActivity());
                            } else if (!TextUtils.isEmpty(message)) {
                                showErrorDialog(getString(R.string.cloud_error_toapp_title), message, getActivity());
                            } else {
                                showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_verification_failed), getActivity());
                            }

                            // A failed verification falls back to direct mode and disables the
                            // cloud segment.
                            Unito.getInstance().getSharedPreferences().edit().putInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", BLEConstant.APP_DIRECT).apply();
                            enableCloud(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.dismissFancyProgressDialog(progressDialog);
                        // Outside connectionVerType 40, a network error shows the no-internet
                        // dialog. With 40 it only closes the spinner.
                        if (BLEConstant.connectionVerType != 40)
                            showErrorDialog(getString(R.string.cloud_error_toapp_title), getString(R.string.alert_no_internet), getActivity());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Stores the tokens and flags from the reply and starts the MQTT connection. It returns true
     * whenever the text is non-empty and parses, even when no topics follow. It returns false for
     * an empty reply or any exception.
     */
    public boolean parseVerificationResponse(String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonVal = new JSONObject(response);
                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                editor.putString("WEBSOCKET_TOKEN", jsonVal.optString("WebSocketToken"));
                if (jsonVal.has("WsProductName")) {
                    // A product name in the reply changes the connection type and is stored with a
                    // separate editor, which is applied at once.
                    BLEConstant.setConnectionTypeBasedOnHub(jsonVal.optString("WsProductName"));
                    Unito.getInstance().getSharedPreferences().edit().putString("PRODUCTNAME", jsonVal.optString("WsProductName")).apply();
                }
                editor.putBoolean("IS_PROVISION_ONCE", true);
                if (jsonVal.has("HubOtaUpdateButtonEnable")) {
                    editor.putString("HubOtaUpdateButtonEnable", jsonVal.optString("HubOtaUpdateButtonEnable"));
                }
                if (jsonVal.has("WsOtaUpdateButtonEnable")) {
                    editor.putString("WsOtaUpdateButtonEnable", jsonVal.optString("WsOtaUpdateButtonEnable"));
                }
                if (jsonVal.has("LastConnectedToMyProvisionedSystem")) {
                    editor.putString("LastConnectedToMyProvisionedSystem", jsonVal.optString("LastConnectedToMyProvisionedSystem"));
                }
                editor.putBoolean("AUTO_UPDATE_FW", (jsonVal.optInt("AllowAutomaticWaterSystemVersionsUpdate") == 1)).apply();
                editor.apply();
                // Topics trigger the MQTT work, which is submitted to the application executor. UI
                // updates inside it go back through the main-thread handlers. Without topics the
                // spinner and timeout are cleared and an error is shown.
                if (jsonVal.optString("MqttTopicNames") != null && !jsonVal.optString("MqttTopicNames").equals("")) {
                    Unito.getInstance().executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            String Mqttusername = "", Mqttpassward = "";
                            try {
                                if (jsonVal.optString("WebSocketToken") != null && !jsonVal.optString("WebSocketToken").equals("")) {
                                    String token = jsonVal.optString("WebSocketToken");
                                    // The WebSocket token is split in half for the MQTT
                                    // credentials. A 10-character token gives 5 and 5, and an
                                    // 11-character one gives 5 for the username and 6 for the
                                    // password.
                                    Mqttusername = token.substring(0, token.length() / 2); // Get the first half
                                    Mqttpassward = token.substring(token.length() / 2);  // Get the second half
                                }
                                JSONArray topicnames;
                                topicnames = new JSONArray(jsonVal.optString("MqttTopicNames"));
                                if (topicnames.length() > 0) {
                                    JSONArray allPublishName, allHubname, allUserIs;
                                    // Topic names come from the first object in the array. For
                                    // example, prefix ["a","b"], hubId ["h"] and userId ["u"] give
                                    // the publisher "a/h/u" and the subscriber "b/h/u".
                                    allPublishName = topicnames.getJSONObject(0).optJSONArray("prefix");
                                    allHubname = topicnames.getJSONObject(0).optJSONArray("hubId");
                                    allUserIs = topicnames.getJSONObject(0).optJSONArray("userId");
                                    Unito.getInstance().publisher = allPublishName.getString(0) + "/" + allHubname.getString(0) + "/" + allUserIs.getString(0);
                                    Unito.getInstance().subscriber = allPublishName.getString(1) + "/" + allHubname.getString(0) + "/" + allUserIs.getString(0);
                                    Log.e("publisher----->", Unito.getInstance().publisher + "    " + Unito.getInstance().subscriber);
                                }
                                Log.e("pwd----->", Const.MQTT_URL);
                                // Any earlier MQTT session is dropped before the new connection is
                                // built with the device id plus a suffix as its client id.
                                Unito.getInstance().disconnect();
                                connection = null;
                                connection = new Connection(getActivity(), Const.MQTT_URL, Const.MQTT_PORT,
                                        Unito.getInstance().getAndroidId() + "-en", Mqttusername, Mqttpassward, true);
                                Unito.getInstance().connect(connection);
                                // The state is checked right after connect. When connected, the
                                // spinner and timeout are cleared. Direct mode then disconnects
                                // again, and the other modes mark the cloud as connected,
                                // broadcast it and subscribe.
                                if (Unito.getInstance().isMQTTConnect()) {
                                    handlerForConnectionStatus.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            handlerForCloudConnectionTimeout.removeCallbacks(runnableForCloudConnectionTimeout);
                                            Utils.dismissFancyProgressDialog(progressDialog);
                                        }
                                    });

                                    if (BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                                        Unito.getInstance().disconnect();
                                    } else {
                                        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_CLOUD_CONNECT", true).apply();
                                        Unito.getInstance().sendBroadcastForCloudConnection(true);
                                        Unito.getInstance().isMQTT = true;
                                        Log.e("details:", "MQTT: Connected");

                                        Unito.getInstance().subscribe(new Subscription(Unito.getInstance().subscriber, Unito.getInstance().qos));
                                    }

                                } else {
                                    Unito.getInstance().disconnect();
                                    connection = null;
                                    Log.e("details:", "MQTT: Disconnected");
                                    handlerForConnectionStatus.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.dismissFancyProgressDialog(progressDialog);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Unito.getInstance().disconnect();
                                connection = null;
                                Log.e("details:", "MQTT: Disconnected");

                                handlerForCloudConnectionTimeout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handlerForCloudConnectionTimeout.removeCallbacks(runnableForCloudConnectionTimeout);
                                        Utils.dismissFancyProgressDialog(progressDialog);
                                        Toast.makeText(getActivity(), "Failed to connect", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Utils.dismissFancyProgressDialog(progressDialog);
                    handlerForCloudConnectionTimeout.removeCallbacks(runnableForCloudConnectionTimeout);
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_unable_to_connect), getActivity());
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void againStartPushNotification() {
    }
}
