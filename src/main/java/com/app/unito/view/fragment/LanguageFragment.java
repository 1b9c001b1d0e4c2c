/*
 * Lists five languages. Tapping one saves its code, name and index to shared preferences and
 * raises the IS_LANGUAGE_CHANGE flag. It then stops the BLE connection and restarts HomeActivity
 * so the interface reloads in the chosen language.
 */
package com.app.unito.view.fragment;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.model.LanguageModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.adapter.SelectLanguageAdapter;
import com.app.unito.view.base.BaseFragment;

import java.util.ArrayList;

public class LanguageFragment extends BaseFragment implements SelectLanguageAdapter.SingleClickListener {

    private RecyclerView rvLanguage;
    private SelectLanguageAdapter selectLanguageAdapter;
    private ArrayList<LanguageModel> langList;

    @Override
    protected int defineLayoutResources() {
        return R.layout.fragment_language;
    }

    @Override
    protected void initializeComponent(View view) {
        setupActionBar();
        rvLanguage = view.findViewById(R.id.rvLanguage);

        // The third argument is saved under LANGUAGE_INDEX. The values are 0, 1, 2, 3 and 5, as
        // given, not list positions.
        langList = new ArrayList<>();
        langList.add(new LanguageModel(getString(R.string.label_english), "en", 0));
        langList.add(new LanguageModel(getString(R.string.label_hebrew), "iw", 1));
        langList.add(new LanguageModel(getString(R.string.label_dutch), "nl", 2));
        langList.add(new LanguageModel(getString(R.string.label_germen), "de", 3));
        langList.add(new LanguageModel(getString(R.string.label_french), "fr", 5));

        selectLanguageAdapter = new SelectLanguageAdapter(requireContext(), langList);
        selectLanguageAdapter.setOnItemClickListener(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvLanguage.setLayoutManager(mLayoutManager);
        rvLanguage.setAdapter(selectLanguageAdapter);
        // Plays the list's layout animation once the adapter is attached.
        Utils.runLayoutAnimation(rvLanguage);
    }

    /**
     * Same toolbar setup as on other screens, with this screen's header. Any exception is only
     * printed.
     */
    private void setupActionBar() {
        try {
            homeActivity.getLlBack().setVisibility(View.VISIBLE);
            homeActivity.getTvAction().setVisibility(View.GONE);
            homeActivity.getImgLogoLeft().setVisibility(View.GONE);
            homeActivity.getImgLogoRight().setVisibility(View.GONE);
            homeActivity.getTvToolbarHeader().setText(R.string.header_language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupActionBar();
        }
    }

    /**
     * The tapped position is not used. The adapter first updates its selection, then reports which
     * language is selected.
     */
    @Override
    public void onItemClickListener(int position, View view) {
        selectLanguageAdapter.selectedItem();
        if (selectLanguageAdapter != null) {
            LanguageModel selectedLanguage = selectLanguageAdapter.getSelectedLanguage();
            if (selectedLanguage != null) {
                // Three separate edits are applied one after another: code, then name, then index.
                Unito.getInstance().getSharedPreferences().edit().putString("LANGUAGE_CODE", selectedLanguage.getLanguageCode()).apply();
                Unito.getInstance().getSharedPreferences().edit().putString("LANGUAGE_NAME", selectedLanguage.getName()).apply();
                Unito.getInstance().getSharedPreferences().edit().putInt("LANGUAGE_INDEX", selectedLanguage.getIndex()).apply();
                reload();
            }
        }
    }

    /**
     * The change flag is saved before the BLE connection is stopped and the activity restarts.
     * CLEAR_TOP with NEW_TASK starts a fresh HomeActivity, so every screen reloads with the new
     * language.
     */
    public void reload() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("IS_LANGUAGE_CHANGE", true).apply();
        homeActivity.stopBLEConnection();
        startActivity(intent);
    }
}
