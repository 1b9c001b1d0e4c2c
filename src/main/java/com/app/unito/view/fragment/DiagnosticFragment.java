/*
 * Shows hub diagnostics in a WebView page loaded from the app's assets, polling the hub once at
 * start and then every 3 seconds. Each poll sends either a hub-communication request, when the
 * identification destination is not APP_DIRECT, or a diagnostic request directly. The request goes
 * over BLE or to the cloud, depending on the saved SOURCE_ADDRESS. Replies arrive as local
 * "DIAGNOSTIC" broadcasts and are sorted by their message id bytes. Each payload is turned into
 * JSON, saved to shared preferences and handed to the page's fillContent. A communication reply
 * sets isHubConnectedToWatreSystem, which decides whether a diagnostic request follows.
 */
package com.app.unito.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsDignosticsService;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseFragment;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticFragment extends BaseFragment {

    private WebView wvData;

    private final Handler handler = new Handler();
    /**
     * Starts true so the first diagnostic request on the BLE path is not blocked before any
     * communication reply has arrived.
     */
    private boolean isHubConnectedToWatreSystem = true;
    /**
     * One failure counter is shared by every send and receive path. Each failed attempt adds 1,
     * and the sixth failure in a row (count reaches 6, so count > 5) resets it to 0 and shows the
     * page's failure state.
     */
    private int count = 0;

    /**
     * Re-posts itself after each run, so polling continues every 3000 ms until onDestroyView
     * removes the callback.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkHubIsConnectedToWaterSystem();
            handler.postDelayed(runnable, 3000);
        }
    };

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_diagnostics;
    }

    @Override
    protected void initializeComponent(View baseView) {
        IntentFilter intentFilter = new IntentFilter("DIAGNOSTIC");
        // Registered here and unregistered in onDestroyView, so replies are handled only while
        // this view exists.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        setupActionBar();
        wvData = baseView.findViewById(R.id.wvData);
        WebSettings settings = wvData.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        wvData.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // The first request goes out at once; the runnable posted below handles every later one.
        checkHubIsConnectedToWaterSystem();
        wvData.loadUrl("file:///android_asset/diagnostics.html");
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Sets the host activity's shared toolbar for this screen. Any exception, such as a missing
     * view, is only printed.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvToolbarHeader().setText(R.string.header_diagnostics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hidden fragments keep their views, so the toolbar is set again whenever this one is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupActionBar();
        }
    }

    private void checkHubIsConnectedToWaterSystem() {
        // Any destination other than APP_DIRECT first checks whether the hub reaches the water
        // system. APP_DIRECT goes straight to the diagnostic request.
        if (BLEConstant.getDestinationAddressForIdentification() != (BLEConstant.APP_DIRECT)) {
            getCommunicationData();
        } else {
            getDiagnosticData();
        }
    }

    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without extras or with another action are ignored. A null action would throw
            // from requireNonNull.
            if (intent != null && intent.getExtras() != null) {
                if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("DIAGNOSTIC")) {
                    byte[] responseByteArray = intent.getByteArrayExtra(getString(R.string.key_value));
                    if (responseByteArray != null && responseByteArray.length > 0) { //if response at least of one byte
                        // The message category is global on Unito and is set to TYPE_GET by both
                        // request methods, so replies arriving while another category is active
                        // are skipped.
                        if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                            try {
                                // Bytes 3 and 4 carry the message id. A reply shorter than five
                                // bytes throws IndexOutOfBoundsException, which the outer catch
                                // prints and ignores.
                                if (responseByteArray[3] == BLEConstant.MSGID_DIAGNOSTIC_1 && responseByteArray[4] == BLEConstant.MSGID_DIAGNOSTIC_2) { //check for diagnostic response
                                    // Byte 6 holds the payload length and the payload starts at
                                    // index 7. A length byte of 10 gives the range 7 to 17.
                                    byte[] newByteArray = Utils.copyOfRange(responseByteArray, 7, responseByteArray[6] + 7); //payload of the response
                                    String responseString = ApsDignosticsService.DagnosticProtocolToJsonString(newByteArray);
                                    if (!TextUtils.isEmpty(responseString)) {
                                        Unito.getInstance().getSharedPreferences().edit().putString("DIAGNOSTIC_RESPONSE", responseString).apply();
                                        // cameOk true tells the page that real data arrived. The
                                        // same JSON is also kept under DIAGNOSTIC_RESPONSE.
                                        loadWebview(responseString,true,false);
                                    }
                                } else if (responseByteArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && responseByteArray[4] == BLEConstant.MSGID_COMMUNICATION_2) { //check for hub communication response
                                    try {
                                        // A length of 0 or 1 skips parsing, leaving the connection
                                        // flag as it was.
                                        if (responseByteArray[6] > 1) {
                                            byte[] newByteArray = Utils.copyOfRange(responseByteArray, 7, responseByteArray[6] + 7); //payload of the response
                                            String responseString = ApsHubStatusService.HubStatusProtocolToJsonString(newByteArray);
                                            if (!TextUtils.isEmpty(responseString)) {
                                                Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", responseString).apply();
                                                try {
                                                    JSONObject jsonObject = new JSONObject(responseString);
                                                    // Only these four values change the flag. A missing
                                                    // key makes optString return an empty string, so any
                                                    // other value keeps the previous state.
                                                    if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                        isHubConnectedToWatreSystem = true;
                                                    } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (IndexOutOfBoundsException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // Runs even when parsing failed, so the decision uses the last
                                    // known flag. A connected hub triggers a diagnostic request
                                    // right away, outside the polling timer.
                                    if (isHubConnectedToWatreSystem) {
                                        getDiagnosticData();
                                    } else {
                                        count++;
                                        if (count > 5) {
                                            count = 0;
                                            loadWebview("",false, false);
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends the hub-communication request, or counts a failure when no link is available.
     */
    private void getCommunicationData() {
        // APP_INTERNAL, which is also the default when nothing is saved, means BLE. Any other
        // source address goes through the cloud.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // BLE needs a running service and a device object for the saved
            // CONNECTED_DEVICE_ADDRESS.
            if (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getMapDeviceObject().get(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) != null) {
                byte[] writeCharData = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(writeCharData);
                // The request's id bytes 3 and 4, the page name and the category are stored on the
                // Unito instance before writing. The receiver's TYPE_GET check reads that category
                // back.
                Unito.getInstance().setHighMsg(writeCharData[3]);
                Unito.getInstance().setLowMsg(writeCharData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_DIAGNOSTIC);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(writeCharData);
            } else {
                count++;
                if (count > 5) {
                    count = 0;
                    loadWebview("",false, false);
                }
            }
        } else {
            // The cloud path needs a connected socket or an MQTT connection.
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] writeCharData = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(writeCharData);
                Unito.getInstance().setHighMsg(writeCharData[3]);
                Unito.getInstance().setLowMsg(writeCharData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_DIAGNOSTIC);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(writeCharData);
            } else {
                count++;
                if (count > 5) {
                    count = 0;
                    loadWebview("",false, false);
                }
            }
        }
    }

    /**
     * Passes five arguments to the page's fillContent: the response JSON, the saved language code
     * (default "en"), cameOk, isDebug and the BLE names. Every string is escaped first. All calls
     * here pass isDebug false, and failures pass an empty response with cameOk false.
     */
    private void loadWebview(String dignoticResponse,boolean cameOk,boolean isDebug) {
        wvData.loadUrl("javascript:fillContent('" + escapeJs(dignoticResponse) + "','" + escapeJs(Unito.getInstance().getSharedPreferences().getString("LANGUAGE_CODE", "en")) + "'," + cameOk + "," + isDebug + ",'" + escapeJs(PREF.getBLENames()) + "')");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. A null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Mirrors getCommunicationData but sends the diagnostic request.
     */
    private void getDiagnosticData() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // On BLE the hub must also be marked connected to the water system, otherwise this
            // counts as a failure.
            if (Unito.getInstance().getBluetoothLEService() != null && Unito.getInstance().getMapDeviceObject().get(Unito.getInstance().getSharedPreferences().getString("CONNECTED_DEVICE_ADDRESS", "")) != null && isHubConnectedToWatreSystem) {
                byte[] writeCharData = BLEConstant.getRequestForDiagnostic();
                Utils.bytesToHex(writeCharData);
                Unito.getInstance().setHighMsg(writeCharData[3]);
                Unito.getInstance().setLowMsg(writeCharData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_DIAGNOSTIC);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(writeCharData);
            } else {
                count++;
                if (count > 5) {
                    count = 0;
                    loadWebview("",false, false);
                }
            }
        } else {
            // On the cloud path the connection flag is checked only with the socket. An MQTT
            // connection alone is enough to send.
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected() && isHubConnectedToWatreSystem) || Unito.getInstance().isMQTTConnect()) {
                byte[] writeCharData = BLEConstant.getRequestForDiagnostic();
                Utils.bytesToHex(writeCharData);
                Unito.getInstance().setHighMsg(writeCharData[3]);
                Unito.getInstance().setLowMsg(writeCharData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_DIAGNOSTIC);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(writeCharData);
            } else {
                count++;
                if (count > 5) {
                    count = 0;
                    loadWebview("",false, false);
                }
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops both reply handling and polling, so neither reaches the destroyed WebView.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        handler.removeCallbacks(runnable);
    }
}
