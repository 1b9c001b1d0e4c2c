/*
 * Shows each TimerDayNameModel as a checkbox row, checked from the model's enabled state, with the
 * text colour switched between white and a fixed colour by isSelectedTimeNow. A tap on a row does
 * not change the model or the checkbox itself. It reports the row position, together with the
 * isTimer1 flag given at construction, to the OnClickEvent callback, which is required.
 */
package com.app.unito.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.model.TimerDayNameModel;

import java.util.ArrayList;

public class TimerDayNameAdapter extends RecyclerView.Adapter<TimerDayNameAdapter.DataObjectHolder> {

    private final ArrayList<TimerDayNameModel> mData;
    private final OnClickEvent onClickEvent;
    private boolean isTimer1 = true;
    /**
     * Starts as true, so rows show white text until isSelectedTimeNow(false) is called.
     */
    private boolean isSelectedNow = true;

    public TimerDayNameAdapter(final ArrayList<TimerDayNameModel> mData, final OnClickEvent onClickEvent, final boolean isTimer1) {
        this.mData = mData;
        this.onClickEvent = onClickEvent;
        this.isTimer1 = isTimer1;
    }

    /**
     * Rebinds every row so all of them pick up the new text colour at once.
     */
    public void isSelectedTimeNow(boolean showTimer) {
        isSelectedNow = showTimer;
        notifyDataSetChanged();
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_timer_days, parent, false);
        return new DataObjectHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        TimerDayNameModel mModel = mData.get(position);
        holder.cbDayName.setText(mModel.getName());
        if (isSelectedNow) {
            holder.cbDayName.setTextColor(ContextCompat.getColor(holder.cbDayName.getContext(), R.color.colorWhite));
        } else {
            holder.cbDayName.setTextColor(Color.parseColor("#1b567e"));
        }
        holder.cbDayName.setChecked(mModel.isEnabled());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnClickEvent {
        void onIntervalClick(final int position, final boolean isTimer1);
    }

    /**
     * Not static, so onClick can reach the adapter's callback and isTimer1.
     */
    class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatCheckBox cbDayName;

        public DataObjectHolder(View itemView) {
            super(itemView);
            cbDayName = itemView.findViewById(R.id.cbDayName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a pending update getAdapterPosition returns RecyclerView.NO_POSITION, which
            // is passed on unchanged.
            onClickEvent.onIntervalClick(getAdapterPosition(), isTimer1);
        }
    }
}
