/*
 * Edits one row of a four-row interval table and sends the whole timer to the water system. Each
 * row holds start hour, start minute, end hour, end minute and an enable flag, and 99 in the first
 * slot marks an empty row. initializeComponent copies the rows, sets up the four pickers and
 * registers a local receiver for "TIMER" broadcasts. setTime checks the choice, builds a nine-slot
 * record in tempInterval and sends it, or first sends a hub query when a hub is used. The receiver
 * continues from there: a hub reply leads to the timer send, and an ACK to the store and return.
 * Replies are ignored while tempInterval is null.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.ApsTimerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.model.MyParcelable;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Adds or edits one interval of a timer (arguments from TimerFragment). The toolbar's save calls
 * setTime(), which sends the timer with the new interval; once the water system acknowledges, the
 * record is stored in Unito and TimerFragment is told through onActivityResult.
 */
public class IntervalFragment extends BaseFragment {

    /** Timer times are quarter hours. */
    private static final String[] MINUTES = {"00", "15", "30", "45"};
    /**
     * An empty row has 99 in its hour and minute slots, which initializeComponent and setTime
     * test, and TIMER_DISABLE as its flag.
     */
    private static final int[] EMPTY_INTERVAL = {99, 99, 99, 99, Const.TIMER_DISABLE};

    private NumberPicker npFromHour, npFromMinute, npToHour, npToMinute;
    private int currentTimer;
    private boolean isEdit;
    private int position;
    /**
     * Working copy of the timer's rows; setTime copies it again before changing a row, so a
     * rejected or failed save leaves it as read.
     */
    private int[][] intervals;
    /**
     * The nine-slot record waiting for an answer; setTime sets it and an ACK clears it.
     */
    private int[] tempInterval;
    /**
     * Starts true, so a hub reply with no readable status still lets the timer be sent; otherwise
     * it keeps the last status read.
     */
    private boolean isHubConnectedToWaterSystem = true;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_interval;
    }

    @Override
    protected void initializeComponent(View rootView) {
        setupActionBar();
        if (getArguments() != null) {
            // Without arguments the defaults are timer 1, add mode and row 0.
            currentTimer = getArguments().getInt(getString(R.string.key_timer), Const.TIMER1);
            isEdit = getArguments().getBoolean(getString(R.string.key_isEdit), false);
            position = getArguments().getInt(getString(R.string.key_timerposition), 0);
            MyParcelable model = getArguments().getParcelable(getString(R.string.key_timermodel));
            if (model != null && model.getIntervalArray() != null) {
                // Rows are copied: the array is TimerFragment's own.
                int[][] rows = model.getIntervalArray();
                intervals = new int[rows.length][];
                for (int i = 0; i < rows.length; i++) {
                    intervals[i] = rows[i].clone();
                }
            }
        }
        if (intervals == null) {
            // With no model the table is four empty rows, so an add goes to row 0.
            intervals = new int[4][];
            for (int i = 0; i < intervals.length; i++) {
                intervals[i] = EMPTY_INTERVAL.clone();
            }
        }
        // The hour maximum of 24 lets an interval end at 24:00; a start of 24 is rejected later by
        // the order check.
        npFromHour = initPicker(rootView, R.id.npFromHour, 24, null);
        // Minute pickers hold indexes 0 to 3 into MINUTES, shown as labels; the index times 15 is
        // the minute, so index 2 gives 30.
        npFromMinute = initPicker(rootView, R.id.npFromMinute, MINUTES.length - 1, MINUTES);
        npToHour = initPicker(rootView, R.id.npToHour, 24, null);
        npToMinute = initPicker(rootView, R.id.npToMinute, MINUTES.length - 1, MINUTES);

        // Minutes are divided by 15 back to an index, so 45 becomes 3; an empty or out-of-range
        // row falls back to the add defaults.
        if (isEdit && position >= 0 && position < intervals.length && intervals[position][0] != 99) {
            int[] row = intervals[position];
            npFromHour.setValue(row[0]);
            npFromMinute.setValue(row[1] / 15);
            npToHour.setValue(row[2]);
            npToMinute.setValue(row[3] / 15);
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            npFromHour.setValue(hour);
            // The default is a one-hour interval from the current hour; at 23 h the end becomes
            // 24, the picker's maximum.
            npToHour.setValue(hour + 1);
        }

        IntentFilter intentFilter = new IntentFilter("TIMER");
        // This pairs with the unregister in onDestroyView, so replies arrive only while the view
        // exists.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private NumberPicker initPicker(View rootView, int id, int max, String[] labels) {
        NumberPicker picker = rootView.findViewById(id);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Null labels keep the hour pickers showing plain numbers.
        picker.setDisplayedValues(labels);
        return picker;
    }

    private void setupActionBar() {
        homeActivity.getLlBack().setVisibility(View.VISIBLE);
        homeActivity.getTvAction().setVisibility(View.VISIBLE);
        homeActivity.getImgLogoLeft().setVisibility(View.GONE);
        homeActivity.getImgLogoRight().setVisibility(View.GONE);
        homeActivity.getTvAction().setText(getString(R.string.lbl_save));
        homeActivity.getTvToolbarHeader().setText(R.string.header_timers);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            setupActionBar();
    }

    /**
     * Save from the toolbar: puts the chosen interval in its row (edit) or the first empty row
     * (add), keeps the timer's days and sends the timer.
     */
    public void setTime() {
        int[] row = {npFromHour.getValue(), npFromMinute.getValue() * 15, npToHour.getValue(), npToMinute.getValue() * 15, Const.TIMER_ENABLE};
        // The interval must end after it starts, within the day.
        if (row[0] * 60 + row[1] >= row[2] * 60 + row[3] || row[2] * 60 + row[3] > 24 * 60) {
            // For example 8:00 to 8:00 gives 480 >= 480, and an end of 24:15 gives 1455 > 1440;
            // both are refused before any connection check.
            Utils.displayDialogWithoutTitle(getString(R.string.alert_add_inerval_validation), homeActivity);
            return;
        }
        if (!homeActivity.isDeviceConnected(false)) {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
            return;
        }
        if (!homeActivity.checkProvisioningAllowFunction(false)) {
            if (!homeActivity.checkWaterSystemPaired())
                Utils.displayDialogWithoutTitle(getString(R.string.alert_app_system_not_paired), homeActivity);
            else
                Utils.displayDialogWithoutTitle(getString(R.string.alert_provisioningallowfunction), homeActivity);
            return;
        }
        // The change is made on a copy; the new table reaches Unito only after the ACK.
        int[][] rows = new int[intervals.length][];
        for (int i = 0; i < intervals.length; i++) {
            rows[i] = intervals[i].clone();
        }
        int index = isEdit ? position : -1;
        if (isEdit && index >= 0 && index < rows.length) {
            // An edited row keeps its enable state.
            row[4] = rows[index][0] == 99 ? Const.TIMER_ENABLE : rows[index][4];
        } else {
            // Add mode, or an edit position outside the table, takes the first row whose hour is
            // 99; if all rows are used, index stays -1.
            index = -1;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][0] == 99) {
                    index = i;
                    break;
                }
            }
        }
        // A full table gets the same alert as an invalid time.
        if (index < 0) {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_add_inerval_validation), homeActivity);
            return;
        }
        rows[index] = row;
        // The updated table goes through ApsTimerService with the empty-row value before it is
        // turned into protocol values.
        rows = ApsTimerService.MakeNewTimerIntervals(rows, EMPTY_INTERVAL);

        // Nine slots as stored in Unito: the timer's days, then the eight interval bytes.
        int[] stored = currentTimer == Const.TIMER1 ? Unito.getInstance().getTimer1() : Unito.getInstance().getTimer2();
        int[] interval = ApsTimerService.TimerDisplayFullIntervalsToProtocol(rows);
        tempInterval = new int[9];
        // Slot 0 comes from Unito's stored record and not from the arguments, and slots 1 to 8
        // take the first eight protocol values.
        tempInterval[0] = stored[0];
        System.arraycopy(interval, 0, tempInterval, 1, 8);
        // With any destination but APP_DIRECT the hub is queried first, and the receiver sends the
        // timer when its reply arrives.
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT)
            getCommunicationData();
        else
            setTimerRequest(tempInterval);
    }

    private void sendRequest(byte[] request, String category) {
        // Request bytes 3 and 4 and the category are stored in Unito; the receiver reads the
        // category to tell a set reply from a hub reply.
        Unito.getInstance().setHighMsg(request[3]);
        Unito.getInstance().setLowMsg(request[4]);
        Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER_INTERVAL);
        Unito.getInstance().setMsgCategory(category);
        // SOURCE_ADDRESS chooses the path: APP_INTERNAL, also the default when unset, writes over
        // BLE; any other value needs a connected socket or MQTT.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (Unito.getInstance().getBluetoothLEService() == null || !Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(request))
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
        } else if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
            Unito.getInstance().sendMessageToCloud(request);
        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), homeActivity);
        }
    }

    /**
     * Through a hub, the timer is sent only after the hub reports its water system connected.
     */
    private void getCommunicationData() {
        sendRequest(BLEConstant.getRequestForHubCommunication(), Const.TYPE_GET);
    }

    private void setTimerRequest(int[] interval) {
        // The same nine-slot record feeds the request builder of whichever timer is being edited.
        sendRequest(currentTimer == Const.TIMER1 ? BLEConstant.setRequestForTimer1(interval) : BLEConstant.setRequestForTimer2(interval), Const.TYPE_SET);
    }

    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped when no save is pending.
            if (intent == null || !"TIMER".equalsIgnoreCase(intent.getAction()) || tempInterval == null) return;
            byte[] reply = intent.getByteArrayExtra(getString(R.string.key_value));
            // The result byte is at index 7, so shorter replies cannot be read.
            if (reply == null || reply.length < 8) return;
            if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                boolean isTimer1 = reply[3] == BLEConstant.MSGID_TIMER1_1 && reply[4] == BLEConstant.MSGID_TIMER1_2;
                boolean isTimer2 = reply[3] == BLEConstant.MSGID_TIMER2_1 && reply[4] == BLEConstant.MSGID_TIMER2_2;
                if (!isTimer1 && !isTimer2) return;
                // On NACk the error is shown and tempInterval stays set until the next save
                // replaces it; any other byte-7 value is ignored.
                if (reply[7] == BLEConstant.ACK) {
                    // TimerFragment re-reads the stored record on this result.
                    if (isTimer1)
                        Unito.getInstance().setTimer1(tempInterval);
                    else
                        Unito.getInstance().setTimer2(tempInterval);
                    // Cleared before leaving, so later broadcasts are ignored.
                    tempInterval = null;
                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(TimerFragment.REQUEST_CODE_INTERVAL_ADD, Activity.RESULT_OK, new Intent());
                    if (getFragmentManager() != null)
                        getFragmentManager().popBackStack();
                } else if (reply[7] == BLEConstant.NACk) {
                    Utils.displayDialogNormalMessage(getString(R.string.lbl_error), getString(R.string.alert_failed_set_interval), homeActivity);
                }
            } else if (reply[3] == BLEConstant.MSGID_COMMUNICATION_1 && reply[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                // Byte 6 is the payload length, and the payload starts at byte 7; a length of 5
                // needs at least 12 bytes and copies bytes 7 to 11. Java bytes are signed, so a
                // length above 127 reads as negative and is skipped.
                if (reply[6] > 1 && reply.length >= 7 + reply[6]) {
                    String response = ApsHubStatusService.HubStatusProtocolToJsonString(Utils.copyOfRange(reply, 7, 7 + reply[6]));
                    if (!TextUtils.isEmpty(response)) {
                        // The parsed hub status is kept in preferences under
                        // COMMUNICATION_RESPONSE.
                        Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", response).apply();
                        try {
                            // Only "Connected" in any letter case counts; a missing key gives an
                            // empty string from optString, which means false.
                            isHubConnectedToWaterSystem = new JSONObject(response).optString("HubWaterSystem").equalsIgnoreCase("Connected");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The timer is sent even when no status was parsed, using the last known value.
                if (isHubConnectedToWaterSystem)
                    setTimerRequest(tempInterval);
                else
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), homeActivity);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is removed from the same LocalBroadcastManager it was registered with.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }
}
