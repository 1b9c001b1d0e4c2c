/*
 * Lets the user choose which weekdays one of two timers repeats on, then sends the new timer
 * record to the device over BLE or through the cloud and waits for the reply. initializeComponent
 * reads the incoming days and timer number and registers a local "TIMER" broadcast receiver.
 * onSaveClick builds the nine-value tempInterval from the adapter's days and the stored timer.
 * checkHubIsConnectedToWaterSystemForSetData either sends the set request at once or first asks
 * for communication status. The receiver picks the reply handler from the message category left on
 * the Unito singleton by the last request. On ACK it stores the timer, hands the days back to the
 * target fragment and pops the back stack.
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
import com.app.unito.common.ApsTimerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.DaysAdapter;
import com.app.unito.view.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The onDaysSelect callback is unused here; the selection is read from the adapter only when
 * saving and when the device acknowledges.
 */
public class TimerDaysFragment extends BaseFragment  implements DaysAdapter.onDaysSelect {
    /**
     * Seven day flags where 1 means selected and 0 not selected; taken from the arguments or
     * defaulted in bindDays.
     */
    private int[] daysArray;
    /**
     * Compared only against Const.TIMER1; any other value is treated as timer 2 when building
     * requests.
     */
    private int currentTimer;

    private DaysAdapter daysAdapter;
    /**
     * Kept as a field because the reply arrives later in the receiver, which stores it after an
     * ACK and resends it after a status reply.
     */
    private int[] tempInterval;

    /**
     * Starts true, so if a communication reply cannot be parsed or carries an unknown status, the
     * set request is still sent.
     */
    private boolean isHubConnectedToWaterSystem = true;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_add_days;
    }

    @Override
    protected void initializeComponent(View rootView) {
        setupActionBar();
        if (getArguments() != null) {
            // Without arguments daysArray stays null and bindDays falls back to all seven days
            // selected.
            daysArray = getArguments().getIntArray(getString(R.string.key_timer_day_val));
            currentTimer = getArguments().getInt(getString(R.string.key_timer));
        }
        IntentFilter intentFilter = new IntentFilter("TIMER");
        // Registered here and unregistered in onDestroyView; the receiver checks the action
        // "TIMER" again, ignoring case.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        RecyclerView rvDays = rootView.findViewById(R.id.rvDays);
        // Must run before setAdapter because bindDays is what creates daysAdapter.
        bindDays();
        rvDays.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDays.setAdapter(daysAdapter);
        Utils.runLayoutAnimation(rvDays);
    }

    /**
     * Puts the shared header into this screen's state: back and a Save action shown, both logos
     * hidden, title set to the repeat header.
     */
    private void setupActionBar() {
        homeActivity.getLlBack().setVisibility(View.VISIBLE);
        homeActivity.getTvAction().setVisibility(View.VISIBLE);
        homeActivity.getImgLogoLeft().setVisibility(View.GONE);
        homeActivity.getImgLogoRight().setVisibility(View.GONE);
        homeActivity.getTvAction().setText(getString(R.string.lbl_save));
        homeActivity.getTvToolbarHeader().setText(R.string.header_repeat);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The header is reapplied whenever the fragment becomes visible again, since another
        // screen may have changed it while this one was hidden.
        if (!hidden)
            setupActionBar();
    }

    /**
     * Replies are matched by byte layout: bytes 3 and 4 hold the message id pair, byte 6 a payload
     * length and byte 7 either the ACK/NACK code or the start of the payload. Packets that are
     * null, empty or lack extras or an action are ignored.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.getAction() != null) {
                        if (intent.getAction().equalsIgnoreCase("TIMER")) {
                            byte[] deviceDatas = intent.getByteArrayExtra(getString(R.string.key_value));
                            if (deviceDatas != null) {
                                if (deviceDatas.length > 0) {
                                    // The category is whatever the most recent request stored on
                                    // Unito: SET after setTimerRequest, GET after
                                    // getCommunicationData or getHubMacAddress.
                                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {

                                        if (deviceDatas[3] == BLEConstant.MSGID_TIMER1_1 && deviceDatas[4] == BLEConstant.MSGID_TIMER1_2) {
                                            if (deviceDatas[7] == BLEConstant.ACK) {
                                                // The stored timer only changes once the device
                                                // acknowledges, so a NACK leaves the previous timer
                                                // 1 values intact.
                                                Unito.getInstance().setTimer1(tempInterval);
                                                Intent intentTimer = new Intent();
                                                if (daysAdapter != null)
                                                    intentTimer.putExtra(getString(R.string.key_timer_day_val), daysAdapter.getDaysval());
                                                // The result is delivered with REQUEST_CODE_DAYS and
                                                // the screen is popped only when both a target
                                                // fragment and a fragment manager exist; otherwise
                                                // the screen stays open after the save.
                                                if (getTargetFragment() != null && getFragmentManager() != null) {
                                                    getTargetFragment().onActivityResult(TimerFragment.REQUEST_CODE_DAYS, Activity.RESULT_OK, intentTimer);
                                                    getFragmentManager().popBackStack();
                                                }
                                            } else if (deviceDatas[7] == BLEConstant.NACk) {
                                                Utils.displayDialogNormalMessage(getString(R.string.lbl_error), getString(R.string.alert_failed_set_interval), homeActivity);
                                            }
                                        } else if (deviceDatas[3] == BLEConstant.MSGID_TIMER2_1 && deviceDatas[4] == BLEConstant.MSGID_TIMER2_2) {
                                            if (deviceDatas[7] == BLEConstant.ACK) {
                                                // Same handling as timer 1, but the acknowledged
                                                // record is stored as timer 2.
                                                Unito.getInstance().setTimer2(tempInterval);
                                                Intent intentTimer = new Intent();
                                                if (daysAdapter != null)
                                                    intentTimer.putExtra(getString(R.string.key_timer_day_val), daysAdapter.getDaysval());

                                                if (getTargetFragment() != null && getFragmentManager() != null) {
                                                    getTargetFragment().onActivityResult(TimerFragment.REQUEST_CODE_DAYS, Activity.RESULT_OK, intentTimer);
                                                    getFragmentManager().popBackStack();
                                                }
                                            } else if (deviceDatas[7] == BLEConstant.NACk) {
                                                Utils.displayDialogNormalMessage(getString(R.string.lbl_error), getString(R.string.alert_failed_set_interval), homeActivity);
                                            }
                                        }
                                    } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                                        if (deviceDatas[3] == BLEConstant.MSGID_COMMUNICATION_1 && deviceDatas[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                            try {
                                                // Byte 6 gives the payload length and the payload
                                                // starts at index 7; for example a length of 4 takes
                                                // the range 7 to 11, so bytes 7 through 10. A length
                                                // of 0 or 1 skips parsing and keeps the previous
                                                // flag.
                                                if (deviceDatas[6] > 1) {
                                                    byte[] responsebrodcast = Utils.copyOfRange(deviceDatas, 7, (deviceDatas[6] + 7));
                                                    String response = ApsHubStatusService.HubStatusProtocolToJsonString(responsebrodcast);
                                                    if (!TextUtils.isEmpty(response)) {
                                                        // The decoded JSON is cached in shared preferences
                                                        // under COMMUNICATION_RESPONSE before it is
                                                        // inspected.
                                                        Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", response).apply();
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(response);
                                                            // "Connected" sets the flag true, while
                                                            // "NotConnected", "Trying" and "DoesNotExist" set it
                                                            // false, ignoring case. A missing key or any other
                                                            // value leaves the flag unchanged.
                                                            if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                                isHubConnectedToWaterSystem = true;
                                                            } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                                isHubConnectedToWaterSystem = false;
                                                            } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                                isHubConnectedToWaterSystem = false;
                                                            } else if (jsonObject.optString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                                isHubConnectedToWaterSystem = false;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            // This is the second half of a save: after the status
                                            // reply, the pending tempInterval is sent, or the user
                                            // is told the water system is not connected.
                                            if (isHubConnectedToWaterSystem)
                                                setTimerRequest(tempInterval);
                                            else
                                                Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), getActivity());

                                        } else if (deviceDatas[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1 && deviceDatas[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                                            // Six MAC bytes are read from index 7, so the packet
                                            // must be at least 13 bytes long.
                                            byte[] macbyte = new byte[6];
                                            System.arraycopy(deviceDatas, 7, macbyte, 0, 6);
                                            String macAddress = Utils.convertByteToMacAddress(macbyte);
                                            if (!TextUtils.isEmpty(macAddress))
                                                Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_HUB_MAC_ADDRESS", macAddress).apply();

                                            // This reply answers getHubMacAddress from the
                                            // not-provisioned branch of onSaveClick. If the hubs
                                            // now match, the user is asked to retry; otherwise the
                                            // provisioning alert is shown.
                                            if (homeActivity.compareHub())
                                                Utils.displayDialogWithoutTitle(getString(R.string.alert_actionfail_retry), getActivity());
                                            else
                                                Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), getActivity());

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }
    };

    @Override
    public void onDaysSelect() {
        //do nothing
    }

    /**
     * Only the APP_DIRECT destination sends the timer at once. Every other destination first
     * requests communication data, and the receiver sends the timer after the reply.
     */
    private void checkHubIsConnectedToWaterSystemForSetData(int[] tempInterval) {
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT)
            getCommunicationData();
        else
            setTimerRequest(tempInterval);
    }

    /**
     * Sends the MAC request over BLE when SOURCE_ADDRESS is APP_INTERNAL, which is also the
     * default when unset, and through the cloud otherwise. The id bytes, page name and GET
     * category are recorded first so the receiver can match the reply. The local path does nothing
     * if no BLE service exists.
     */
    private void getHubMacAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {//local
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] byteData = BLEConstant.getRequestForHubMacAddress();
                Unito.getInstance().setHighMsg(byteData[3]);
                Unito.getInstance().setLowMsg(byteData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(byteData);//Send command for getdata
            }
        } else {
            byte[] payload = BLEConstant.getRequestForHubMacAddress();
            Unito.getInstance().setHighMsg(payload[3]);
            Unito.getInstance().setLowMsg(payload[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(payload);
        }
    }

    /**
     * Follows the same local-or-cloud choice as getHubMacAddress. The cloud path also requires a
     * connected socket or an MQTT connection, and shows the cloud-not-connected alert when neither
     * is available.
     */
    private void getCommunicationData() {
        boolean mContractorDetailsVisibility;
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {//local
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] byteData = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(byteData);
                Unito.getInstance().setHighMsg(byteData[3]);
                Unito.getInstance().setLowMsg(byteData[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                // The write result is kept so a failed BLE write can show the connect-device
                // alert.
                mContractorDetailsVisibility = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(byteData);//Send command for getdata
                if (!mContractorDetailsVisibility) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                }
            }
        } else if((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) ||Unito.getInstance().isMQTTConnect()){
            byte[] byteData = BLEConstant.getRequestForHubCommunication();

            Utils.bytesToHex(byteData);
            Unito.getInstance().setHighMsg(byteData[3]);
            Unito.getInstance().setLowMsg(byteData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(byteData);
        }
        else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
        }
    }

    /**
     * Builds the timer 1 or timer 2 payload from currentTimer. The SET category is recorded so the
     * receiver treats the reply as an acknowledgement, not status data.
     */
    private void setTimerRequest(int[] tempInterval) {
        boolean mContractorDetailsVisibility;
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {//local
            byte[] byteData = null;
            if (currentTimer == Const.TIMER1)
                byteData = BLEConstant.setRequestForTimer1(tempInterval);
            else
                byteData = BLEConstant.setRequestForTimer2(tempInterval);

            Unito.getInstance().setHighMsg(byteData[3]);
            Unito.getInstance().setLowMsg(byteData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            // The result of the write decides whether the connect-device alert is shown below.
            mContractorDetailsVisibility = Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(byteData);//Send command for setdata

            if (!mContractorDetailsVisibility) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else if (Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected() || Unito.getInstance().isMQTTConnect()) {
            byte[] byteData = null;
            if (currentTimer == Const.TIMER1)
                byteData = BLEConstant.setRequestForTimer1(tempInterval);
            else
                byteData = BLEConstant.setRequestForTimer2(tempInterval);

            Unito.getInstance().setHighMsg(byteData[3]);
            Unito.getInstance().setLowMsg(byteData[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_DAYS);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(byteData);
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), getActivity());
        }
    }

    /**
     * Selects all days when none were passed in and builds the days adapter
     */
    private void bindDays() {
        // A null daysArray means no days were passed in, so a fresh seven-entry array is filled
        // with all days selected.
        if (daysArray == null) {
            daysArray = new int[7];
            loadDays();
        }
        // The adapter is built on daysArray, and getDaysval is later read from it both for the
        // request and for the returned result.
        daysAdapter = new DaysAdapter(homeActivity, daysArray);
        daysAdapter.setOnDaysSelectListner(TimerDaysFragment.this);
        daysAdapter.notifyDataSetChanged();

    }

    /**
     * Marks each of the seven entries as selected.
     */
    private void loadDays() {//0 not select 1 select
        daysArray[0] = 1;
        daysArray[1] = 1;
        daysArray[2] = 1;
        daysArray[3] = 1;
        daysArray[4] = 1;
        daysArray[5] = 1;
        daysArray[6] = 1;
    }

    /**
     * Saving requires a connected device and provisioning permission. Otherwise it branches on
     * pairing and the hub check below.
     */
    public void onSaveClick() {
        if (homeActivity.isDeviceConnected(false)) {
            if (homeActivity.checkProvisioningAllowFunction(false)) {
                // Nine slots: index 0 is the new day value and indexes 1 to 8 are copied unchanged
                // from the stored timer, so only the days are edited here.
                tempInterval = new int[9];
                if (currentTimer == Const.TIMER1) {
                    // The adapter's per-day flags are converted by ApsTimerService into the single
                    // protocol value stored in slot 0.
                    tempInterval[0] = ApsTimerService.DaysArrayToProtocol(daysAdapter.getDaysval());//Days
                    tempInterval[1] = Unito.getInstance().getTimer1()[1];//SchedulerStatus
                    tempInterval[2] =Unito.getInstance().getTimer1()[2];//TimerNum
                    tempInterval[3] =Unito.getInstance().getTimer1()[3];//Year
                    tempInterval[4] =Unito.getInstance().getTimer1()[4];//Month
                    tempInterval[5] =Unito.getInstance().getTimer1()[5];//Date
                    tempInterval[6] =Unito.getInstance().getTimer1()[6];// Operation Min 60, Hours
                    tempInterval[7] =Unito.getInstance().getTimer1()[7];// Operation Hours. 24, Days
                    tempInterval[8] =Unito.getInstance().getTimer1()[8];//Operation Mode


                    checkHubIsConnectedToWaterSystemForSetData(tempInterval);
                }else {
                    // Mirrors the timer 1 branch but copies slots 1 to 8 from the stored timer 2.
                    tempInterval[0] = ApsTimerService.DaysArrayToProtocol(daysAdapter.getDaysval());//Days
                    tempInterval[1] = Unito.getInstance().getTimer2()[1];//SchedulerStatus
                    tempInterval[2] = Unito.getInstance().getTimer2()[2];//TimerNum
                    tempInterval[3] = Unito.getInstance().getTimer2()[3];//Year
                    tempInterval[4] = Unito.getInstance().getTimer2()[4];//Month
                    tempInterval[5] = Unito.getInstance().getTimer2()[5];//Date
                    tempInterval[6] = Unito.getInstance().getTimer2()[6];// OperationMin 60, Hours
                    tempInterval[7] = Unito.getInstance().getTimer2()[7];//Operation Hours. 24, Days
                    tempInterval[8] = Unito.getInstance().getTimer2()[8];//Operation Mode

                    checkHubIsConnectedToWaterSystemForSetData(tempInterval);
                }


            } else {

                // Not paired shows the pairing alert. Paired but with a different hub asks the
                // device for its MAC, with the reply handled in the receiver. Otherwise the
                // provisioning alert is shown.
                if (!homeActivity.checkWaterSystemPaired())
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
            }
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration in initializeComponent so replies no longer reach this
        // fragment after its view is gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }
}
