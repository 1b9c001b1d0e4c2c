/*
 * Supplies four rows to a list view, each showing one timer interval taken from a row of
 * intervalList. In each row array, indexes 0 and 1 form the start time and 2 and 3 the end time,
 * each drawn as two values joined by a colon; index 4 is the enable flag. getView reuses views
 * through a ViewHolder stored as the view's tag, draws the times or a 24-hour label, colours the
 * text by the flag, and rebinds the click handlers for the current position on every call. A tap
 * on the enable button or its surrounding layout flips the flag in the shared row array and
 * reports the new value to the optional listener. Taps and long presses on the time area are only
 * passed on to that listener.
 */
package com.app.unito.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.unito.R;
import com.app.unito.common.Const;
import com.app.unito.utils.Utils;

public class TimerAdapter extends BaseAdapter {

    /**
     * getItem returns rows by reference, so the click handlers' writes to item[4] change this
     * array as the caller sees it. It needs at least four rows with at least five entries each.
     */
    private final int[][] intervalList;
    private final Context context;
    private onClickEvent onClickEventListener;

    public void setOnClickEventListener(onClickEvent onClickEventListener) {
        this.onClickEventListener = onClickEventListener;
    }

    public TimerAdapter(int[][] intervalList, Context context) {
        this.intervalList = intervalList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at four whatever the length of intervalList, so a shorter array makes getItem
        // throw ArrayIndexOutOfBoundsException.
        return 4;
    }

    @Override
    public int[] getItem(int i) {
        return intervalList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only a newly inflated view needs a holder; a recycled view already carries one as its
        // tag.
        if (view == null) {
            view = View.inflate(context, R.layout.row_item_timer, null);
            // the holder attaches itself to the view as its tag
            new ViewHolder(view);
        }
        viewHolder = (ViewHolder) view.getTag();
        final int item[] = getItem(position);
        if (is24HoursOperation(item)) {
            viewHolder.tvFromHours.setText(R.string.lbl_24_hours_operation);
            viewHolder.tvDash.setText("");
            viewHolder.tvToHour.setText("");
        } else {
            viewHolder.tvFromHours.setText(Utils.getStringValue(item[0]) + ":" + Utils.getStringValue(item[1]));
            viewHolder.tvToHour.setText(Utils.getStringValue(item[2]) + ":" + Utils.getStringValue(item[3]));
        }
        // When all four time values are 99, the row content is made invisible but keeps its space
        // in the list. The text set above stays on it.
        if (item[0] == 99 && item[1] == 99 && item[2] == 99 && item[3] == 99) {
            viewHolder.rlMain.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.rlMain.setVisibility(View.VISIBLE);
            // Only a flag of exactly 1 gets white text and a selected button. Any other value gets
            // colorTimerIntervalName.
            if (item[4] == 1) {
                viewHolder.tvFromHours.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                viewHolder.tvToHour.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                viewHolder.tvDash.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                viewHolder.btnEnable.setSelected(true);
            } else {
                viewHolder.tvFromHours.setTextColor(ContextCompat.getColor(context, R.color.colorTimerIntervalName));
                viewHolder.tvToHour.setTextColor(ContextCompat.getColor(context, R.color.colorTimerIntervalName));
                viewHolder.tvDash.setTextColor(ContextCompat.getColor(context, R.color.colorTimerIntervalName));
                viewHolder.btnEnable.setSelected(false);
            }
        }
        // The handlers are replaced on every bind, so a recycled view reports its current position
        // and row array. A tap changes only the flag; the row's colours and selection follow it on
        // the next getView.
        viewHolder.btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item[4] == Const.TIMER_ENABLE) {
                    item[4] = Const.TIMER_DISABLE;
                    if(onClickEventListener != null) {
                        onClickEventListener.onIntervalEnable(position, Const.TIMER_DISABLE);
                    }
                } else {
                    item[4] = Const.TIMER_ENABLE;
                    if(onClickEventListener != null) {
                        onClickEventListener.onIntervalEnable(position, Const.TIMER_ENABLE);
                    }
                }
            }
        });
        viewHolder.llTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onClickEventListener != null) {
                    onClickEventListener.onIntervalLongClick(position);
                }
                // Returning true consumes the long press, so the plain click listener below does
                // not also fire when the finger is lifted.
                return true;
            }
        });
        viewHolder.llTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickEventListener != null) {
                    onClickEventListener.onIntervalClick(position);
                }
            }
        });
        // Same toggle as the button, so a tap anywhere in the enable area has the same effect.
        viewHolder.llEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item[4] == Const.TIMER_ENABLE) {
                    item[4] = Const.TIMER_DISABLE;
                    if(onClickEventListener != null) {
                        onClickEventListener.onIntervalEnable(position, Const.TIMER_DISABLE);
                    }
                } else {
                    item[4] = Const.TIMER_ENABLE;
                    if(onClickEventListener != null) {
                        onClickEventListener.onIntervalEnable(position, Const.TIMER_ENABLE);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Exactly a start of 0,0 and an end of 24,0 counts as 24-hour operation. Such a row shows the
     * label, and the dash and end time are left blank.
     */
    private boolean is24HoursOperation(int[] item) {
        return (item[0] == 0 && item[1] == 0 && item[2] == 24 && item[3] == 0);
    }

    static class ViewHolder {
        private final ImageButton btnEnable;
        private final TextView tvFromHours, tvToHour, tvDash;
        private final LinearLayout rlMain;
        private final LinearLayout llEnable,llTime;

        public ViewHolder(View view) {
            btnEnable = view.findViewById(R.id.btnEnable);
            tvFromHours = view.findViewById(R.id.tvFromHours);
            tvToHour = view.findViewById(R.id.tvToHour);
            tvDash = view.findViewById(R.id.tvDash);
            rlMain = view.findViewById(R.id.rlMain);
            llEnable = view.findViewById(R.id.llEnable);
            llTime = view.findViewById(R.id.llTime);
            view.setTag(this);
        }
    }

    public interface onClickEvent {
        void onIntervalEnable(int pos, int isEnable);
        void onIntervalLongClick(int pos);
        void onIntervalClick(int pos);
    }
}
