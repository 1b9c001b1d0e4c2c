/*
 * Lets the user pick the weekdays on which sterilization runs, then sends that schedule to the
 * device over Bluetooth LE or the cloud, along with the hour and minute passed in the arguments.
 * Saving goes through setSterialization, which checks connection and provisioning and encodes the
 * days and time. For non-direct targets it then asks the hub whether its water system is connected
 * before sending the schedule. Replies arrive as local broadcasts with action STERIALIZATION, and
 * the receiver picks its branch from the message category stored in the Unito singleton, so each
 * request sets that category before it is written. An acknowledged SET reply stores the days,
 * hands them to the target fragment and pops this screen.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.ApsSterilizerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.DaysAdapter;
import com.app.unito.view.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SterializationDaysFragment extends BaseFragment implements DaysAdapter.onDaysSelect {

    private RecyclerView rvDays;
    private DaysAdapter daysAdapter;
    /**
     * Initial selection from the arguments, one int per weekday; when absent, bindDays creates
     * seven entries all set to 1.
     */
    private int daysArray[];
    /**
     * Hour and minute default to 0 when the arguments lack them; this screen never edits them, it
     * only encodes them into timeValue.
     */
    private int hour;
    private int min;
    /**
     * Snapshot of the adapter's day flags taken at save time; the ACK handler stores this snapshot
     * in Unito.
     */
    private int[] tempInterval;
    /**
     * The encoded days and time are kept in fields so the receiver can send the SET request after
     * the hub's communication reply arrives.
     */
    private int daysValue;
    private int timeValue;
    /**
     * Starts true and changes only when a communication reply parses; a reply with no usable
     * payload leaves the previous value to decide whether the SET is sent.
     */
    private boolean isHubConnectedToWatreSystem = true;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // Broadcasts without extras carry no payload and are ignored.
            if (data == null || data.getExtras() == null) {
                return;
            }
            if (data.getAction().equalsIgnoreCase("STERIALIZATION")) {
                byte[] dataManager = data.getByteArrayExtra(getString(R.string.key_value));
                if (dataManager != null && dataManager.length > 0) {
                    // The category was set by whichever request went out last, so it tells which
                    // kind of reply this is.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                        // Bytes 3 and 4 carry the message id, matching the high and low bytes
                        // recorded when the request was built.
                        if (dataManager[3] == BLEConstant.MSGID_STERILIZATION_1 && dataManager[4] == BLEConstant.MSGID_STERILIZATION_2) {
                            // Byte 7 of a SET reply holds the device's ACK or NACK.
                            if (dataManager[7] == BLEConstant.ACK) {
                                Unito.getInstance().setSterializationDays(tempInterval);
                                Intent resultIntent = new Intent();
                                if (daysAdapter != null) {
                                    resultIntent.putExtra(getString(R.string.key_timer_day_val), daysAdapter.getDaysval());
                                }
                                // Without a target fragment or fragment manager the result is not
                                // delivered and the screen stays open.
                                if (getTargetFragment() != null && getFragmentManager() != null) {
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                                    getFragmentManager().popBackStack();
                                }
                            } else if (dataManager[7] == BLEConstant.NACk) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_sterilization), getActivity());
                            }
                        }
                    } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        if (dataManager[3] == BLEConstant.MSGID_COMMUNICATION_1 && dataManager[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                            try {
                                // Byte 6 is the payload length; for example 10 copies indices 7 to
                                // 16. The byte is signed, so only lengths 2 to 127 pass this test.
                                if (dataManager[6] > 1) {
                                    byte[] newdata = Utils.copyOfRange(dataManager, 7, (int) dataManager[6] + 7);
                                    String convertedString = ApsHubStatusService.HubStatusProtocolToJsonString(newdata);
                                    if (!TextUtils.isEmpty(convertedString)) {
                                        // The decoded status is saved under COMMUNICATION_RESPONSE
                                        // before its HubWaterSystem field is read.
                                        Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", convertedString).apply();
                                        try {
                                            JSONObject jsonObject = new JSONObject(convertedString);
                                            // Connected sets the flag true, and the three other
                                            // listed states set it false; any other value leaves
                                            // it as it was, and a missing key throws
                                            // JSONException, which is caught with the flag
                                            // unchanged.
                                            if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                isHubConnectedToWatreSystem = true;
                                            } else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                isHubConnectedToWatreSystem = false;
                                            }else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                isHubConnectedToWatreSystem = false;
                                            }else if (jsonObject.getString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                isHubConnectedToWatreSystem = false;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                            }
                            // This check runs even when parsing failed, so the SET can still be
                            // sent on the flag's earlier value.
                            if (isHubConnectedToWatreSystem) {
                                setSterializationRequest(daysValue, timeValue);
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), getActivity());
                            }
                        } else if (dataManager[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1 && dataManager[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                            // The hub MAC is the six bytes starting at index 7.
                            byte[] banData = new byte[6];
                            System.arraycopy(dataManager, 7, banData, 0, 6);
                            String mac = Utils.convertByteToMacAddress(banData);
                            if (!TextUtils.isEmpty(mac)) {
                                Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_HUB_MAC_ADDRESS", mac).apply();
                            }
                            // Either way no schedule is sent here; the user only gets a retry
                            // prompt or the provisioning notice, depending on compareHub.
                            if (homeActivity.compareHub()) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_actionfail_retry),getActivity());
                            } else {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction),getActivity());
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_add_days;
    }

    @Override
    protected void initializeComponent(View view) {
        if (getArguments() != null) {
            daysArray = getArguments().getIntArray(getString(R.string.key_sterialization_day_val));
            hour = getArguments().getInt(getString(R.string.key_sterialization_hour), 0);
            min = getArguments().getInt(getString(R.string.key_sterialization_min), 0);
        }
        // Registered here and unregistered in onDestroyView, so replies are handled only while
        // this view exists.
        IntentFilter intentFilter = new IntentFilter("STERIALIZATION");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        setupActionBar();
        rvDays = view.findViewById(R.id.days_rv);
        bindDays();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Toolbar views belong to homeActivity, so this screen's header and Cancel/Save labels are
        // set again each time it becomes visible.
        if (!hidden)
            setupActionBar();

    }

    private void setupActionBar() {
        homeActivity.getTvToolbarHeader().setText(getString(R.string.header_repeat));
        homeActivity.getImgLogoLeft().setVisibility(View.GONE);
        homeActivity.getTvAction().setVisibility(View.VISIBLE);
        homeActivity.getTvLeftAction().setText(R.string.label_cancel);
        homeActivity.getLlBack().setVisibility(View.VISIBLE);
        homeActivity.getImgLogoRight().setVisibility(View.GONE);
        homeActivity.getTvAction().setText(R.string.lbl_save);
    }

    /**
     * daysAdapter is always set once bindDays has run in initializeComponent; its current flags
     * are copied before encoding.
     */
    public void onDoneClick() {
        tempInterval = daysAdapter.getDaysval();
        setSterialization();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDaysSelect() {

    }

    public void setSterialization() {
        if (homeActivity.isDeviceConnected(false)) {
            // When provisioning is refused, the causes are checked in order: an unpaired water
            // system, then a different hub, then a general provisioning notice.
            if (homeActivity.checkProvisioningAllowFunction(false)) {
                daysValue = ApsSterilizerService.DaysArrayToProtocol(tempInterval);
                timeValue = ApsSterilizerService.SterilizerDisplayTimeToProtocol(new int[]{hour, min});
                checkHubIsConnectedToWaterSystemForSetData(daysValue, timeValue);
            } else if(!homeActivity.checkWaterSystemPaired()){
                Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
            } else if (!homeActivity.compareHub()) {
                // The hub MAC is fetched so the GET MAC branch of the receiver can store it and
                // report whether the action may be retried.
                getHubMacAddress();
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
            }
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        }

    }

    private void getHubMacAddress(){
        // The SOURCE_ADDRESS preference, defaulting to APP_INTERNAL, chooses Bluetooth LE over the
        // cloud.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytes = BLEConstant.getRequestForHubMacAddress();
                // The expected message id and the GET category are recorded before sending so the
                // receiver can route the reply.
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes);
            }
        } else {
            byte[] bytes = BLEConstant.getRequestForHubMacAddress();
            Unito.getInstance().setHighMsg(bytes[3]);
            Unito.getInstance().setLowMsg(bytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytes);
        }
    }

    // Only a direct connection skips the hub's water system check
    private void checkHubIsConnectedToWaterSystemForSetData(int days, int timeValue) {
        int target = BLEConstant.getDestinationAddressForIdentification();
        if(target != BLEConstant.APP_DIRECT){
            getCommunicationData();
        } else {
            setSterializationRequest(days, timeValue);
        }
    }

    /**
     * Asks the hub for its communication status; the receiver's GET branch parses the reply and
     * decides whether to send the schedule.
     */
    private void getCommunicationData() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytes = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(bytes);
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                // A failed Bluetooth write shows the connect-device alert and no reply will
                // follow.
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes)) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                }
            }
        } else {
            // The cloud path needs either a connected socket or an MQTT connection; otherwise the
            // cloud-not-connected alert is shown.
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] bytes = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(bytes);
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(bytes);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
            }
        }
    }

    /**
     * Builds and sends the SET request with time before days in the builder's arguments, and marks
     * the category SET so the receiver checks for ACK or NACK.
     */
    private void setSterializationRequest(int days, int timeValue) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] setRequestForSet24HState = BLEConstant.setRequestForSterialization(timeValue, days);
            Unito.getInstance().setHighMsg(setRequestForSet24HState[3]);
            Unito.getInstance().setLowMsg(setRequestForSet24HState[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(setRequestForSet24HState)) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] setRequestForSet24HState = BLEConstant.setRequestForSterialization(timeValue, days);
                Unito.getInstance().setHighMsg(setRequestForSet24HState[3]);
                Unito.getInstance().setLowMsg(setRequestForSet24HState[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_SET);
                Unito.getInstance().sendMessageToCloud(setRequestForSet24HState);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
            }
        }
    }

    private void bindDays() {
        // Both branches attach the same adapter and layout; the else branch first creates a
        // default seven-day array.
        if (daysArray != null) {
            daysAdapter = new DaysAdapter(getActivity(), daysArray);
            daysAdapter.setOnDaysSelectListner(this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            rvDays.setLayoutManager(linearLayoutManager);
            rvDays.setAdapter(daysAdapter);
        } else {
            daysArray = new int[7];
            loadDays();
            daysAdapter = new DaysAdapter(getActivity(), daysArray);
            daysAdapter.setOnDaysSelectListner(this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            rvDays.setLayoutManager(linearLayoutManager);
            rvDays.setAdapter(daysAdapter);
        }
    }

    // By default every day of the week is selected
    private void loadDays() {
        daysArray[0] = 1;
        daysArray[1] = 1;
        daysArray[2] = 1;
        daysArray[3] = 1;
        daysArray[4] = 1;
        daysArray[5] = 1;
        daysArray[6] = 1;
    }


}
