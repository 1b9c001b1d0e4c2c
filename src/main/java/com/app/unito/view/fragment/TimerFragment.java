/*
 * Shows and edits two hub timers, each kept in the Unito singleton as a nine-value record: a days
 * byte followed by eight interval bytes. ApsTimerService turns each record into a day-flag array
 * and interval rows of [hour_on, min_on, hour_off, min_off, enable]. The field currentTimer picks
 * the pair of arrays that every click, dialog and child fragment works on. Requests go out as byte
 * frames over Bluetooth LE or the cloud socket/MQTT, chosen by the stored SOURCE_ADDRESS, and
 * unless the destination is APP_DIRECT a hub-communication request goes first. Replies arrive as
 * local "TIMER" broadcasts: the receiver chains the timer 2 GET after timer 1, and on a SET reply
 * either keeps or rolls back the edited record.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.ApsHubStatusService;
import com.app.unito.common.ApsTimerService;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.model.MyParcelable;
import com.app.unito.model.TimerDayNameModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.TimerAdapter;
import com.app.unito.view.adapter.TimerDayNameAdapter;
import com.app.unito.view.base.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for both the day-name lists and the interval list. Every edit made here
 * works on whichever timer currentTimer names at that moment.
 */
public class TimerFragment extends BaseFragment implements TimerDayNameAdapter.OnClickEvent, TimerAdapter.onClickEvent {
    /**
     * Request code given to TimerDaysFragment through setTargetFragment and matched again in
     * onActivityResult. It shares the value 1 with TIMER1, but the two are only ever compared in
     * separate places.
     */
    public static int REQUEST_CODE_DAYS = 1;
    /**
     * Values stored in currentTimer and passed to child fragments under key_timer so they know
     * which timer they edit.
     */
    public static int TIMER1 = 1;
    public static int TIMER2 = 2;
    /**
     * Used as the target request code by both addInterval and editInterval, so adding and editing
     * come back through the same onActivityResult branch.
     */
    public static int REQUEST_CODE_INTERVAL_ADD = 3;
    /**
     * Backing lists for the two day adapters. They are final so each adapter keeps the same list,
     * and they are refilled in place by clearing and adding.
     */
    private final ArrayList<TimerDayNameModel> timerDayNameModels1 = new ArrayList<>();
    private final ArrayList<TimerDayNameModel> timerDayNameModels2 = new ArrayList<>();
    private RecyclerView rvTimer1;
    private RecyclerView rvTimer2;
    private TimerDayNameAdapter timerDayNameAdapter1;
    private TimerDayNameAdapter timerDayNameAdapter2;
    private ListView mListView;
    private TimerAdapter timerAdapter;
    /**
     * Selected timer; loadIntervalAdapter, addInterval, editInterval, addTimerDays,
     * updateTimerStatus and setTimerRequest all branch on it.
     */
    private int currentTimer = TIMER1;
    /**
     * One entry per weekday, where 1 marks a selected day. Entries are indexed by position in
     * R.array.days and by getCalendarDayIndex in updateTimerStatus.
     */
    private int[] days_timer1, days_timer2;
    /**
     * Interval rows for timer 1. A row whose four time fields are all 99 is treated as blank by
     * the delete logic. The array object is replaced, not edited in place, by loadTimerData,
     * MakeNewTimerIntervals and the GET receiver.
     */
    private int[][] interval_timer1;
    private int[][] interval_timer2;
    private TextView lbl_timer1;
    private TextView lbl_timer2;
    private ImageView imgTimer1;
    private ImageView imgTimer2;
    private TextView tvTimer1Status;
    private TextView tvTimer2Status;

    /**
     * Starts true and is changed only by a hub-communication reply. A reply with an unrecognised
     * or missing HubWaterSystem value leaves the previous value in place.
     */
    private boolean isHubConnectedToWatreSystem = true;
    /**
     * Set by the two checkHub… methods and read when the communication reply arrives, to decide
     * whether that reply leads to a SET or a GET.
     */
    private boolean isRequestForSetData = false;
    /**
     * Nine-slot record [days, eight interval bytes] that was last sent, or is waiting to be sent.
     * It is read again by the communication reply path and stored into Unito on a SET ACK.
     */
    private int[] tempInterval;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_timer;
    }

    @Override
    protected void initializeComponent(View rootView) {
        setupActionBar();

        // The receiver is registered before any request is sent at the end of this method, so the
        // reply to that request has a listener.
        IntentFilter intentFilter = new IntentFilter("TIMER");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);

        rvTimer1 = rootView.findViewById(R.id.rvTimer1);
        rvTimer2 = rootView.findViewById(R.id.rvTimer2);
        rvTimer1.setLayoutManager(new LinearLayoutManager(homeActivity));
        rvTimer2.setLayoutManager(new LinearLayoutManager(homeActivity));
        // The adapters wrap the final model lists, which stay empty until loadDaysForTimer1/2 fill
        // them and call notifyDataSetChanged.
        timerDayNameAdapter1 = new TimerDayNameAdapter(timerDayNameModels1, this, true);
        timerDayNameAdapter2 = new TimerDayNameAdapter(timerDayNameModels2, this, false);
        timerDayNameAdapter1.isSelectedTimeNow(true);
        timerDayNameAdapter2.isSelectedTimeNow(false);
        rvTimer1.setAdapter(timerDayNameAdapter1);
        rvTimer2.setAdapter(timerDayNameAdapter2);

        mListView = rootView.findViewById(R.id.list_timer);

        imgTimer1 = rootView.findViewById(R.id.imgTimer1);
        imgTimer2 = rootView.findViewById(R.id.imgTimer2);

        lbl_timer1 = rootView.findViewById(R.id.lbl_timer1);

        lbl_timer2 = rootView.findViewById(R.id.lbl_timer2);

        tvTimer1Status = rootView.findViewById(R.id.tvTimer1Status);
        tvTimer2Status = rootView.findViewById(R.id.tvTimer2Status);

        lbl_timer1.setOnClickListener(this);
        lbl_timer2.setOnClickListener(this);
        imgTimer1.setOnClickListener(this);
        imgTimer2.setOnClickListener(this);

        imgTimer1.setSelected(true);
        imgTimer2.setSelected(false);

        lbl_timer1.setSelected(true);
        lbl_timer2.setSelected(false);

        // Must run before updateDataTimer1 and loadDaysForTimer2, because both read the days and
        // interval arrays it builds. The screen first shows the cached Unito record, and the GET
        // below then refreshes it.
        loadTimerData();

        updateDataTimer1();
        // updateDataTimer1 fills only timer 1's day list, so timer 2's day list is filled here
        // separately.
        loadDaysForTimer2();

        //For send request to load timer1 data
        checkHubIsConnectedToWaterSystemForGetData();

        Utils.runLayoutAnimation(rvTimer1);
        Utils.runLayoutAnimation(rvTimer2);

    }

    /**
     * Points the shared homeActivity toolbar at this screen. It runs on creation and again each
     * time the fragment is shown; any exception, such as a missing toolbar view, is printed and
     * ignored.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.VISIBLE);
            homeActivity.getImgLogoRight().setImageResource(R.drawable.ic_add);
            homeActivity.getTvToolbarHeader().setText(R.string.header_timers);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Check first Hub Status is connected to water system of not before sending request to get any data
    private void checkHubIsConnectedToWaterSystemForGetData() {
        // Marks the coming communication reply as belonging to a read, so the receiver answers it
        // with makeGetRequest(TIMER1).
        this.isRequestForSetData = false;
        // For any destination other than APP_DIRECT, the hub is first asked for its status. The
        // timer 1 GET is then sent from the receiver, and only if the water system reports
        // Connected.
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData();
        } else {
            makeGetRequest(TIMER1);
        }
    }

    //Check first Hub Status is connected to water system of not before sending request to set any data
    private void checkHubIsConnectedToWaterSystemForSetData(int[] interval) {
        // The interval is not passed on to getCommunicationData; the receiver later sends the
        // field tempInterval, which every caller fills before calling this method.
        this.isRequestForSetData = true;
        if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
            getCommunicationData();
        } else {
            setTimerRequest(interval);
        }
    }

    /**
     * Sends the hub-communication request. When SOURCE_ADDRESS is unset it defaults to
     * APP_INTERNAL, which selects Bluetooth. Bytes 3 and 4 of the outgoing frame, the page name
     * and the TYPE_GET category are saved in Unito before writing, because the receiver reads that
     * category to route the reply.
     */
    private void getCommunicationData() {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {

            // With no Bluetooth service, nothing is sent and no dialog appears on this path.
            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] writeBytes = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(writeBytes);
                Unito.getInstance().setHighMsg(writeBytes[3]);
                Unito.getInstance().setLowMsg(writeBytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                // The connect dialog is shown only when the write itself returns false.
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(writeBytes))
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
            }

        } else {
            // The cloud path needs either a connected socket or a live MQTT link; otherwise only
            // the not-connected dialog is shown.
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] writeBytes = BLEConstant.getRequestForHubCommunication();
                Utils.bytesToHex(writeBytes);
                Unito.getInstance().setHighMsg(writeBytes[3]);
                Unito.getInstance().setLowMsg(writeBytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(writeBytes);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), homeActivity);
            }
        }
    }

    /**
     * Same sending pattern as getCommunicationData, but the frame is the timer read request. Any
     * value other than TIMER1 selects the timer 2 request.
     */
    private void makeGetRequest(int timer) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {

            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] writeBytes;
                if (timer == TIMER1) {
                    writeBytes = BLEConstant.getRequestForTimer1();
                } else {
                    writeBytes = BLEConstant.getRequestForTimer2();
                }

                Unito.getInstance().setHighMsg(writeBytes[3]);
                Unito.getInstance().setLowMsg(writeBytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                if (!Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(writeBytes)){
                    Log.d("Connect", "Timer Fragment ::: Message displayed");
                    Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
                }
            }

        } else {
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] writeBytes;
                if (timer == TIMER1) {
                    writeBytes = BLEConstant.getRequestForTimer1();
                } else {
                    writeBytes = BLEConstant.getRequestForTimer2();
                }

                Unito.getInstance().setHighMsg(writeBytes[3]);
                Unito.getInstance().setLowMsg(writeBytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().sendMessageToCloud(writeBytes);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), homeActivity);
            }
        }
    }

    /**
     * Builds the SET frame for currentTimer from a nine-slot record [days, eight interval bytes].
     * Unlike the GET paths, the Bluetooth branch shows the connect dialog when the service is missing.
     */
    private void setTimerRequest(int[] interval) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] writeBytes;
            if (currentTimer == Const.TIMER1) {
                writeBytes = BLEConstant.setRequestForTimer1(interval);
            } else {
                writeBytes = BLEConstant.setRequestForTimer2(interval);
            }

            // TYPE_SET makes the receiver handle the reply in its ACK/NACK branch rather than
            // parse it as timer data.
            Unito.getInstance().setHighMsg(writeBytes[3]);
            Unito.getInstance().setLowMsg(writeBytes[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            if (Unito.getInstance().getBluetoothLEService() == null || !Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(writeBytes))
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
        } else {
            if ((Unito.getInstance().getSocketObject() != null && Unito.getInstance().getSocketObject().connected()) || Unito.getInstance().isMQTTConnect()) {
                byte[] writeBytes;
                if (currentTimer == Const.TIMER1) {
                    writeBytes = BLEConstant.setRequestForTimer1(interval);
                } else {
                    writeBytes = BLEConstant.setRequestForTimer2(interval);
                }

                Unito.getInstance().setHighMsg(writeBytes[3]);
                Unito.getInstance().setLowMsg(writeBytes[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_TIMER);
                Unito.getInstance().setMsgCategory(Const.TYPE_SET);
                Unito.getInstance().sendMessageToCloud(writeBytes);
            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_cloud_not_connected), homeActivity);

            }
        }
    }

    /**
     * Rebuilds the local arrays from the records stored in Unito: slot 0 becomes the days array,
     * and slots 1 to 8 become the interval rows. Because it replaces the arrays, any local edit
     * not yet stored in Unito is discarded. The NACK and failed-connection paths rely on this to
     * roll back.
     */
    private void loadTimerData() {
        days_timer1 = ApsTimerService.DaysProtocolToArr(Unito.getInstance().getTimer1()[0]);
        days_timer2 = ApsTimerService.DaysProtocolToArr(Unito.getInstance().getTimer2()[0]);

        interval_timer1 = ApsTimerService.TimerFullIntervalsProtocolToDisplay(new int[]{Unito.getInstance().getTimer1()[1],
                Unito.getInstance().getTimer1()[2],
                Unito.getInstance().getTimer1()[3],
                Unito.getInstance().getTimer1()[4],
                Unito.getInstance().getTimer1()[5],
                Unito.getInstance().getTimer1()[6],
                Unito.getInstance().getTimer1()[7],
                Unito.getInstance().getTimer1()[8]});

        interval_timer2 = ApsTimerService.TimerFullIntervalsProtocolToDisplay(new int[]{Unito.getInstance().getTimer2()[1],
                Unito.getInstance().getTimer2()[2],
                Unito.getInstance().getTimer2()[3],
                Unito.getInstance().getTimer2()[4],
                Unito.getInstance().getTimer2()[5],
                Unito.getInstance().getTimer2()[6],
                Unito.getInstance().getTimer2()[7],
                Unito.getInstance().getTimer2()[8]});

    }

    /**
     * The icon and the label of a timer select the same thing. The selection highlights are set
     * here, and the data is redrawn through updateDataTimer1/2.
     */
    @Override
    public void onClick(View v) {
        if (v == imgTimer1 || v == lbl_timer1) {
            imgTimer1.setSelected(true);
            imgTimer2.setSelected(false);

            lbl_timer1.setSelected(true);
            lbl_timer2.setSelected(false);

            updateDataTimer1();
        } else if (v == imgTimer2 || v == lbl_timer2) {
            imgTimer1.setSelected(false);
            imgTimer2.setSelected(true);

            lbl_timer1.setSelected(false);
            lbl_timer2.setSelected(true);

            updateDataTimer2();
        }
    }

    /**
     * Switches currentTimer to timer 1, rebuilds the interval list, refills the day list and tells
     * both day adapters which one is active. Icon selection is left to the callers.
     */
    private void updateDataTimer1() {
        lbl_timer1.setSelected(true);
        lbl_timer2.setSelected(false);

        currentTimer = TIMER1;
        loadIntervalAdapter(currentTimer);
        loadDaysForTimer1();
        timerDayNameAdapter1.isSelectedTimeNow(true);
        timerDayNameAdapter2.isSelectedTimeNow(false);
    }

    /**
     * Mirror of updateDataTimer1 for timer 2, except that it also sets the icon selection itself.
     */
    private void updateDataTimer2() {
        imgTimer1.setSelected(false);
        imgTimer2.setSelected(true);

        lbl_timer1.setSelected(false);
        lbl_timer2.setSelected(true);

        currentTimer = TIMER2;
        loadIntervalAdapter(currentTimer);
        loadDaysForTimer2();
        timerDayNameAdapter1.isSelectedTimeNow(false);
        timerDayNameAdapter2.isSelectedTimeNow(true);
    }

    /**
     * Pairs each days_timer1 entry with the label at the same index of R.array.days, marking the
     * entry selected when its value is 1. The label array therefore needs at least as many entries
     * as days_timer1. The status text comes from Unito's stored status: on in white, off in red.
     */
    private void loadDaysForTimer1() {
        String[] days = getResources().getStringArray(R.array.days);

        timerDayNameModels1.clear();
        for (int i = 0; i < days_timer1.length; i++) {
            timerDayNameModels1.add(new TimerDayNameModel(days[i], days_timer1[i] == 1));
        }
        timerDayNameAdapter1.notifyDataSetChanged();
        if (Unito.getInstance().isTimer1Status()) {
            tvTimer1Status.setText(R.string.lbl_on);
            tvTimer1Status.setTextColor(ContextCompat.getColor(homeActivity, R.color.colorWhite));
        } else {
            tvTimer1Status.setText(R.string.label_off);
            tvTimer1Status.setTextColor(ContextCompat.getColor(homeActivity, R.color.red));
        }
    }

    /**
     * Same as loadDaysForTimer1, using timer 2's days array, model list and status.
     */
    private void loadDaysForTimer2() {
        String[] days = getResources().getStringArray(R.array.days);

        timerDayNameModels2.clear();
        for (int i = 0; i < days_timer2.length; i++) {
            timerDayNameModels2.add(new TimerDayNameModel(days[i], days_timer2[i] == 1));
        }
        timerDayNameAdapter2.notifyDataSetChanged();

        if (Unito.getInstance().isTimer2Status()) {
            tvTimer2Status.setText(R.string.lbl_on);
            tvTimer2Status.setTextColor(ContextCompat.getColor(homeActivity, R.color.colorWhite));
        } else {
            tvTimer2Status.setText(R.string.label_off);
            tvTimer2Status.setTextColor(ContextCompat.getColor(homeActivity, R.color.red));
        }

    }

    /**
     * A new adapter is built on every call instead of notifying the old one. The interval arrays
     * are replaced by new objects elsewhere, and an old adapter would keep drawing the array it
     * was given.
     */
    private void loadIntervalAdapter(int currentTimer) {
        if (currentTimer == TIMER1)
            timerAdapter = new TimerAdapter(interval_timer1, homeActivity);
        else
            timerAdapter = new TimerAdapter(interval_timer2, homeActivity);

        mListView.setAdapter(timerAdapter);
        timerAdapter.setOnClickEventListener(this);
    }

    /**
     * Child fragments report back through setTargetFragment with these request codes, and only
     * RESULT_OK results are used. A days result replaces the current timer's days array from the
     * key_timer_day_val extra and recomputes the status. An interval result reloads everything
     * from the Unito records, so only changes already stored there appear afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DAYS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (currentTimer == TIMER1) {
                        days_timer1 = data.getIntArrayExtra(getString(R.string.key_timer_day_val));
                        updateTimerStatus();
                        loadDaysForTimer1();
                    } else {
                        days_timer2 = data.getIntArrayExtra(getString(R.string.key_timer_day_val));
                        updateTimerStatus();
                        loadDaysForTimer2();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_INTERVAL_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                if (currentTimer == TIMER1) {
                    loadTimerData();
                    updateTimerStatus();
                    updateDataTimer1();
                } else {
                    loadTimerData();
                    updateTimerStatus();
                    updateDataTimer2();
                }
            }
        }
    }

    /**
     * Opens IntervalFragment in add mode with the current timer's rows. It only does so when
     * enableToAddTimer allows it and ApsTimerService does not report a 24-hour operation; both
     * refusals show the same validation message.
     */
    public void addInterval() {

        if (enableToAddTimer(getTimerValue())) {

            //Enable add timer its not 24 h operations
            if (!ApsTimerService.is24HoursOperation(getTimerValue())) {

                IntervalFragment intervalFragment = new IntervalFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(getString(R.string.key_timer), currentTimer);
                bundle.putBoolean(getString(R.string.key_isEdit), false);
                MyParcelable model = new MyParcelable();

                if (currentTimer == TIMER1) {
                    model.setIntervalArray(interval_timer1);
                } else {
                    model.setIntervalArray(interval_timer2);
                }

                bundle.putParcelable(getString(R.string.key_timermodel), model);

                intervalFragment.setArguments(bundle);
                intervalFragment.setTargetFragment(this, REQUEST_CODE_INTERVAL_ADD);
                addFragment(R.id.container, this, intervalFragment, false, false);

            } else {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_add_inerval_validation), homeActivity);
            }

        } else {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_add_inerval_validation), homeActivity);
        }
    }

    /**
     * Opens the same editor with the tapped row's position and isEdit. Its result also comes back
     * as REQUEST_CODE_INTERVAL_ADD.
     */
    public void editInterval(boolean isEdit, int position) {
        IntervalFragment intervalFragment = new IntervalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_timer), currentTimer);
        bundle.putBoolean(getString(R.string.key_isEdit), isEdit);
        bundle.putInt(getString(R.string.key_timerposition), position);
        MyParcelable model = new MyParcelable();

        if (currentTimer == TIMER1) {
            model.setIntervalArray(interval_timer1);
        } else {
            model.setIntervalArray(interval_timer2);
        }

        bundle.putParcelable(getString(R.string.key_timermodel), model);

        intervalFragment.setArguments(bundle);
        intervalFragment.setTargetFragment(this, REQUEST_CODE_INTERVAL_ADD);
        addFragment(R.id.container, this, intervalFragment, false, false);
    }

    /**
     * The days array is cloned, so changes made in TimerDaysFragment do not touch the local array
     * until an OK result is returned and handled in onActivityResult.
     */
    private void addTimerDays() {
        TimerDaysFragment timerDaysFragment = new TimerDaysFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_timer), currentTimer);
        if (currentTimer == TIMER1) {
            int[] myDay = days_timer1.clone();
            bundle.putIntArray(getString(R.string.key_timer_day_val), myDay);
        } else {
            int[] myDays = days_timer2.clone();
            bundle.putIntArray(getString(R.string.key_timer_day_val), myDays);
        }

        timerDaysFragment.setArguments(bundle);
        timerDaysFragment.setTargetFragment(this, REQUEST_CODE_DAYS);
        addFragment(R.id.container, this, timerDaysFragment, false, false);
    }

    /**
     * Registration follows visibility: the receiver is added when the fragment is shown and
     * removed when it is hidden, so only the visible timer screen reacts to "TIMER" broadcasts.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            //Stop receiving broadcast
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        } else {
            //Start receiving broadcast
            IntentFilter intentFilter = new IntentFilter("TIMER");
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        }

        if (!hidden) {
            setupActionBar();
        }
    }

    /**
     * Sets the enable flag of the tapped row, compacts the rows, redraws the list, then sends the
     * new record. The local arrays already show the change before any reply; a NACK or a
     * disconnected water system reloads them from the stored record. Example: position 2 with
     * isEnable 0 sets interval_timer1[2][4] to 0 before compaction.
     */
    @Override
    public void onIntervalEnable(final int position, int isEnable) {

        int[] tempEmptyInterval = {99, 99, 99, 99, 99};
        if (currentTimer == TIMER1) {
            interval_timer1[position][4] = isEnable;
            //Make new interval for set interval if any interval deleted then after all interval move before that position
            interval_timer1 = ApsTimerService.MakeNewTimerIntervals(interval_timer1, tempEmptyInterval);

            loadIntervalAdapter(TIMER1);

            // Slot 0 reuses the days byte stored in Unito rather than days_timer1, so only the
            // intervals change in this request. Slots 1 to 8 are the eight protocol values
            // converted back from the rows.
            tempInterval = new int[9];
            tempInterval[0] = Unito.getInstance().getTimer1()[0];
            int[] interval = ApsTimerService.TimerDisplayFullIntervalsToProtocol(interval_timer1);
            tempInterval[1] = interval[0];
            tempInterval[2] = interval[1];
            tempInterval[3] = interval[2];
            tempInterval[4] = interval[3];
            tempInterval[5] = interval[4];
            tempInterval[6] = interval[5];
            tempInterval[7] = interval[6];
            tempInterval[8] = interval[7];

            checkHubIsConnectedToWaterSystemForSetData(tempInterval);

        } else {
            interval_timer2[position][4] = isEnable;
            //Make new interval for set interval if any interval deleted then after all interval move before that position
            interval_timer2 = ApsTimerService.MakeNewTimerIntervals(interval_timer2, tempEmptyInterval);

            loadIntervalAdapter(TIMER2);

            tempInterval = new int[9];
            tempInterval[0] = Unito.getInstance().getTimer2()[0];
            int[] interval = ApsTimerService.TimerDisplayFullIntervalsToProtocol(interval_timer2);
            tempInterval[1] = interval[0];
            tempInterval[2] = interval[1];
            tempInterval[3] = interval[2];
            tempInterval[4] = interval[3];
            tempInterval[5] = interval[4];
            tempInterval[6] = interval[5];
            tempInterval[7] = interval[6];
            tempInterval[8] = interval[7];

            checkHubIsConnectedToWaterSystemForSetData(tempInterval);
        }
    }

    //Single Click Listener
    @Override
    public void onIntervalClick(int position) {
        // A single tap on an interval row opens the editor for that row.
        editInterval(true, position);
    }

    // Day list click: select the timer and open its days
    @Override
    public void onIntervalClick(final int position, final boolean isTimer1) {
        // The position is not used. The days editor opens for whichever timer isTimer1 names,
        // after updateDataTimer1/2 has made it current.
        imgTimer1.setSelected(isTimer1);
        imgTimer2.setSelected(!isTimer1);

        if (isTimer1) {
            updateDataTimer1();
        } else {
            updateDataTimer2();
        }

        addTimerDays();
    }

    /**
     * A long press only asks for confirmation; the row is removed in the dialog's Yes handler.
     */
    @Override
    public void onIntervalLongClick(final int position) {
        displayDialogForDeleteInterval(getString(R.string.app_name), getString(R.string.alert_delete_interval), homeActivity, position);
    }

    /**
     * The context is cast to Activity, so it must be one. The dialog cannot be cancelled, so only
     * Yes or No closes it. On Yes, the row is blanked, the rows are compacted and the record is
     * sent the same way as in onIntervalEnable. When enableToDelete refuses, the last-interval
     * alert is shown instead.
     */
    public void displayDialogForDeleteInterval(String title, String msg, final Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);

        builder.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (currentTimer == TIMER1) {

                    if (enableToDelete(interval_timer1)) {
                        // A deleted row becomes 99 in all four time fields with enable 0. This is
                        // the blank form that enableToDelete counts.
                        interval_timer1[position][0] = 99;
                        interval_timer1[position][1] = 99;
                        interval_timer1[position][2] = 99;
                        interval_timer1[position][3] = 99;
                        interval_timer1[position][4] = 0;

                        // This blank pattern is passed as the empty row to MakeNewTimerIntervals.
                        int[] tempEmptyInterval = {99, 99, 99, 99, 0};
                        //Make new interval for set interval if any interval deleted then after all interval move before that position
                        interval_timer1 = ApsTimerService.MakeNewTimerIntervals(interval_timer1, tempEmptyInterval);

                        loadIntervalAdapter(TIMER1);

                        tempInterval = new int[9];
                        tempInterval[0] = Unito.getInstance().getTimer1()[0];
                        int[] interval = ApsTimerService.TimerDisplayFullIntervalsToProtocol(interval_timer1);
                        tempInterval[1] = interval[0];
                        tempInterval[2] = interval[1];
                        tempInterval[3] = interval[2];
                        tempInterval[4] = interval[3];
                        tempInterval[5] = interval[4];
                        tempInterval[6] = interval[5];
                        tempInterval[7] = interval[6];
                        tempInterval[8] = interval[7];

                        checkHubIsConnectedToWaterSystemForSetData(tempInterval);

                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_last_interval), homeActivity);
                    }

                } else {
                    if (enableToDelete(interval_timer2)) {
                        interval_timer2[position][0] = 99;
                        interval_timer2[position][1] = 99;
                        interval_timer2[position][2] = 99;
                        interval_timer2[position][3] = 99;
                        interval_timer2[position][4] = 0;

                        timerAdapter.notifyDataSetChanged();
                        int[] tempEmptyInterval = {99, 99, 99, 99, 0};
                        //Make new interval for set interval if any interval deleted then after all interval move before that position
                        interval_timer2 = ApsTimerService.MakeNewTimerIntervals(interval_timer2, tempEmptyInterval);
                        loadIntervalAdapter(TIMER2);

                        tempInterval = new int[9];
                        tempInterval[0] = Unito.getInstance().getTimer2()[0];
                        int[] interval = ApsTimerService.TimerDisplayFullIntervalsToProtocol(interval_timer2);
                        tempInterval[1] = interval[0];
                        tempInterval[2] = interval[1];
                        tempInterval[3] = interval[2];
                        tempInterval[4] = interval[3];
                        tempInterval[5] = interval[4];
                        tempInterval[6] = interval[5];
                        tempInterval[7] = interval[6];
                        tempInterval[8] = interval[7];

                        checkHubIsConnectedToWaterSystemForSetData(tempInterval);

                    } else {
                        Utils.displayDialogWithoutTitle(getString(R.string.alert_last_interval), homeActivity);
                    }
                }
                dialogInterface.dismiss();
            }
        });

        builder.setNeutralButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Dialog dialog = builder.create();

        // The dialog is shown only while the hosting activity is not finishing.
        if (!((Activity) context).isFinishing()) {
            if (!dialog.isShowing()) {
                builder.show();
            }
        }
    }

    /**
     * Counts rows 0 to 3 whose four time fields are all 99, ignoring the enable flag, and allows a
     * delete only while fewer than 3 are blank. Example: one row in use and three blank gives a
     * count of 3, so the delete is refused; two rows in use give a count of 2, so it is allowed.
     */
    private boolean enableToDelete(int[][] timerValue) {
        boolean isMultipleDeleteEnable = false;
        int count = 0;

        for (int i = 0; i < 4; i++) {
            if ((timerValue[i][0] == 99)
                    && (timerValue[i][1] == 99)
                    && (timerValue[i][2] == 99)
                    && (timerValue[i][3] == 99)) {
                count++;
            }
        }

        if (count < 3) {
            isMultipleDeleteEnable = true;
        }

        return isMultipleDeleteEnable;
    }

    /**
     * Returns false when any of rows 0 to 3 has all four times at 0 and its enable field equal to
     * Const.TIMER_ENABLE; otherwise it returns true. The array must have at least four rows.
     */
    private boolean enableToAddTimer(int[][] time_interval_list) {
        boolean isTimerAdd = true;

        for (int i = 0; i < 4; i++) {
            if ((time_interval_list[i][0] == 0)
                    && (time_interval_list[i][1] == 0)
                    && (time_interval_list[i][2] == 0)
                    && (time_interval_list[i][3] == 0)
                    && (time_interval_list[i][4] == Const.TIMER_ENABLE)) {
                isTimerAdd = false;
            }
        }

        return isTimerAdd;
    }

    /**
     * Returns the live array for the current timer, not a copy.
     */
    private int[][] getTimerValue() {
        if (currentTimer == TIMER1) {
            return interval_timer1;
        } else {
            return interval_timer2;
        }
    }

    /**
     * Unregisters the receiver when the view goes away, matching the registration in
     * initializeComponent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Stop receiving broadcast
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Recomputes on/off for the current timer only, from the local arrays, and writes it into
     * Unito. The result is true when today's day flag is 1 and any of rows 0 to 3 is enabled and
     * contains the current time. A null or short array throws, is caught and printed, and the
     * stored status stays as it was.
     */
    private void updateTimerStatus() {
        //Update current timer status
        try {
            if (currentTimer == TIMER1) {
                // Calendar.DAY_OF_WEEK is mapped by getCalendarDayIndex to an index into the days
                // array. Example: today flagged and row 1 enabled from 06:00 to 07:00 at 06:30
                // gives true.
                int calendarDayIndex = ApsTimerService.getCalendarDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                boolean isCurrentRelayOn = (days_timer1[calendarDayIndex] == 1);
                boolean onTimerStatus = (isCurrentTimer(interval_timer1[0]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer1[1]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer1[2]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer1[3]) && isCurrentRelayOn);

                Unito.getInstance().setTimer1Status(onTimerStatus);
            } else {
                int calendarDayIndex = ApsTimerService.getCalendarDayIndex(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                boolean isCurrentRelayOn = (days_timer2[calendarDayIndex] == 1);

                boolean onTimerStatus = (isCurrentTimer(interval_timer2[0]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer2[1]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer2[2]) && isCurrentRelayOn)
                        || (isCurrentTimer(interval_timer2[3]) && isCurrentRelayOn);

                Unito.getInstance().setTimer2Status(onTimerStatus);
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Interval layout: [hour_on, min_on, hour_off, min_off, enable/disable]
    private boolean isCurrentTimer(int[] times_On_off) {
        // Logs every call, which happens up to four times per updateTimerStatus.
        Log.e(TimerFragment.class.getSimpleName(), "isCurrentTimer called...");
        boolean insideInterval;

        // A row counts only when its enable field is 1. The on and off times are set on today's
        // date with seconds 0, and the check is inclusive at both ends. Example: 08:00 to 10:30
        // matches at 09:15 but not at 10:31. A row whose off time is earlier than its on time,
        // such as 22:00 to 02:00, never matches, because both times fall on the same date.
        if (times_On_off[4] == 1) {
            Calendar onTime = Calendar.getInstance();

            onTime.set(Calendar.HOUR_OF_DAY, times_On_off[0]);
            onTime.set(Calendar.MINUTE, times_On_off[1]);
            onTime.set(Calendar.SECOND, 0);

            Calendar offTime = Calendar.getInstance();
            offTime.set(Calendar.HOUR_OF_DAY, times_On_off[2]);
            offTime.set(Calendar.MINUTE, times_On_off[3]);
            offTime.set(Calendar.SECOND, 0);

            Calendar cal = Calendar.getInstance();

            insideInterval = cal.compareTo(onTime) >= 0 && cal.compareTo(offTime) <= 0;
        } else {
            insideInterval = false;
        }

        return insideInterval;
    }

    /**
     * Handles every reply frame for this screen. Bytes 3 and 4 carry the message id, byte 6 the
     * payload length for status replies, and byte 7 onward the payload, or the ACK/NACK byte for
     * SET replies.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Null intents, intents without extras and other actions are ignored, and so is a
            // missing or empty byte payload.
            if (intent != null && intent.getExtras() != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("TIMER")) {

                byte[] handlerMessage = intent.getByteArrayExtra(getString(R.string.key_value));

                if (handlerMessage != null && handlerMessage.length > 0) {

                    Utils.bytesToHexTimer(handlerMessage);
                    // The category saved by the last sender, not the frame itself, decides whether
                    // the frame is parsed as data or as an acknowledgement.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        try {
                            //-----------------GET Timer 1 --------------------
                            if (handlerMessage[3] == BLEConstant.MSGID_TIMER1_1 && handlerMessage[4] == BLEConstant.MSGID_TIMER1_2) {

                                // A timer 1 reply has the days byte at 7, the eight interval bytes
                                // at 8 to 15 and a status byte at 16. The status is converted to
                                // JSON, and its timerOn field falls back to false through
                                // optBoolean when it is absent.
                                days_timer1 = ApsTimerService.DaysProtocolToArr(handlerMessage[7]);

                                int[] tmp1 = new int[8];
                                tmp1[0] = handlerMessage[8];
                                tmp1[1] = handlerMessage[9];
                                tmp1[2] = handlerMessage[10];
                                tmp1[3] = handlerMessage[11];
                                tmp1[4] = handlerMessage[12];
                                tmp1[5] = handlerMessage[13];
                                tmp1[6] = handlerMessage[14];
                                tmp1[7] = handlerMessage[15];

                                String timerStatus = ApsTimerService.TimerDescreteProtocolToJsonString(handlerMessage[16]);

                                try {
                                    Log.e("Timer1 Json:::", timerStatus);
                                    JSONObject jsonObject = new JSONObject(timerStatus);
                                    Unito.getInstance().setTimer1Status(jsonObject.optBoolean("timerOn"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //Here we have Timer Full Interval list with format: [[hour_on, min_on, hour_off, min_off, enable/disable], [...], [...], [...]]
                                interval_timer1 = ApsTimerService.TimerFullIntervalsProtocolToDisplay(tmp1);

                                // The raw nine bytes are stored as the Unito record, so later
                                // calls to loadTimerData rebuild exactly what the hub sent.
                                int[] data_timer1 = new int[9];
                                data_timer1[0] = handlerMessage[7];
                                data_timer1[1] = handlerMessage[8];
                                data_timer1[2] = handlerMessage[9];
                                data_timer1[3] = handlerMessage[10];
                                data_timer1[4] = handlerMessage[11];
                                data_timer1[5] = handlerMessage[12];
                                data_timer1[6] = handlerMessage[13];
                                data_timer1[7] = handlerMessage[14];
                                data_timer1[8] = handlerMessage[15];

                                Unito.getInstance().setTimer1(data_timer1);

                                ApsTimerService.printTimerData(1, interval_timer1);

                                // Every timer 1 reply makes timer 1 current and redraws it, and
                                // then requests timer 2.
                                updateDataTimer1();

                                // For getting timer2 Hub Data for Onetime
                                makeGetRequest(TIMER2);

                                //-----------------GET Timer 2 --------------------
                            } else if (handlerMessage[3] == BLEConstant.MSGID_TIMER2_1 && handlerMessage[4] == BLEConstant.MSGID_TIMER2_2) {

                                // Same layout for timer 2. Only its day list and status are
                                // refreshed here; its interval list is redrawn the next time
                                // updateDataTimer2 runs.
                                days_timer2 = ApsTimerService.DaysProtocolToArr(handlerMessage[7]);

                                int[] tmp2 = new int[8];
                                tmp2[0] = handlerMessage[8];
                                tmp2[1] = handlerMessage[9];
                                tmp2[2] = handlerMessage[10];
                                tmp2[3] = handlerMessage[11];
                                tmp2[4] = handlerMessage[12];
                                tmp2[5] = handlerMessage[13];
                                tmp2[6] = handlerMessage[14];
                                tmp2[7] = handlerMessage[15];

                                String timerStatus = ApsTimerService.TimerDescreteProtocolToJsonString(handlerMessage[16]);

                                try {
                                    JSONObject jsonObject = new JSONObject(timerStatus);
                                    Log.e("Timer2 Json:::", timerStatus);
                                    Unito.getInstance().setTimer2Status(jsonObject.optBoolean("timerOn"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //Here we have Timer Full Interval list with format: [[hour_on, min_on, hour_off, min_off, enable/disable], [...], [...], [...]]
                                interval_timer2 = ApsTimerService.TimerFullIntervalsProtocolToDisplay(tmp2);

                                int[] data_timer2 = new int[9];
                                data_timer2[0] = handlerMessage[7];
                                data_timer2[1] = handlerMessage[8];
                                data_timer2[2] = handlerMessage[9];
                                data_timer2[3] = handlerMessage[10];
                                data_timer2[4] = handlerMessage[11];
                                data_timer2[5] = handlerMessage[12];
                                data_timer2[6] = handlerMessage[13];
                                data_timer2[7] = handlerMessage[14];
                                data_timer2[8] = handlerMessage[15];
                                Unito.getInstance().setTimer2(data_timer2);

                                ApsTimerService.printTimerData(2, interval_timer2);

                                loadDaysForTimer2();

                            } else if (handlerMessage[3] == BLEConstant.MSGID_COMMUNICATION_1 && handlerMessage[4] == BLEConstant.MSGID_COMMUNICATION_2) {
                                // Hub status: byte 6 holds the payload length, payload starts at byte 7
                                try {
                                    // A length of 0 or 1 skips parsing. Byte 6 is a signed Java
                                    // byte, so a value above 127 reads as negative and is skipped
                                    // as well. In either case the water-system flag keeps its
                                    // previous value.
                                    if (handlerMessage[6] > 1) {
                                        // The payload is taken from offset 7, and its extent is
                                        // given by the length byte. The decoded JSON is also saved
                                        // under COMMUNICATION_RESPONSE in the shared preferences.
                                        byte[] copyOfBytes = Utils.copyOfRange(handlerMessage, 7, 7 + handlerMessage[6]);
                                        String hubStatus = ApsHubStatusService.HubStatusProtocolToJsonString(copyOfBytes);
                                        if (!TextUtils.isEmpty(hubStatus)) {
                                            Unito.getInstance().getSharedPreferences().edit().putString("COMMUNICATION_RESPONSE", hubStatus).apply();
                                            try {
                                                JSONObject jsonObject = new JSONObject(hubStatus);
                                                // Connected sets the flag true. NotConnected, Trying
                                                // and DoesNotExist set it false, and any other value
                                                // leaves it unchanged.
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

                                // The pending request decides what follows a Connected status: a
                                // pending SET sends tempInterval, and otherwise the chain of GETs
                                // starts with timer 1.
                                if (isHubConnectedToWatreSystem) {
                                    if (isRequestForSetData) {
                                        setTimerRequest(tempInterval);
                                    } else {
                                        //For send request to load timer1 data
                                        makeGetRequest(TIMER1);
                                    }
                                } else {
                                    //Update local data with previous data because we cant send set request to hub because hub is not connected to water system
                                    if (isRequestForSetData) {
                                        // On a failed SET the local arrays are reloaded from the
                                        // stored record before the status is recomputed.
                                        loadTimerData();
                                        // The status is recomputed only after the arrays are
                                        // restored, so it reflects the rolled-back data.
                                        updateTimerStatus();
                                        if (currentTimer == TIMER1) {
                                            updateDataTimer1();
                                        } else {
                                            updateDataTimer2();
                                        }
                                    }
                                    // The not-connected alert appears for both reads and writes,
                                    // after any rollback.
                                    Utils.displayDialogWithoutTitle(getString(R.string.alert_water_system_not_connected), homeActivity);
                                }
                            }

                        } catch (IndexOutOfBoundsException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {

                        //-----------------SET Timer 1 --------------------
                        if (handlerMessage[3] == BLEConstant.MSGID_TIMER1_1 && (handlerMessage[4] == BLEConstant.MSGID_TIMER1_2)) {
                            // On ACK, the status is computed first from the already edited local
                            // arrays. The sent record is then stored before loadTimerData, which
                            // would otherwise rebuild the arrays from the old record.
                            if (handlerMessage[7] == BLEConstant.ACK) {
                                updateTimerStatus();
                                Unito.getInstance().setTimer1(tempInterval);
                                loadTimerData();
                                updateDataTimer1();
                            } else if (handlerMessage[7] == BLEConstant.NACk) {
                                //Update local data with previous data because set request operation is not done
                                loadTimerData();
                                // A NACK restores the arrays from the unchanged stored record
                                // before recomputing the status. Any byte 7 value other than ACK
                                // or NACK leaves everything as it is.
                                updateTimerStatus();
                                updateDataTimer1();
                            }
                        } else if (handlerMessage[3] == BLEConstant.MSGID_TIMER2_1 && (handlerMessage[4] == BLEConstant.MSGID_TIMER2_2)) {
                            // Timer 2 follows the same ACK and NACK handling as timer 1, with its
                            // own record and redraw.
                            if (handlerMessage[7] == BLEConstant.ACK) {
                                updateTimerStatus();
                                Unito.getInstance().setTimer2(tempInterval);
                                loadTimerData();
                                updateDataTimer2();
                            } else if (handlerMessage[7] == BLEConstant.NACk) {
                                //Update local data with previous data because set request operation is not done
                                loadTimerData();
                                updateTimerStatus();
                                updateDataTimer2();
                            }
                        }
                    }

                }

            }
        }
    };
}
