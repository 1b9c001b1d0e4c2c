/*
 * Reads a device's CO2 tank replacement value when the screen opens and lets the user reset it
 * after a confirmation dialog. initializeComponent registers a local receiver for the
 * "CO2_TANK_REPLACEMENT" action and then sends a GET request, either over BLE or to the cloud
 * depending on the stored "SOURCE_ADDRESS". Before each request, the message id bytes, page name
 * and category are recorded on the Unito singleton. The receiver reads that category to decide
 * whether a reply answers a GET or a SET. The receiver is unregistered in onDestroyView.
 */
package com.app.unito.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.utils.Utils;
import com.app.unito.view.base.BaseFragment;

/*
 * TankReplacementFragment - This fragment will be used for the Tank replacement filter.
 */
public class TankReplacementFragment extends BaseFragment {


    private Button btnReplace;
    /**
     * Value sent in the last SET request. It is written to preferences only when the device
     * answers ACK, so it must be assigned before the request goes out.
     */
    private int mFilter;

    /**
     * Elapsed-realtime stamp of the last accepted click, used to debounce onClick; ignored clicks
     * do not update it.
     */
    private long lastClickedTime = 0;
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Replies without extras are dropped before any packet bytes are read.
            if (intent == null || intent.getExtras() == null) {

                return;
            }

            if (intent.getAction().equalsIgnoreCase("CO2_TANK_REPLACEMENT")) {
                // The raw reply packet is carried under the key held in the key_value string
                // resource; an empty array is ignored.
                byte[] packet = intent.getByteArrayExtra(getString(R.string.key_value));
                if (packet != null && packet.length > 0) {
                    // The reply is interpreted by the category of the most recent request recorded
                    // on the singleton, not by anything in the packet itself.
                    if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_GET)) {
                        try {
                            // Bytes 3 and 4 carry the message id, the same positions the request
                            // builders copy into setHighMsg and setLowMsg. Byte 7 holds the value,
                            // converted by Utils.convertValue before it is stored.
                            if (packet[3] == BLEConstant.MSGID_CO2_TANK_REPLACEMENT1
                                    && packet[4] == BLEConstant.MSGID_CO2_TANK_REPLACEMENT2) {
                                Unito.getInstance().getSharedPreferences().edit().putInt("CO2_TANK_REPLACEMENT",
                                        Utils.convertValue(packet[7])).apply();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // A packet too short to hold byte 7 lands here and leaves the stored
                            // value unchanged.
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else if (Unito.getInstance().getMsgCategory().equalsIgnoreCase(Const.TYPE_SET)) {
                        if (packet[3] == BLEConstant.MSGID_CO2_TANK_REPLACEMENT1 && packet[4] == BLEConstant.MSGID_CO2_TANK_REPLACEMENT2) {
                            // Byte 7 of a SET reply is the device's ACK or NACK for the
                            // replacement request.
                            if (packet[7] == (BLEConstant.ACK)) {
                                // The local copy is updated only after the device confirms, so
                                // preferences match the device.
                                Unito.getInstance().getSharedPreferences().edit().putInt("CO2_TANK_REPLACEMENT", mFilter).apply();
                                // On success the screen closes by popping the back stack, if there
                                // is an entry to pop.
                                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                                    getFragmentManager().popBackStack();
                                }
                            } else if (packet[7] == (BLEConstant.NACk)) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_failed_co2_tank), getActivity());
                            }
                        }
                    }
                }

            }


        }
    };


    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_tank_replacement;
    }

    @Override
    protected void initializeComponent(View view) {

        // Registered before getCo2TankReplacementRes at the end of this method, so the reply to
        // the initial GET can be received.
        IntentFilter intentFilter = new IntentFilter("CO2_TANK_REPLACEMENT");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter);
        setupActionBar();
        btnReplace = view.findViewById(R.id.btnReplace);
        btnReplace.setOnClickListener(this);
        getCo2TankReplacementRes();

    }

    private void setupActionBar() {
        homeActivity.getImgLogoLeft().setVisibility(View.GONE);
        homeActivity.getTvAction().setVisibility(View.GONE);
        homeActivity.getLlBack().setVisibility(View.VISIBLE);
        homeActivity.getImgLogoRight().setVisibility(View.GONE);
        homeActivity.getTvToolbarHeader().setText(R.string.header_tank_replacement);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The toolbar is shared through homeActivity, so its state is reapplied each time this
        // fragment becomes visible again.
        if (!hidden) {
            setupActionBar();
        }
    }

    @Override
    public void onClick(View v) {
        // Time difference between two button click should be 1000 millis seconds.
        long timeDiff = SystemClock.elapsedRealtime() - lastClickedTime;
        // Example: a click at 5000 ms and another at 5600 ms give a difference of 600, so the
        // second click returns here.
        if (timeDiff < 1000) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();
        if (v == btnReplace) {
            displayConfirmationDialog(getString(R.string.app_name),getString(R.string.alert_replace_co2_tank), getActivity());
        }
    }

    /**
     * This method is used to send the request to get the CO2 remaining status from device.
     */
    private void getCo2TankReplacementRes() {

        // When "SOURCE_ADDRESS" is missing it defaults to APP_INTERNAL, which selects the BLE
        // path; any other value sends through the cloud.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {

            if (Unito.getInstance().getBluetoothLEService() != null) {
                byte[] packet = BLEConstant.getRequestForTankReplacement();
                // Ids, page and category are set before the write so they are already in place
                // when the receiver handles the reply.
                Unito.getInstance().setHighMsg(packet[3]);
                Unito.getInstance().setLowMsg(packet[4]);
                Unito.getInstance().setPagename(BLEConstant.PAGE_CO2_TANK_REPLACEMENT);
                Unito.getInstance().setMsgCategory(Const.TYPE_GET);
                Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(packet);
            } else {
                // Without a BLE service, nothing is sent and the user is asked to connect a
                // device.
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] packet = BLEConstant.getRequestForTankReplacement();
            Unito.getInstance().setHighMsg(packet[3]);
            Unito.getInstance().setLowMsg(packet[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CO2_TANK_REPLACEMENT);
            Unito.getInstance().setMsgCategory(Const.TYPE_GET);
            Unito.getInstance().sendMessageToCloud(packet);
        }

    }


    /**
     * This method is used to reset the filter status.
     *
     * @param filterRemainingTime holds the replacement value sent to the device.
     */
    private void setCO2TakReplacement(int filterRemainingTime) {
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS",
                BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            byte[] packet = BLEConstant.setRequestForTankReplacement(filterRemainingTime);
            Unito.getInstance().setHighMsg(packet[3]);
            Unito.getInstance().setLowMsg(packet[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CO2_TANK_REPLACEMENT);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            // A missing service and a write that returns false both lead to the same
            // connect-device dialog. The singleton fields above are already set to TYPE_SET in
            // either case.
            boolean isWritten = Unito.getInstance().getBluetoothLEService() != null
                    && Unito.getInstance().getBluetoothLEService().writeRequesttoBLE(packet);
            if (!isWritten) {
                Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), getActivity());
            }
        } else {
            byte[] packet = BLEConstant.setRequestForTankReplacement(filterRemainingTime);
            Unito.getInstance().setHighMsg(packet[3]);
            Unito.getInstance().setLowMsg(packet[4]);
            Unito.getInstance().setPagename(BLEConstant.PAGE_CO2_TANK_REPLACEMENT);
            Unito.getInstance().setMsgCategory(Const.TYPE_SET);
            Unito.getInstance().sendMessageToCloud(packet);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initializeComponent, so no reply reaches this fragment
        // after its view is gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    // Alert dialog for replacing the filter.
    public void displayConfirmationDialog(String title, String message, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        // Back and outside taps cannot close the dialog; the user must pick yes or no.
        builder.setCancelable(false);
        builder.setMessage(message);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mFilter is assigned here so the ACK branch of the receiver can store the same
                // value that was sent.
                mFilter = Math.round(Const.DEFAULT_CO2_REPLACE / 10);
                setCO2TakReplacement(mFilter);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog alert11 = builder.create();
        // The context is cast to Activity, so callers must pass an Activity. The dialog is skipped
        // while that activity is finishing.
        if (!((Activity) context).isFinishing()) {
            // show dialog
            if (!alert11.isShowing()) {
                builder.show();
            }
        }
    }

}
