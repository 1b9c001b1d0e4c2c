/*
 * Lists the available languages and marks one as selected, starting from the code stored under
 * LANGUAGE_CODE in the app's shared preferences. The selected index is a static field, so every
 * instance shares it and each constructor call overwrites it. A tap on a row records the tapped
 * position and passes it to the listener. The check marks are redrawn only when selectedItem is
 * called, and getSelectedLanguage then returns the tapped entry.
 */
package com.app.unito.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.model.LanguageModel;

import java.util.ArrayList;

public class SelectLanguageAdapter extends RecyclerView.Adapter<SelectLanguageAdapter.DataObjectHolder> {

    private final ArrayList<LanguageModel> mData;
    /**
     * The constructor replaces the initial -1 with a real index. On an empty list that index is 0,
     * and getSelectedLanguage then has no entry to return.
     */
    private static int sSelected = -1;
    /**
     * Static, so the listener set most recently receives taps from all instances. It must be set
     * before the first tap.
     */
    private static SingleClickListener sClickListener;

    public SelectLanguageAdapter(Context context, ArrayList<LanguageModel> mData) {
        this.mData = mData;
        sSelected = getSelected(context);
    }

    /**
     * Returns the first index whose language code contains the stored code, or 0 when none does.
     * The context argument is not read.
     */
    int getSelected(Context context) {
        String currLang = Unito.getInstance().getSharedPreferences().getString("LANGUAGE_CODE", "");
        Log.i("Curr Language::::", currLang);

        int selected = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getLanguageCode().contains(currLang)) {
                selected = i;
                break;
            }
        }
        return selected;
    }

    public void selectedItem() {
        notifyDataSetChanged();
    }

    public LanguageModel getSelectedLanguage() {
        return mData.get(sSelected);
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_language, parent, false);
        return new DataObjectHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        holder.mTextView.setText(mData.get(position).getName());
        holder.imgSelect.setSelected((sSelected == position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(SingleClickListener singleClickListener) {
        sClickListener = singleClickListener;
    }

    public interface SingleClickListener {
        void onItemClickListener(int position, View v);
    }

    static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatTextView mTextView;
        private final AppCompatImageView imgSelect;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.txtName);
            imgSelect = itemView.findViewById(R.id.imgSelect);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION while the adapter is being
            // updated. That value is stored and passed on unchanged.
            sSelected = getAdapterPosition();
            sClickListener.onItemClickListener(getAdapterPosition(), v);
        }
    }
}
