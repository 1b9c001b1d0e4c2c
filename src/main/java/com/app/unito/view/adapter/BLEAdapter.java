/*
 * Lists scanned Bluetooth devices in a RecyclerView, showing each device's name, address and
 * signal value from a shared list of BLEModel entries. A flag given at construction picks the test
 * applied to each name, either Utils.isValidHub or Utils.isValidWaterSystemName. Rows that pass
 * get the normal background and are clickable, while the others are shaded and made unclickable.
 * Taps are debounced, and if the device still passes the test, its address and current position go
 * to the registered listener's onConnect. The adapter keeps the caller's list by reference, so
 * changes made through clearItems are seen by the caller.
 */
package com.app.unito.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.model.BLEModel;
import com.app.unito.utils.Utils;

import java.util.List;

public class BLEAdapter extends RecyclerView.Adapter<BLEAdapter.RecyclerViewHolders> {

    public interface onBleAdapterListener {
        void onConnect(String bleAddress, int position);
    }

    /**
     * Shared by every row, so after one accepted tap, a tap on any row within the next second is
     * dropped.
     */
    private long mLastClickTime = 0;
    /**
     * May stay null, in which case taps are ignored after the debounce check.
     */
    private onBleAdapterListener onBleAdpterListner;

    private final List<BLEModel> bleList;
    /**
     * Chooses between the hub name test and the water-system name test, both when binding and when
     * clicking.
     */
    private final boolean isConnectionForHub;
    private final Context context;

    public BLEAdapter(Context context, List<BLEModel> bleList, boolean isConnectionForHub) {
        this.context = context;
        this.bleList = bleList;
        this.isConnectionForHub = isConnectionForHub;
    }

    public void setOnBleAdpterListner(onBleAdapterListener onBleAdpterListner) {
        this.onBleAdpterListner = onBleAdpterListner;
    }

    @NonNull
    @Override
    public RecyclerViewHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_device_connection, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerViewHolders holder, final int position) {
        // Empty name or address clears the recycled view's previous text.
        if(!TextUtils.isEmpty(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName())) {
            holder.tvName.setText(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName());
        } else {
            holder.tvName.setText("");
        }
        if(!TextUtils.isEmpty(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getAddress())) {
            holder.tvAddress.setText(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getAddress());
        } else {
            holder.tvAddress.setText("");
        }
        holder.tvRSSI.setText(bleList.get(holder.getAdapterPosition()).getRssi());
        if(isConnectionForHub) {
            if((Utils.isValidHub(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName()))) {
                holder.llMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
                holder.llMain.setClickable(true);
            } else {
                holder.llMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSettingHeaderBG));
                holder.llMain.setClickable(false);
            }
        } else {
            // A null name leaves the row's background and clickability as the recycled holder last
            // had them.
            if(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName() == null){}
            else if(Utils.isValidWaterSystemName(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName())) {
                holder.llMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
                holder.llMain.setClickable(true);
            } else {
                holder.llMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSettingHeaderBG));
                holder.llMain.setClickable(false);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Example: a tap accepted at 5000 ms blocks a tap at 5600 ms, while one at
                    // 6100 ms passes and becomes the new reference time.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (onBleAdpterListner != null) {
                        if(isConnectionForHub) {
                            // The name is tested again at click time using the holder's current
                            // position, so onConnect is reached only for a device that passes the
                            // same test as in binding.
                            if((Utils.isValidHub(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName())) && bleList != null && bleList.size() > 0) {
                                onBleAdpterListner.onConnect(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getAddress(), holder.getAdapterPosition());
                            }
                        } else {
                            if((Utils.isValidWaterSystemName(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getName())) && bleList != null && bleList.size() > 0) {
                                onBleAdpterListner.onConnect(bleList.get(holder.getAdapterPosition()).getBluetoothDevice().getAddress(), holder.getAdapterPosition());
                            }
                        }
                    }
                } catch (Exception e) {
                    // An invalid position, such as one for a row already removed, makes the list
                    // lookup throw. The exception is caught here and the tap is dropped.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's size, so items the caller adds to it show up once the adapter is
        // notified.
        return this.bleList.size();
    }

    /**
     * Empties the list that was passed to the constructor and redraws all rows.
     */
    public void clearItems() {
        bleList.clear();
        notifyDataSetChanged();
    }

    static class RecyclerViewHolders extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvRSSI;
        private final LinearLayout llMain;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvAddress = itemView.findViewById(R.id.tv_address);
            TextView tvRSSI_Text = itemView.findViewById(R.id.tv_rssi_val);
            tvRSSI = itemView.findViewById(R.id.tv_rssi);
            llMain = itemView.findViewById(R.id.ll_main);
        }
    }
}
