/*
 * Shows the connection state of the phone, the hub and the hub's attached appliances as status
 * icons. On setup it registers a local broadcast receiver, draws the last saved status from shared
 * preferences, then asks the hub for a fresh status over Bluetooth LE or the cloud, depending on
 * the saved source. A status reply arrives as a broadcast, is turned into a JSON string, saved for
 * next time and drawn through loadData. The request records its message id, page name and category
 * on the Unito singleton, and the receiver only handles replies while that category is
 * Const.TYPE_GET.
 */
package com.app.unito.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationFragment extends BaseFragment {

    /**
     * Status icons, one per link; loadData makes each of them visible and picks ic_correct,
     * ic_disconnected or ic_connecting for it.
     */
    private ImageView imgWifiSim, imgCloudApp, imgHub, imgWifiHub, imgCloudHub, imgWaterSystem, imgHood, imgCooker;
    /**
     * Rows for the hood and cooker, made INVISIBLE when the hub reports the appliance as
     * DoesNotExist; INVISIBLE keeps their space in the layout.
     */
    private LinearLayout llHood, llCooker;
    private final Handler handler = new Handler();
    /**
     * Set by onRefresh; dismissed either by the receiver when a reply arrives or by the delayed
     * runnable, whichever comes first.
     */
    private KProgressHUD progressDialog;
    /**
     * Dismisses the refresh dialog after a fixed delay, so it closes even if no reply ever
     * arrives.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Utils.dismissFancyProgressDialog(progressDialog);
        }
    };

    @Override
    protected void initializeComponent(View v) {
        // The receiver is registered before the first request is sent, so a quick reply is not
        // missed.
        IntentFilter filter = new IntentFilter("COMMUNICATIONcom.app.unito");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter);
        setupActionBar();

        imgWifiSim = v.findViewById(R.id.imgWifiSim);
        imgCloudApp = v.findViewById(R.id.imgCloudApp);
        imgHub = v.findViewById(R.id.imgHub);
        imgWifiHub = v.findViewById(R.id.imgWifiHub);
        imgCloudHub = v.findViewById(R.id.imgCloudHub);
        imgWaterSystem = v.findViewById(R.id.imgWaterSystem);
        imgHood = v.findViewById(R.id.imgHood);
        imgCooker = v.findViewById(R.id.imgCooker);
        llHood = v.findViewById(R.id.llHood);
        llCooker = v.findViewById(R.id.llCooker);
        LinearLayout llBoard = v.findViewById(R.id.llBoard);
        // Draws the last saved status at once, so the screen is filled before the fresh reply
        // arrives; an empty or unparsable value just leaves the icons as laid out.
        String response = Unito.getInstance().getSharedPreferences().getString("COMMUNICATION_RESPONSE", "");
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                loadData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        getCommunicationData();
    }

    /**
     * Sets up the shared toolbar for this screen: a back button, the right logo used as a refresh
     * icon and the screen title.
     */
    private void setupActionBar() {
        homeActivity.getLlBack().setVisibility(View.VISIBLE);
        homeActivity.getTvAction().setVisibility(View.GONE);
        homeActivity.getImgLogoLeft().setVisibility(View.GONE);
        homeActivity.getImgLogoRight().setVisibility(View.VISIBLE);
        homeActivity.getImgLogoRight().setImageResource(R.drawable.ic_refresh);
        homeActivity.getTvToolbarHeader().setText(R.string.header_communication);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The toolbar belongs to homeActivity and other fragments may change it, so it is set up
        // again each time this fragment is shown.
        if (!hidden) {
            setupActionBar();
        }
    }

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_communication;
    }

    /**
     * Shows a loading dialog, sends a new request and queues the runnable to dismiss the dialog
     * 1000 ms later.
     */
    public void onRefresh() {
        progressDialog = Utils.displayFancyProgressDialog(getActivity(), getString(R.string.lbl_loading));
        getCommunicationData();
        new Handler().postDelayed(runnable, 1000);
    }

    /**
     * Handles hub replies sent with the action registered in initializeComponent; the reply bytes
     * are under the key_value extra.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (intent.getAction().equalsIgnoreCase("COMMUNICATIONcom.app.unito")) {
                    byte[] response = intent.getByteArrayExtra(getString(R.string.key_value));

                    if (response != null && response.length > 0) {
                        // Replies are only read while the last request was a GET, as set by
                        // getCommunicationData.
                        if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                            try {
                                // Bytes 3 and 4 hold the message id; byte 6 is read as the payload
                                // length and the payload starts at byte 7.
                                if (response[3] == BLEConstant.MSGID_COMMUNICATION_1 && response[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                    // A length of 1 or less is skipped. With response[6] = 5, data
                                    // is taken from index 7 up to 12 and passed to the decoder.
                                    if (response[6] > 1) {
                                        byte[] data = Utils.copyOfRange(response, 7, 7 + response[6]);
                                        String jsonString = ApsHubStatusService.HubStatusProtocolToJsonString(data);
                                        if (!TextUtils.isEmpty(jsonString)) {
                                            // The decoded JSON is saved before drawing, so it is
                                            // what initializeComponent shows the next time the
                                            // screen opens.
                                            Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", jsonString).apply();
                                            try {
                                                JSONObject jsonObject = new JSONObject(jsonString);
                                                loadData(jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else if (response[3] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1 && response[4] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2) {
                                    // Stores true only if byte 6 is above 7 and
                                    // Utils.isFlavourSupported accepts byte 13. Byte 13 is payload
                                    // byte 6 (counting from 0), so a length above 7 means it lies
                                    // inside the payload.
                                    Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_FLAVOURED_SUPPORT", response[6] > 7 && Utils.isFlavourSupported(response[13])).apply();
                                }
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs for every broadcast with this action, matched or not, so any reply
                    // closes the loading dialog.
                    Utils.dismissFancyProgressDialog(progressDialog);
                }
            }
        }
    };

    /**
     * Draws every icon from one status object. Network and socket state come from the phone
     * itself; the rest comes from the JSON.
     */
    private void loadData(JSONObject jsonObject) {
        imgWifiSim.setVisibility(View.VISIBLE);
        imgCloudApp.setVisibility(View.VISIBLE);
        imgWaterSystem.setVisibility(View.VISIBLE);
        imgHub.setVisibility(View.VISIBLE);
        imgWifiHub.setVisibility(View.VISIBLE);
        imgCloudHub.setVisibility(View.VISIBLE);
        imgCooker.setVisibility(View.VISIBLE);
        imgHood.setVisibility(View.VISIBLE);

        if (Utils.isNetworkAvailable(getActivity())) {
            imgWifiSim.setImageResource(R.drawable.ic_correct);
        } else {
            imgWifiSim.setImageResource(R.drawable.ic_disconnected);
        }
        // The app's cloud link is the phone's socket state, not a field of the hub's reply.
        if (Unito.getInstance().isSocketConnected()) {
            imgCloudApp.setImageResource(R.drawable.ic_correct);
        } else {
            imgCloudApp.setImageResource(R.drawable.ic_disconnected);
        }
        // getString throws JSONException when a key is missing, which skips all later keys. A
        // reply without HubApp leaves the water system icon updated but the hub, Wi-Fi, cloud,
        // cooker and hood icons unchanged. A value other than the listed states also leaves that
        // icon as it was.
        if (jsonObject != null) {
            try {
                if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                    imgWaterSystem.setImageResource(R.drawable.ic_correct);
                } else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                    imgWaterSystem.setImageResource(R.drawable.ic_disconnected);
                } else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                    imgWaterSystem.setImageResource(R.drawable.ic_connecting);
                } else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                    imgWaterSystem.setImageResource(R.drawable.ic_disconnected);
                }

                if (jsonObject.getString("HubApp").equalsIgnoreCase("Connected")) {
                    imgHub.setImageResource(R.drawable.ic_correct);
                } else if (jsonObject.getString("HubApp").equalsIgnoreCase("NotConnected")) {
                    imgHub.setImageResource(R.drawable.ic_disconnected);
                } else if (jsonObject.getString("HubApp").equalsIgnoreCase("Trying")) {
                    imgHub.setImageResource(R.drawable.ic_connecting);
                } else if (jsonObject.getString("HubApp").equalsIgnoreCase("DoesNotExist")) {
                    imgHub.setImageResource(R.drawable.ic_disconnected);
                }

                if (jsonObject.getString("HubWiFi").equalsIgnoreCase("Connected")) {
                    imgWifiHub.setImageResource(R.drawable.ic_correct);
                } else if (jsonObject.getString("HubWiFi").equalsIgnoreCase("NotConnected")) {
                    imgWifiHub.setImageResource(R.drawable.ic_disconnected);
                } else if (jsonObject.getString("HubWiFi").equalsIgnoreCase("Trying")) {
                    imgWifiHub.setImageResource(R.drawable.ic_connecting);
                } else if (jsonObject.getString("HubWiFi").equalsIgnoreCase("DoesNotExist")) {
                    imgWifiHub.setImageResource(R.drawable.ic_disconnected);
                }

                // The cloud icon needs both HubHttps and HubWss. It shows connected only when both
                // are Connected and connecting only when both are Trying. Any mix, such as
                // Connected with Trying, shows disconnected.
                if (jsonObject.getString("HubHttps").equalsIgnoreCase("Connected") && jsonObject.getString("HubWss").equalsIgnoreCase("Connected")) {
                    imgCloudHub.setImageResource(R.drawable.ic_correct);
                } else if (jsonObject.getString("HubHttps").equalsIgnoreCase("Trying") && jsonObject.getString("HubWss").equalsIgnoreCase("Trying")) {
                    imgCloudHub.setImageResource(R.drawable.ic_connecting);
                } else {
                    imgCloudHub.setImageResource(R.drawable.ic_disconnected);
                }

                // Unlike the other links, a DoesNotExist cooker or hood hides its whole row
                // instead of showing a disconnected icon.
                if (jsonObject.getString("Hubcooker").equalsIgnoreCase("Connected")) {
                    imgCooker.setImageResource(R.drawable.ic_correct);
                    llCooker.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("Hubcooker").equalsIgnoreCase("NotConnected")) {
                    imgCooker.setImageResource(R.drawable.ic_disconnected);
                    llCooker.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("Hubcooker").equalsIgnoreCase("Trying")) {
                    imgCooker.setImageResource(R.drawable.ic_connecting);
                    llCooker.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("Hubcooker").equalsIgnoreCase("DoesNotExist")) {
                    llCooker.setVisibility(View.INVISIBLE);
                }

                if (jsonObject.getString("HubHood").equalsIgnoreCase("Connected")) {
                    imgHood.setImageResource(R.drawable.ic_correct);
                    llHood.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("HubHood").equalsIgnoreCase("NotConnected")) {
                    imgHood.setImageResource(R.drawable.ic_disconnected);
                    llHood.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("HubHood").equalsIgnoreCase("Trying")) {
                    imgHood.setImageResource(R.drawable.ic_connecting);
                    llHood.setVisibility(View.VISIBLE);
                } else if (jsonObject.getString("HubHood").equalsIgnoreCase("DoesNotExist")) {
                    llHood.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the status request by the saved route. SOURCE_ADDRESS equal to
     * BLEConstant.APP_INTERNAL (also the default when unset) means Bluetooth LE; any other value
     * means the cloud. If the route is down, an alert is shown and nothing is sent.
     */
    private void getCommunicationData() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getBluetoothLEService().isDeviceConnected()) {
                byte[] request = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(request);
                // The request's bytes 3 and 4 and the page and category are stored on Unito before
                // sending. These are the same bytes the receiver later compares with the reply's
                // bytes 3 and 4.
                Unito.getInstance().setHighMsg(request[3]);
                Unito.getInstance().setLowMsg(request[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                // A failed BLE write gets the same alert as having no connected device.
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request)) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                }
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            // Either an open socket or an MQTT connection is enough to send through
            // sendMessageToCloud.
            if ((Unito.getInstance().getSocketObject() != null
                    && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] request = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(request);
                Unito.getInstance().setHighMsg(request[3]);
                Unito.getInstance().setLowMsg(request[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_COMMUNICATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(request);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
            }
        }
    }

    /**
     * Unregisters the receiver and drops pending dismiss callbacks on the field handler when the
     * view goes away. Errors from unregistering are logged and ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(runnable);
    }
}
