/*
 * Shows and edits a weekly sterilization schedule: a set of days and a time of day, exchanged with
 * a device as byte messages over BLE or through the cloud. Each request method records the message
 * id and a GET or SET category on the shared Unito singleton and then sends its bytes. Replies
 * come back as local "STERIALIZATION" broadcasts, and the receiver uses that category to decide
 * how to parse them. When the destination is not APP_DIRECT, a hub communication status request
 * goes out first, and its reply then continues with the pending get or set depending on
 * isRequestForSetData. Days and time are chosen in child fragments whose results come back through
 * onActivityResult.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.ApsSterilizerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.custom.custom_numberpicker.OnValueChangeListener;
import com.app.unito.custom.custom_numberpicker.WheelPicker;
import com.app.unito.model.TimerDayNameModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.IntervalTimeAdapter;
import com.app.unito.view.adapter.TimerDayNameAdapter;
import com.app.unito.view.base.BaseFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SterilizationFragment extends BaseFragment implements TimerDayNameAdapter.OnClickEvent {
    private LinearLayout llDays;
    private android.widget.TextView tvDays;
    private androidx.appcompat.widget.AppCompatTextView tvTime;
    private com.google.android.material.button.MaterialButton btnSetTime;
    private com.app.unito.custom.custom_numberpicker.WheelPicker npHour;
    private long lastClickedTime = 0;
    /**
     * days holds one flag per weekday, where 1 means selected; time holds [hour, minute]. Both are
     * cached on Unito after a device reply or an ACK.
     */
    private int[] days, time;
    /**
     * daysValue and timeValue are the protocol encodings saved by setSterialization, so the
     * communication status reply can still send them after the round trip.
     */
    private int hour = 0, min = 0, daysValue;
    /**
     * Read when the hub communication reply arrives, to choose between sending the pending set and
     * only fetching the current values.
     */
    private boolean isRequestForSetData = false;
    /**
     * Starts true and changes only when a communication reply carries a recognised HubWaterSystem
     * value, so direct connections are never blocked by it.
     */
    private boolean isHubConnectedToWatreSystem = true;
    private RecyclerView rvDays;
    private TimerDayNameAdapter timerDayNameAdapter1;
    /**
     * Wheel labels in 15-minute steps, from 00:00 to 05:00 and then from 22:00 to 23:45, which is
     * 29 entries, so the picker's max index is 28.
     */
    final String[] interval = new String[]{"00:00", "00:15", "00:30", "00:45", "01:00", "01:15", "01:30", "01:45", "02:00", "02:15", "02:30", "02:45", "03:00", "03:15", "03:30", "03:45", "04:00", "04:15", "04:30", "04:45", "05:00", "22:00", "22:15", "22:30", "22:45", "23:00", "23:15", "23:30", "23:45"};
    private int timeValue;

    private final ArrayList<TimerDayNameModel> timerDayNameModels1 = new ArrayList<>();


    public static int REQUEST_CODE_DAYS = 1;
    public static int REQUEST_CODE_TIME = 2;
    /**
     * Handles replies for this screen; it is registered only while the fragment is shown, because
     * onHiddenChanged and onDestroyView unregister it.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                String Action = intent.getAction();
                // A broadcast with extras but no action fails here at once, before any comparison
                // is made.
                Objects.requireNonNull(Action);
                if (Action.equalsIgnoreCase("STERIALIZATION")) {

                    byte[] intentMsgArray = intent.getByteArrayExtra(getString(R.string.key_value));
                    if (intentMsgArray != null && intentMsgArray.length > 0) {
                        // The category was set by whichever request went out last, so a GET reply
                        // is parsed as data and a SET reply as an acknowledgement.
                        if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                            try {
                                // Bytes 3 and 4 form the message id; the same two positions of
                                // each outgoing request are stored as high and low msg.
                                if (intentMsgArray[3] == BLEConstant.MSGID_STERILIZATION_1 && intentMsgArray[4] == BLEConstant.MSGID_STERILIZATION_2) {
                                    // Byte 7 carries the encoded days and byte 8 the encoded time;
                                    // both are decoded into arrays, cached globally and shown.
                                    days = ApsSterilizerService.DaysProtocolToArr(intentMsgArray[7]);
                                    time = ApsSterilizerService.SterilizerTimeProtocolToDisplay(intentMsgArray[8]);

                                    Unito.getInstance().setSterializationTime(time);
                                    Unito.getInstance().setSterializationDays(days);
                                    loadDays();
                                    loadTime();
                                } else if (intentMsgArray[3] == BLEConstant.MSGID_COMMUNICATION_1 && intentMsgArray[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                    try {
                                        // Byte 6 is used as the payload length, so the status
                                        // payload is bytes 7 up to 7 + length; a length of 0 or 1
                                        // skips parsing and keeps the previous flag.
                                        if (intentMsgArray[6] > 1) {
                                            String response = ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(intentMsgArray, 7, 7 + intentMsgArray[6]));
                                            if (!TextUtils.isEmpty(response)) {
                                                // The raw status JSON is kept in shared preferences
                                                // under COMMUNICATION_RESPONSE, before the fields
                                                // are checked.
                                                Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", response).apply();
                                                try {
                                                    JSONObject hubStatusJson = new JSONObject(response);
                                                    //check the Hub Connected to Water System
                                                    if (hubStatusJson.getString("HubWaterSystem").equalsIgnoreCase("Connected")) {
                                                        isHubConnectedToWatreSystem = true;
                                                    } else if (hubStatusJson.getString("HubWaterSystem").equalsIgnoreCase("NotConnected")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    } else if (hubStatusJson.getString("HubWaterSystem").equalsIgnoreCase("Trying")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    } else if (hubStatusJson.getString("HubWaterSystem").equalsIgnoreCase("DoesNotExist")) {
                                                        isHubConnectedToWatreSystem = false;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (IndexOutOfBoundsException | NullPointerException ep) {
                                        ep.printStackTrace();
                                    }
                                    // Finishes the two-step flow: the status check ran first, and
                                    // this branch now sends whichever request was pending.
                                    if (isHubConnectedToWatreSystem) {
                                        if (isRequestForSetData) {
                                            setSterializationRequest(daysValue, timeValue);
                                        } else {
                                            getSterilizationRes();
                                        }
                                    } else {
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), getActivity());
                                    }
                                } else if (intentMsgArray[3] == BLEConstant.MSGID_HUB_MAC_ADDRESS_1 && intentMsgArray[4] == BLEConstant.MSGID_HUB_MAC_ADDRESS_2) {
                                    // Bytes 7 to 12 hold the six MAC bytes; a reply shorter than
                                    // 13 bytes throws inside System.arraycopy and is caught below.
                                    byte[] macAddress = new byte[6];
                                    System.arraycopy(intentMsgArray, 7, macAddress, 0, macAddress.length);
                                    String macAddressNew = Utils.convertByteToMacAddress(macAddress);
                                    if (!TextUtils.isEmpty(macAddressNew)) {
                                        Unito.getInstance().getSharedPreferences().edit().putString("CONNECTED_HUB_MAC_ADDRESS", macAddressNew).apply();
                                    }
                                    // compareHub runs after the new address is stored, so it
                                    // compares against the address just received. A match gives a
                                    // retry prompt, and a mismatch gives the provisioning message.
                                    if (homeActivity.compareHub()) {
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_actionfail_retry), getActivity());
                                    } else {
                                        Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), getActivity());
                                    }
                                }

                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                            if (intentMsgArray[3] == BLEConstant.MSGID_STERILIZATION_1 && intentMsgArray[4] == BLEConstant.MSGID_STERILIZATION_2) {
                                // On ACK, the fields set by setSterialization become the cached
                                // schedule; on NACk only a failure dialog is shown and the cache
                                // is left as it was.
                                if (intentMsgArray[7] == BLEConstant.ACK) {
                                    Unito.getInstance().setSterializationTime(time);
                                    Unito.getInstance().setSterializationDays(days);
                                    Utils.displayDialogWithoutTitle(getString(R.string.lbl_done), getActivity());
                                } else if (intentMsgArray[7] == BLEConstant.NACk) {
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_sterilization), getActivity());
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_sterilization;
    }

    @Override
    protected void initializeComponent(View view) {
        // The receiver is registered before any request is sent, so the reply to the initial get
        // below is caught.
        setupActionBar();
        //Register Receiver
        IntentFilter intentFilter = new IntentFilter("STERIALIZATION");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);

        view.findViewById(R.id.ll_actionbar_down).setOnClickListener(this);
        npHour = view.findViewById(R.id.np_hh);
        tvDays = view.findViewById(R.id.tv_days);
        llDays = view.findViewById(R.id.ll_actionbar_down);
        tvDays.setOnClickListener(this);
        llDays.setOnClickListener(this);
        tvTime = view.findViewById(R.id.tv_time);
        btnSetTime = view.findViewById(R.id.btn_set_time);
        rvDays = view.findViewById(R.id.rv_days);
        btnSetTime.setOnClickListener(this);
        rvDays.setLayoutManager(new LinearLayoutManager(homeActivity));
        timerDayNameAdapter1 = new TimerDayNameAdapter(timerDayNameModels1, this, true);
        timerDayNameAdapter1.isSelectedTimeNow(true);
        rvDays.setAdapter(timerDayNameAdapter1);
        Utils.runLayoutAnimation(rvDays);
        // The max value is set to the last label index before the adapter is attached, so every
        // interval entry can be reached.
        npHour.setMaxValue(interval.length - 1);
        npHour.setAdapter(new IntervalTimeAdapter(interval), true);
        npHour.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(WheelPicker picker, String oldVal, String newVal) {
                // A label such as "01:45" splits into hour 1 and minute 45; these fields are what
                // the time fragment and setSterialization read.
                String[] IntervalStartArray = newVal.split(":");
                if (IntervalStartArray.length > 0) {
                    hour = Integer.parseInt(IntervalStartArray[0]);
                    min = Integer.parseInt(IntervalStartArray[1]);
                }
            }
        });
        // Starts from the values Unito cached earlier, so the screen shows the last known schedule
        // before the device replies.
        if (Unito.getInstance().getSterializationDays() != null) {
            days = Unito.getInstance().getSterializationDays();
        }
        if (Unito.getInstance().getSterializationTime() != null) {
            time = Unito.getInstance().getSterializationTime();
        }
        loadDays();
        loadTime();

        //check Hub is Connected to water system
        checkHubIsConnectedToWaterSystemForGetData();

    }

    /**
     * Any exception from the activity's toolbar views is caught and printed, so a layout without
     * one of them does not stop the fragment from loading.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvLeftAction().setText(R.string.lbl_back);
            homeActivity.getTvToolbarHeader().setText(R.string.lbl_sterilization_time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce: taps within 1000 ms of the last accepted tap are ignored. For example, taps at
        // 5000 ms and 5600 ms give a gap of 600, so the second one is dropped.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1_000) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();
        if (v == tvDays || v == llDays) {
            addDays();
        } else if (v.getId() == btnSetTime.getId()) {
            openTimeFragment();
        }
    }

    private void openTimeFragment() {
        // The current wheel hour and minute seed the time editor, and its result returns with
        // REQUEST_CODE_TIME.
        Fragment fSterilizationAddTimeFragment = SterilizationAddTimeFragment.Companion.newInstance(hour, min);
        fSterilizationAddTimeFragment.setTargetFragment(this, REQUEST_CODE_TIME);
        addFragment(R.id.container, this, fSterilizationAddTimeFragment, false, false);
    }


    private void checkHubIsConnectedToWaterSystemForGetData() {
        // Any destination other than APP_DIRECT goes through the hub, so the hub's water-system
        // link is checked before the sterilization get.
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            //GET Hub Communication status
            isRequestForSetData = false;
            getCommunicationData();
        } else {
            //Direct Communication
            getSterilizationRes();
        }
    }

    private void checkHubIsConnectedToWaterSystemForSetData(int daysVal, int Timeval) {
        // The flag is set before the status request, because the receiver reads it when the status
        // reply arrives.
        isRequestForSetData = true;
        // With MQTT connected, the status check is skipped and the set goes out at once, even on a
        // hub route.
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT && !Unito.getInstance().isMQTTConnect()) {
            //GET Hub Communication status
            getCommunicationData();
        } else {
            //Direct Communication
            setSterializationRequest(daysVal, Timeval);
        }
    }

    private void getCommunicationData() {
        // The SOURCE_ADDRESS preference picks the transport: APP_INTERNAL sends over BLE, and
        // anything else goes to the cloud. A missing key counts as APP_INTERNAL.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            // If there is no BLE service, nothing is sent and no dialog is shown.
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytes = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(bytes);
                // Records the request's message id bytes and the GET category, which the receiver
                // uses to pick the communication-status branch.
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes)) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
                }
            }
        } else {
            // The cloud path sends only when the socket is connected or MQTT is up; otherwise it
            // reports that the cloud is not connected.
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
     * Asks for the hub's MAC address; the reply branch stores it and shows a dialog based on
     * compareHub.
     */
    private void getHubMacAddress() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytes = BLEConstant.getRequestForHubMacAddress();
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes);
            }
        } else {
            // Unlike getCommunicationData, this cloud path sends without checking the socket or
            // MQTT state.
            byte[] bytes = BLEConstant.getRequestForHubMacAddress();
            Unito.getInstance().setHighMsg(bytes[3]);
            Unito.getInstance().setLowMsg(bytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytes);
        }
    }

    /**
     * Requests the current schedule; the reply's bytes 7 and 8 are decoded by the receiver's
     * sterilization branch.
     */
    private void getSterilizationRes() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] bytes = BLEConstant.getRequestForSterialization();
                Unito.getInstance().setHighMsg(bytes[3]);
                Unito.getInstance().setLowMsg(bytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytes = BLEConstant.getRequestForSterialization();
            Unito.getInstance().setHighMsg(bytes[3]);
            Unito.getInstance().setLowMsg(bytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(bytes);
        }
    }

    /**
     * The parameters are already in protocol form. They are passed to the builder as time first
     * and then days.
     */
    private void setSterializationRequest(int days, int time) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] bytes = BLEConstant.setRequestForSterialization(time, days);
            Unito.getInstance().setHighMsg(bytes[3]);
            Unito.getInstance().setLowMsg(bytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            // The SET category makes the receiver treat the reply's byte 7 as ACK or NACk instead
            // of as data.
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(bytes)) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] bytes = BLEConstant.setRequestForSterialization(time, days);
            Unito.getInstance().setHighMsg(bytes[3]);
            Unito.getInstance().setLowMsg(bytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_STERIALIZATION);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(bytes);
        }
    }


    private void loadDays() {
        if (this.days != null) {
            StringBuilder daysText = new StringBuilder();
            for (int i = 0; i < this.days.length; i++) {
                // Collects the name of each day flagged 1. If days[1] and days[3] are set, the
                // builder holds " , A , B", and substring(3) drops the first separator to give "A
                // , B".
                if (this.days[i] == 1) {
                    daysText.append(" , ").append(Utils.getDaysString(i, getActivity()));
                }
            }
            // When no day is selected, tvDays keeps whatever text it showed before.
            if (daysText.length() > 0) {
                String day = daysText.substring(3);
                tvDays.setText(day);
            }
        }
        String[] Days = getResources().getStringArray(R.array.days);
        timerDayNameModels1.clear();
        // The days string array is indexed in step with days, so it needs at least as many entries
        // as days has.
        for (int i = 0; days != null && i < days.length; i++) {
            timerDayNameModels1.add(new TimerDayNameModel(Days[i], days[i] == 1));
        }
        timerDayNameAdapter1.notifyDataSetChanged();
    }

    private void loadTime() {
        if (time != null && time.length > 0) {
            this.hour = time[0];
            this.min = time[1];
            // The wheel is set from the formatted label; for example, hour 22 and minute 15 give
            // "22:15", which matches an interval entry.
            npHour.setValue(getStringBasedOnHHMM(this.hour, this.min));
            tvTime.setText(getStringBasedOnHHMM(this.hour, this.min));
        }
    }

    /**
     * Encodes the selected days and the wheel time and starts the set flow, but only when a device
     * is connected and provisioning allows it.
     */
    public void setSterialization() {
        if (homeActivity.isDeviceConnected(false)) {
            if (homeActivity.checkProvisioningAllowFunction(false)) {
                // The protocol values are stored in fields because, on a hub route, the
                // communication reply sends them later.
                this.daysValue = ApsSterilizerService.DaysArrayToProtocol(days);
                // The current wheel selection goes into a new time array, so the cached one
                // changes only when the receiver caches this array on ACK.
                this.time = new int[]{this.hour, this.min};
                this.timeValue = ApsSterilizerService.SterilizerDisplayTimeToProtocol(time);
                checkHubIsConnectedToWaterSystemForSetData(this.daysValue, this.timeValue);
            } else {
                // When provisioning is refused, the cause is narrowed in order: water system not
                // paired, then a different hub (which triggers a MAC address request), then a
                // plain provisioning message.
                if (!homeActivity.checkWaterSystemPaired()) {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
                } else if (!homeActivity.compareHub()) {
                    getHubMacAddress();
                } else {
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
                }
            }
        } else {
            // Reached when no device is connected, so nothing is encoded or sent.
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
        }


    }

    private void addDays() {
        Fragment fSterializationDaysFragment = new SterializationDaysFragment();
        Bundle bundle = new Bundle();
        // A clone is passed, so the days fragment's edits reach this screen only through its
        // result intent.
        int daysArray[] = this.days.clone();
        bundle.putIntArray(getString(R.string.key_sterialization_day_val), daysArray);
        bundle.putInt(getString(R.string.key_sterialization_hour), hour);
        bundle.putInt(getString(R.string.key_sterialization_min), min);
        fSterializationDaysFragment.setArguments(bundle);
        // The chosen days come back through onActivityResult with REQUEST_CODE_DAYS.
        fSterializationDaysFragment.setTargetFragment(this, REQUEST_CODE_DAYS);
        addFragment(R.id.container, this, fSterializationDaysFragment, false, false);
    }

    private String getStringBasedOnHHMM(int hour, int Min) {
        // Pads single digits: hour 5 and minute 0 give "05:00". A negative minute is shown as
        // "00".
        String sHour = hour < 10 ? ("0" + hour) : ("" + hour);
        String sMin = Min < 0 ? ("00") : Min < 10 ? ("0" + Min) : ("" + Min);
        return sHour + ":" + sMin;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_CODE_DAYS == requestCode) {
                if (data != null && data.getExtras() != null) {
                    // After days are picked they are shown and a fresh get is issued, and the
                    // device's reply then replaces the displayed schedule.
                    days = data.getIntArrayExtra(getString(R.string.key_timer_day_val));
                    loadDays();
                    checkHubIsConnectedToWaterSystemForGetData();
                }
            } else if (REQUEST_CODE_TIME == requestCode) {
                if (data != null && data.getExtras() != null) {
                    SterilizationAddTimeFragment.Companion companion = SterilizationAddTimeFragment.Companion;
                    // A missing extra keeps the current hour or minute, and the set request then
                    // goes out right away through setSterialization.
                    hour = data.getIntExtra(companion.getBUNDLE_TIME_HH(), hour);
                    min = data.getIntExtra(companion.getBUNDLE_TIME_MM(), min);
                    npHour.setValue(getStringBasedOnHHMM(hour, min));
                    tvTime.setText(getStringBasedOnHHMM(hour, min));
                    setSterialization();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Registering when shown and unregistering when hidden limits the handling of
        // "STERIALIZATION" broadcasts to while this screen is visible; the action bar setup is
        // also reapplied on show.
        if (!hidden) {
            //Register Receiver
            IntentFilter intentFilter = new IntentFilter("STERIALIZATION");
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
            setupActionBar();
        } else {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Unregister Receiver
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onIntervalClick(int parentPosition, boolean isTimer1) {

        addDays();
    }
}
