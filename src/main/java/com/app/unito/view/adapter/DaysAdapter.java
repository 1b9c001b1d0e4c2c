/*
 * Shows one row per day name from the days string array and lets the user switch each day on or
 * off, keeping the state as 1 or 0 in the int array given to the constructor. A tap flips the flag
 * in that array, shows or hides the row's check image, then calls the optional listener, so the
 * caller can read the current flags through getDaysval. A day that is on cannot be turned off
 * while it is the only day on, so once a day is selected at least one stays selected.
 */
package com.app.unito.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;

public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.RecyclerViewHolders> {

    /**
     * Labels from the days resource; their count sets the item count, so daysval must have at
     * least as many entries.
     */
    private final String[] days;

    private final int[] daysval;

    private onDaysSelect onDaysSelectListner;

    public void setOnDaysSelectListner(onDaysSelect onDaysSelectListner) {
        this.onDaysSelectListner = onDaysSelectListner;
    }

    public int[] getDaysval() {
        return daysval;
    }

    public DaysAdapter(Context context, int[] daysval) {
        this.daysval = daysval;
        days = context.getResources().getStringArray(R.array.days);
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_days, parent, false);
        RecyclerViewHolders rcv = new RecyclerViewHolders(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolders holder, final int position) {
        holder.tvDays.setText(days[position]);
        if (daysval[position] == 1) {
            holder.ivEnable.setVisibility(View.VISIBLE);
        } else {
            holder.ivEnable.setVisibility(View.GONE);
        }
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (daysval[position] == 1) {
                    // When this is the last selected day, turning it off is refused silently: the
                    // flag, the image and the listener are all left untouched.
                    if (isEnableClick()) {
                        daysval[position] = 0;
                        holder.ivEnable.setVisibility(View.GONE);
                        if (onDaysSelectListner != null) {
                            onDaysSelectListner.onDaysSelect();
                        }
                    }
                } else {
                    daysval[position] = 1;
                    holder.ivEnable.setVisibility(View.VISIBLE);
                    if (onDaysSelectListner != null) {
                        onDaysSelectListner.onDaysSelect();
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return this.days.length;
    }


    /**
     * Counts the entries equal to 1. Flags 0,1,0,1 give 2, so a tap may clear one; flags 0,1,0,0
     * give 1, so the tap is ignored.
     */
    private boolean isEnableClick() {
        int count = 0;
        for (int val : daysval) {
            if (val == 1) {
                count++;
            }
        }
        return count > 1;
    }

    public interface onDaysSelect {
        void onDaysSelect();
    }

    static class RecyclerViewHolders extends RecyclerView.ViewHolder {
        private final TextView tvDays;
        private final LinearLayout llMain;
        private final ImageView ivEnable;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            tvDays = itemView.findViewById(R.id.tvDays);
            llMain = itemView.findViewById(R.id.llMain);
            ivEnable = itemView.findViewById(R.id.ivEnable);
        }
    }
}
