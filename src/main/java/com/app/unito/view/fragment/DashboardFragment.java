/*
 * Shows the home tiles in a two-column grid and keeps them in step with the device link. While the
 * fragment is shown, onShown sets the toolbar, refreshes tile state, sends one status request and
 * starts a Timer that polls consumables. Hiding, pausing or destroying the view stops that Timer.
 * Replies reach a local broadcast receiver, which writes them to the app's shared preferences and
 * then refreshes the tiles from those stored values. Tile taps are matched by label or filter type
 * and open the next screen into the same container.
 */
package com.app.unito.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.model.DashboardModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.adapter.DashboardAdapter;
import com.app.unito.view.base.BaseFragment;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Home screen: the tiles of DashboardAdapter. While visible it asks the water system for its
 * status (0x33 0x0C) and polls the consumables with ConsumableDetailsTask; both replies arrive as
 * "WATER_SYSTEM_STATUScom.app.unito" and are stored in the preferences the adapter reads.
 */
public class DashboardFragment extends BaseFragment implements DashboardAdapter.OnClickEvent {

    /**
     * The consumable Timer first fires 2 s after it starts, then every 30 s.
     */
    private static final long CONSUMABLE_POLL_DELAY = 2000;
    private static final long CONSUMABLE_POLL_PERIOD = 30000;

    /**
     * Tiles in display order; the adapter is built on this same list, so an index from onItemClick
     * points into it directly.
     */
    private final ArrayList<DashboardModel> dashboardModels = new ArrayList<>();
    private DashboardAdapter dashboardAdapter;
    /**
     * Non-null only while consumable polling runs; onResume uses null to decide whether to restart
     * it.
     */
    private Timer consumableTimer;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_dashboard;
    }

    @Override
    protected void initializeComponent(View view) {
        // The tiles must be in the list before the adapter is built from it.
        loadTiles();
        dashboardAdapter = new DashboardAdapter(dashboardModels, this);
        RecyclerView rvDashboard = view.findViewById(R.id.rvDashboard);
        rvDashboard.setLayoutManager(new GridLayoutManager(homeActivity, 2));
        rvDashboard.setAdapter(dashboardAdapter);

        IntentFilter filter = new IntentFilter("WATER_SYSTEM_STATUScom.app.unito");
        filter.addAction("BLE_CONNECTcom.app.unito");
        filter.addAction("DISCONNECT_BROADCASTcom.app.unito");
        // Registered for the view's lifetime and removed in onDestroyView; connect and disconnect
        // broadcasts carry nothing that is stored, but they still reach refreshDashboard at the
        // end of onReceive.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter);

        // Opened after a hub was set up: the water-system clock is checked as at the start.
        if (getArguments() != null && getArguments().getBoolean("BUNDLE_REQUIRED_TIME_CHECk", false)) {
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("ACTION_HOME_GET_WS_CLOCK"));
        }
        // The first display runs the same start-up as un-hiding.
        onShown();
    }

    private void loadTiles() {
        // Cleared first so that a recreated view does not append a second set of tiles to the
        // retained list.
        dashboardModels.clear();
        // Tiles with filter type -1 are routed by label in onItemClick; the water tiles are routed
        // by filter type.
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_system_status), R.drawable.ic_dashboard_dashboabrd, false, -1, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_boiling_water), R.drawable.ic_dashboard_boiling, false, Const.DASHBOARD_FILTER_BOILING_WATER, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_chilled_water), R.drawable.ic_dashboard_chilled_water, false, Const.DASHBOARD_FILTER_CHILLED_WATER, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_sparkling_water), R.drawable.ic_dashboard_sparkling_water1, false, Const.DASHBOARD_FILTER_SPARKLING_WATER, true));
        dashboardModels.add(new DashboardModel(getString(R.string.lbl_flavored_water), R.drawable.flavored_water_gray, false, Const.DASHBOARD_FILTER_FLAVOURED_WATER, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_settings), R.drawable.ic_dashboard_dashboabrd, false, -1, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_service), R.drawable.ic_dashboard_dashboabrd, false, -1, true));
        dashboardModels.add(new DashboardModel(getString(R.string.dashboard_unito_shop), R.drawable.ic_dashboard_dashboabrd, false, -1, true));
    }

    private void setupActionBar() {
        // Any exception from the host activity's toolbar views is logged and ignored, so the
        // fragment still loads.
        try {
            homeActivity.getLlBack().setVisibility(View.GONE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.VISIBLE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvToolbarHeader().setText(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShown() {
        setupActionBar();
        refreshDashboard();
        getWaterSystemStatus();
        startConsumableDetailsTask();
    }

    /**
     * Tiles follow the connection: water tiles are enabled only while the water system is
     * reachable, and the system-status tile carries the consumable alert.
     */
    private void refreshDashboard() {
        // Guards calls that come before initializeComponent has built the adapter.
        if (dashboardAdapter == null) return;
        DashboardModel systemStatus = dashboardAdapter.getSystemStatusModel();
        if (systemStatus != null) {
            // The flag is written by saveConsumableAlert; a missing value counts as no alert.
            systemStatus.setAlertOn(Unito.getInstance().getSharedPreferences().getBoolean("IS_ALERT_ON_FOR_CONSUMABLE", false));
        }
        // The enabled state is checked again in onItemClick before a water or status tile opens.
        dashboardAdapter.setDashboardEnabled(homeActivity.isDeviceConnected(false));
    }

    /** ConsumableDetailsTask asks over Bluetooth only, so it polls only while the app talks to the device itself. */
    private void startConsumableDetailsTask() {
        // Any running Timer is cancelled first, so repeated onShown calls never leave two pollers.
        stopConsumableDetailsTask();
        // With any source other than the app-internal one, no Timer is created and consumableTimer
        // stays null.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) != BLEConstant.APP_INTERNAL) return;
        consumableTimer = new Timer();
        // The task receives this fragment; its replies come back through the broadcast receiver
        // below.
        consumableTimer.schedule(new ConsumableDetailsTask(this), CONSUMABLE_POLL_DELAY, CONSUMABLE_POLL_PERIOD);
    }

    private void stopConsumableDetailsTask() {
        if (consumableTimer != null) {
            consumableTimer.cancel();
            // Set to null so onResume can tell that polling has stopped; a cancelled Timer cannot
            // be scheduled again.
            consumableTimer = null;
        }
    }

    /**
     * Asks for the water-system status over BLE or the cloud; nothing is sent while neither link is up.
     */
    private void getWaterSystemStatus() {
        Unito unito = Unito.getInstance();
        // Bytes 3 and 4 of this request are the message id that the receiver later matches in the
        // reply.
        byte[] request = BLEConstant.getRequestForFlavor();
        // The app-internal source means the phone talks to the device over BLE directly; any other
        // source uses the socket or MQTT cloud path.
        if (unito.getSharedPreferences().getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL) == BLEConstant.APP_INTERNAL) {
            if (unito.getBluetoothLEService() != null && unito.getBluetoothLEService().isDeviceConnected()) {
                setRequestState(request);
                unito.getBluetoothLEService().writeRequesttoBLE(request);
            }
        } else if ((unito.getSocketObject() != null && unito.getSocketObject().connected()) || unito.isMQTTConnect()) {
            setRequestState(request);
            unito.sendMessageToCloud(request);
        }
    }

    private void setRequestState(byte[] request) {
        // The pending message id, page and message category are recorded in the shared app state
        // before the request is written.
        Unito.getInstance().setHighMsg(request[3]);
        Unito.getInstance().setLowMsg(request[4]);
        Unito.getInstance().setPagename(BLEConstant.PAGE_WATERSYTEM_STATUS);
        Unito.getInstance().setMsgCategory(Const.TYPE_GET);
    }

    /**
     * Status reply, payload from byte 7 (byte 6 long): 7 boiling-water temperature, 8 chilled-water
     * temperature, 9 soda level in percent, 13 flavour support, 14 flavour-disinfection bits,
     * 15 running parts (bit 0 boiler, 1 chiller, 2 timer, 3 child protection), 16 fitted parts
     * (bit 0 boiling, 1 chilled, 2 sparkling water), 17 flavour pouch in percent.
     */
    private void saveWaterSystemStatus(byte[] reply) {
        // Byte 6 is the payload length; the payload starts at byte 7, so 11 payload bytes end
        // exactly at byte 17, the last one read. Shorter replies are ignored.
        if (reply.length < 18 || reply[6] < 11) return;
        // Masking turns the signed byte into 0..255, so 0x5A stays 90 and 0xC8 reads as 200 rather
        // than -56.
        int hotTemp = reply[7] & 0xFF;
        int coldTemp = reply[8] & 0xFF;
        int sodaLevel = reply[9] & 0xFF;
        boolean flavourSupported = Utils.isFlavourSupported(reply[13]);
        int running = reply[15] & 0xFF;
        // Example: fitted 0x05 has bits 0 and 2 set, so boiling and sparkling water are marked
        // present and chilled water absent.
        int fitted = reply[16] & 0xFF;
        int flavourPouch = reply[17] & 0xFF;
        // Each temperature or level is stored under both its physical and its progress-bar key
        // with the same raw value; flavoured-water presence follows the flavour-support byte, not
        // the fitted bits.
        Unito.getInstance().getSharedPreferences().edit()
                .putInt("HOT_WATER_PHYSICAL_TEMP", hotTemp)
                .putInt("HOT_WATER_PROGRESSBAR_VALUE", hotTemp)
                .putInt("COLD_WATER_PHYSICAL_TEMP", coldTemp)
                .putInt("COLD_WATER_PROGRESSBAR_VALUE", coldTemp)
                .putInt("SODA_PROGRESSBAR_VALUE", sodaLevel)
                .putInt("FLAVOURED_WATER_TEMP", flavourPouch)
                .putInt("FLAVOURED_WATER_PROGRESSBAR_VALUE", flavourPouch)
                .putBoolean("IS_FLAVOURED_SUPPORT", flavourSupported)
                .putBoolean("IS_HOTWATER_EXITS", (fitted & 0x01) != 0)
                .putBoolean("IS_COLDWATER_EXITS", (fitted & 0x02) != 0)
                .putBoolean("IS_SODAWATER_EXITS", (fitted & 0x04) != 0)
                .putBoolean("IS_FLAVOUREDWATER_EXITS", flavourSupported)
                .putBoolean("ISBOILERACTIVE", (running & 0x01) != 0)
                .putBoolean("ISCHILLERACTIVE", (running & 0x02) != 0)
                .putBoolean("ISTIMERACTIVE", (running & 0x04) != 0)
                .putBoolean("ISCHILDPROTECTACTIVE", (running & 0x08) != 0)
                .apply();
    }

    /**
     * Consumable reply of ConsumableDetailsTask (0x3A 0x0C), read as on the system-status screen:
     * payload 1 filter life, 4-5 CO2 word (low byte first), 7 disinfection days.
     */
    private void saveConsumableAlert(byte[] reply) {
        if (reply[6] <= 7 || reply.length < 15) return;
        // Payload index n sits at reply byte 7+n, so filter life is byte 8, the CO2 word is bytes
        // 11 and 12, and disinfection days are byte 14.
        int filterLife = reply[8] & 0xFF;
        // Byte 12 is the high byte. The cast to short makes words of 0x8000 and above negative.
        // Example: byte 11 = 0x20 and byte 12 = 0x00 give 32, which is at most 36 and raises the
        // alert.
        int co2 = (short) (((reply[12] & 0xFF) << 8) | (reply[11] & 0xFF));
        int disinfectionDays = reply[14] & 0xFF;
        // Example: filter life 50 and CO2 40 give no alert here; only the disinfection check below
        // can still raise it.
        boolean alert = filterLife <= 10 || co2 <= 36;
        // Disinfection days count toward the alert only for connection types other than the two
        // named here.
        if (BLEConstant.connectionType != BLEConstant.CONNECTION_TYPE_ELEMENTS
                && BLEConstant.connectionType != BLEConstant.CONNECTION_TYPE_LAVA) {
            alert = alert || disinfectionDays <= 20;
        }
        // Read back by refreshDashboard to mark the system-status tile.
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_ALERT_ON_FOR_CONSUMABLE", alert).apply();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is hidden are dropped, status replies
            // included, so the stored values are updated only while the home screen shows.
            if (intent == null || intent.getAction() == null || !isVisible()) return;
            if (intent.getAction().equalsIgnoreCase("WATER_SYSTEM_STATUScom.app.unito")) {
                byte[] reply = intent.getByteArrayExtra(getString(R.string.key_value));
                // The message id is in bytes 3 and 4 and the savers read byte 6 onward, so any
                // reply under 8 bytes is ignored.
                if (reply == null || reply.length < 8) return;
                if (reply[3] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM1 && reply[4] == BLEConstant.MSGID_REQUEST_STATUS_WATER_SYSTEM2) {
                    saveWaterSystemStatus(reply);
                } else if (reply[3] == BLEConstant.MSGID_CONSUMABLE_1_NEW && reply[4] == BLEConstant.MSGID_CONSUMABLE_2_NEW) {
                    saveConsumableAlert(reply);
                    // Each consumable poll also refreshes the status.
                    getWaterSystemStatus();
                }
            }
            // Runs for every visible broadcast, including connect and disconnect, so the tiles
            // follow the link state.
            refreshDashboard();
        }
    };

    @Override
    public void onItemClick(int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= dashboardModels.size()) return;
        DashboardModel model = dashboardModels.get(index);
        // Routing compares the tile label with the current string resources, so these labels must
        // stay the same as the ones used in loadTiles.
        String name = model.getName();
        // Settings, service and shop open without a connection; every tile after them needs an
        // enabled tile and a connected device.
        if (name.equals(getString(R.string.dashboard_settings))) {
            openScreen(new SettingFragment());
        } else if (name.equals(getString(R.string.dashboard_service))) {
            openScreen(new ServiceFragment());
        } else if (name.equals(getString(R.string.dashboard_unito_shop))) {
            openUnitoShopWebviewFragment(Const.TYPE_NONE);
        } else if (!model.isEnabled() || !homeActivity.isDeviceConnected(false)) {
            Utils.displayDialogWithoutTitle(getString(R.string.alert_connect_device), homeActivity);
        } else if (name.equals(getString(R.string.dashboard_system_status))) {
            openScreen(new AllSystemStatusFragment());
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER) {
            openScreen(new BoilingWaterFragment());
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER) {
            openScreen(new ChilledWaterFragment());
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {
            openScreen(new SparklingWaterFragment());
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_FLAVOURED_WATER) {
            openScreen(new FlavoredWaterFragment());
        }
    }

    private void openScreen(Fragment fragment) {
        // Opens the screen in R.id.container over this fragment, with the back-stack and animate
        // flags both passed as false.
        addFragment(R.id.container, this, fragment, false, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops polling; showing again re-runs the whole start-up, including a fresh status
        // request.
        if (hidden) {
            stopConsumableDetailsTask();
        } else {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts here only if it is not running and the fragment is on screen; the
        // un-hide case is handled by onShown.
        if (consumableTimer == null && !isHidden()) startConsumableDetailsTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Timer thread does not keep polling while the fragment is paused; onResume starts it
        // again.
        stopConsumableDetailsTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopConsumableDetailsTask();
        // Matches the registration in initializeComponent.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }
}
