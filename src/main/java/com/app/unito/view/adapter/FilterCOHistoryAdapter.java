/*
 * Binds a list of ConsumableModel entries to history rows showing a date, a name and a status,
 * with row backgrounds alternating by position. A row whose name and status are both "-" shows
 * dashes in both columns. Otherwise an empty name becomes "-", and the status is drawn in one of
 * two formats chosen by the isFilterVisible flag given at construction. Whether the status column
 * is shown is fixed when each holder is created, from technitianmode.
 */
package com.app.unito.view.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.model.ConsumableModel;

import java.util.List;

public class FilterCOHistoryAdapter extends RecyclerView.Adapter<FilterCOHistoryAdapter.HistoryHolder> {

    private final List<ConsumableModel> mData;
    /**
     * Passed to each new holder. When it is false the status column is made invisible but still
     * takes up its space.
     */
    boolean technitianmode = true;
    private boolean isFilterVisible = true;

    public FilterCOHistoryAdapter(List<ConsumableModel> mData, boolean isFilterVisible) {
        this.mData = mData;
        this.isFilterVisible = isFilterVisible;
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_co_history, parent, false);
        return new HistoryHolder(itemView, technitianmode);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        // Even positions get colorBackground and odd ones colorSettingHeaderBG, which gives
        // striped rows.
        if (position % 2 == 0) {
            holder.llParent.setBackgroundColor(ContextCompat.getColor(holder.llParent.getContext(), R.color.colorBackground));
        } else {
            holder.llParent.setBackgroundColor(ContextCompat.getColor(holder.llParent.getContext(), R.color.colorSettingHeaderBG));
        }
        ConsumableModel mModel = mData.get(position);
        holder.tvDate.setText(mModel.getDate());
        // The name is dereferenced here, and so is the status when the name is "-", so null values
        // throw. Empty strings fall through to the branches below.
        if (mModel.getFilterName().equalsIgnoreCase("-") && mModel.getStatus().equalsIgnoreCase("-")) {
            holder.tvName.setText("-");
            holder.tvStatus.setText("-");
        } else {
            holder.tvName.setText(TextUtils.isEmpty(mModel.getFilterName()) ? "-" : mModel.getFilterName());
            holder.tvName.setAllCaps(false);
            // With the filter hidden and no status, the status text is cleared, so a recycled
            // view does not keep the previous row's text.
            if (TextUtils.isEmpty(mModel.getStatus())) {
                if (isFilterVisible) {
                    holder.tvStatus.setAllCaps(false);
                    holder.tvStatus.setText("-");
                } else {
                    holder.tvStatus.setText("");
                }

            } else {
                // The status must parse as an int, or NumberFormatException is thrown. With the
                // filter visible the number is zero-padded to four digits and followed by the
                // unit, so status "42" with unit "h" shows (0042h). Otherwise only the plain
                // number is shown, as (42).
                int status = Integer.parseInt(mModel.getStatus());
                if (isFilterVisible) {
                    holder.tvStatus.setText("(" + String.format("%04d", status) + mModel.getUnit() + ")");
                } else {
                    holder.tvStatus.setText("(" + status + ")");
                }
                // All caps also covers the unit text. The empty-status branch turns it off only
                // when the filter is visible.
                holder.tvStatus.setAllCaps(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {

        private final TextView tvDate, tvName, tvStatus;
        private final LinearLayout llParent;

        public HistoryHolder(View itemView, boolean technitianmode) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvName = itemView.findViewById(R.id.tvName);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            llParent = itemView.findViewById(R.id.llParent);

            tvStatus.setVisibility(technitianmode ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
