/*
 * Binds a list of dashboard items to rows of a RecyclerView. On each bind it reads device state
 * from the app's shared preferences: water-type availability, temperatures, levels, active-filter
 * flags and the language code. It turns that state into an enabled flag on the model, a tinted
 * progress bar, a formatted value text, small filter icons and an optional blinking alert icon. A
 * dashboard-wide flag, changed through setDashboardEnabled, greys out every row except settings,
 * service and shop, and forces a full rebind. A one-shot flag makes the first water rows animate
 * their progress until the filter-icon animation has run, after which values are set directly.
 * Taps go to the OnClickEvent callback with the holder's adapter position.
 */
package com.app.unito.view.adapter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;
import com.app.unito.common.PREF;
import com.app.unito.custom.SquareConstraintLayout;
import com.app.unito.model.DashboardModel;
import com.app.unito.utils.Utils;

import java.util.ArrayList;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DataObjectHolder> {

    /**
     * The caller's own list, kept by reference. Binding writes enabled flags back into these model
     * objects, so the caller sees those changes too.
     */
    private final ArrayList<DashboardModel> mData;
    private final OnClickEvent onClickEvent;
    /**
     * Rebuilt by initBlinkAnimation on every bind, so each alert icon gets the instance that
     * exists when its row is bound.
     */
    private Animation blinkAnimation;
    private boolean isDashboardEnabled = true;
    /**
     * Cleared by setFilterTypeWiseImages the first time it reaches its animation step. Until then,
     * hot, cold and flavoured rows animate their progress through Utils.setProgressAnimate instead
     * of jumping to the value.
     */
    private boolean isFirstTimeAnimation = true;

    public DashboardAdapter(ArrayList<DashboardModel> list, final OnClickEvent onClickEvent) {
        this.mData = list;
        this.onClickEvent = onClickEvent;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so enabled flags, grey tints and overlays
     * are all recomputed against the new value.
     */
    public void setDashboardEnabled(boolean dashboardEnabled) {
        isDashboardEnabled = dashboardEnabled;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DashboardAdapter.DataObjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself; the parent
        // is passed only so its layout params are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dashboard, parent, false);
        return new DataObjectHolder(view);
    }

    /**
     * initializes the blinking alpha animation used for showing alerts on dashboard items
     */
    private void initBlinkAnimation() {
        // The alpha goes from fully transparent to opaque over 500 ms, after a 500 ms start
        // offset. REVERSE with INFINITE repeats then fades it back and forth endlessly, which
        // gives the blink.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(500);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * gives info whether the water type for a dashboard item exists or not
     *
     * @param isExists -> whether hot/cold/soda/flavoured water exists
     * @return -> true will enable the item in the UI (always true in technical mode)
     */
    private boolean isAnyWaterExits(boolean isExists) {
        // Returns true whenever the ISTECHNICALMODE preference is set, whatever isExists is.
        // Otherwise the result equals isExists, because the TESTMODE clause can only be true when
        // isExists already is. Example: isExists false and technical mode off gives false, so the
        // row is disabled.
        return (isExists && Unito.getInstance().getSharedPreferences().getBoolean("TESTMODE", false))
                || Unito.getInstance().getSharedPreferences().getBoolean("ISTECHNICALMODE", false)
                || isExists;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final DataObjectHolder holder, final int position) {
        // The position is stored as the row's tag, and DataObjectHolder.onClick reads it back.
        final DashboardModel dashboardModel = mData.get(position);
        holder.tvName.setText(dashboardModel.getName());
        holder.ivIcon.setImageResource(dashboardModel.getIconRes());
        holder.itemView.setTag(position);
        // Reset on every bind because a recycled holder may have been set to GONE when it last
        // showed the dashboard item.
        holder.itemView.setVisibility(View.VISIBLE);

        /*
         * each water item is enabled only if the dashboard is enabled and that water type exists
         */
        if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER) {
            // The enabled flag is recomputed here on every bind, only for the four water types.
            // Any other item keeps whatever flag its model already holds, and that flag still
            // drives the overlay check further down.
            dashboardModel.setEnabled(isDashboardEnabled && isAnyWaterExits(
                    Unito.getInstance().getSharedPreferences().getBoolean("IS_HOTWATER_EXITS", false)));
        } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER) {
            dashboardModel.setEnabled(isDashboardEnabled && isAnyWaterExits(
                    Unito.getInstance().getSharedPreferences().getBoolean("IS_COLDWATER_EXITS", false)));
        } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {
            dashboardModel.setEnabled(isDashboardEnabled && isAnyWaterExits(
                    Unito.getInstance().getSharedPreferences().getBoolean("IS_SODAWATER_EXITS", false)));
        } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_FLAVOURED_WATER) {
            dashboardModel.setEnabled(isDashboardEnabled && isAnyWaterExits(
                    Unito.getInstance().getSharedPreferences().getBoolean("IS_FLAVOUREDWATER_EXITS", false)));
            // Layout params are in pixels, so the flavoured-water icon gets a fixed 260 by 183
            // pixel size.
            ViewGroup.LayoutParams layoutParams = holder.ivIcon.getLayoutParams();
            layoutParams.width = 260;
            layoutParams.height = 183;
            holder.ivIcon.setLayoutParams(layoutParams);
        }

        // All filter icons start hidden; only setFilterTypeWiseImages shows them again, and only
        // for enabled hot and cold rows.
        hideAllFilterImages(holder);
        // Builds the animation that the alert section at the end of this method may attach.
        initBlinkAnimation();

        /*
         * display progress for each filters
         */
        if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_FLAVOURED_WATER ||
                dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER ||
                dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER ||
                dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.tvProgressValue.setVisibility(View.VISIBLE);
            // Sets the track colour by water type; for sparkling water, displaySparklingWater
            // replaces it with a colour based on the level.
            changeProgressbarColorBasedOnType(holder, dashboardModel);

            final SharedPreferences sharedpreferences = Unito.getInstance().getSharedPreferences();

            if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER) {
                SpannableStringBuilder spanStr;
                // For the "iw" language code the degree sign is placed before the number, so the
                // spans cover index 0 to 1. Otherwise the spans cover the last character of the
                // message. Either way, one character is raised and drawn at 40% size.
                if (sharedpreferences.getString("LANGUAGE_CODE", "en").equalsIgnoreCase("iw")) {
                    String message = Const.DEGREE + sharedpreferences.getInt("HOT_WATER_PHYSICAL_TEMP", 0);
                    spanStr = new SpannableStringBuilder(message);
                    spanStr.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new RelativeSizeSpan(0.4f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String message = sharedpreferences.getInt("HOT_WATER_PHYSICAL_TEMP", 0) + Const.DEGREE;
                    spanStr = new SpannableStringBuilder(message);
                    spanStr.setSpan(new SuperscriptSpan(), message.length() - 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new RelativeSizeSpan(0.4f), message.length() - 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.tvProgressValue.setText(spanStr);
                // The bar range is shifted to start at zero: max is MAX minus MIN, and the stored
                // value has MIN subtracted. A stored value equal to MIN_HOTWATER_TEMP shows an
                // empty bar; one equal to MAX_HOTWATER_TEMP shows a full bar.
                holder.progressBar.setMax(BLEConstant.MAX_HOTWATER_TEMP - BLEConstant.MIN_HOTWATER_TEMP);
                int progressValue = sharedpreferences.getInt("HOT_WATER_PROGRESSBAR_VALUE", 0) - BLEConstant.MIN_HOTWATER_TEMP;
                // Only the first binds animate; later binds jump straight to the value, so rebinds
                // from setDashboardEnabled do not replay the fill.
                if (isFirstTimeAnimation) {
                    Utils.setProgressAnimate(holder.progressBar, progressValue);
                } else {
                    holder.progressBar.setProgress(progressValue);
                }
            } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER) {
                SpannableStringBuilder spanStr;
                if (sharedpreferences.getString("LANGUAGE_CODE", "en").equalsIgnoreCase("iw")) {
                    String message = Const.DEGREE + sharedpreferences.getInt("COLD_WATER_PHYSICAL_TEMP", 0);
                    spanStr = new SpannableStringBuilder(message);
                    spanStr.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new RelativeSizeSpan(0.4f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    int coldTemp = sharedpreferences.getInt("COLD_WATER_PHYSICAL_TEMP", 0);
                    // In the non-"iw" branch the shown cold temperature is clamped to at least 3.
                    // A stored 1 shows as 3 with the degree sign; a stored 5 shows unchanged. The
                    // "iw" branch shows the raw stored value.
                    coldTemp = coldTemp < 3 ? 3 : coldTemp;
                    String message = coldTemp + Const.DEGREE;
                    spanStr = new SpannableStringBuilder(message);
                    spanStr.setSpan(new SuperscriptSpan(), message.length() - 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new RelativeSizeSpan(0.4f), message.length() - 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.tvProgressValue.setText(spanStr);
                holder.progressBar.setMax(BLEConstant.MAX_COLDWATER_TEMP - BLEConstant.MIN_COLDWATER_TEMP);
                int progressValue = sharedpreferences.getInt("COLD_WATER_PROGRESSBAR_VALUE", 0) - BLEConstant.MIN_COLDWATER_TEMP;
                if (isFirstTimeAnimation) {
                    Utils.setProgressAnimate(holder.progressBar, progressValue);
                } else {
                    holder.progressBar.setProgress(progressValue);
                }
            } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {
                // The soda level is used as 0 to 100 against a max of 100, with no offset.
                int progressValue = Unito.getInstance().getSharedPreferences().getInt("SODA_PROGRESSBAR_VALUE", 0);
                holder.progressBar.setMax(100);
                // A level of 32 or less reads low, 33 to 65 reads medium, and above 65 reads full;
                // for example, 50 shows the medium string. displaySparklingWater uses the same
                // thresholds to pick the bar colour.
                if (progressValue <= 32) {
                    holder.tvProgressValue.setText(holder.tvProgressValue.getContext().getString(R.string.soda_state_low));
                } else if (progressValue <= 65) {
                    holder.tvProgressValue.setText(holder.tvProgressValue.getContext().getString(R.string.soda_state_med));
                } else {
                    holder.tvProgressValue.setText(holder.tvProgressValue.getContext().getString(R.string.soda_state_full));
                }
                // The progress is set here without animation, even on the first bind.
                displaySparklingWater(holder.progressBar, progressValue);
            } else if (dashboardModel.getFilterType() == Const.DASHBOARD_FILTER_FLAVOURED_WATER) {
                // The text shows FLAVOURED_WATER_TEMP with a percent sign. The bar uses a separate
                // stored value, shifted by MIN_FLAVOURED_WATER_TEMP like the hot and cold bars.
                String message = sharedpreferences.getInt("FLAVOURED_WATER_TEMP", 0) + "%";
                holder.tvProgressValue.setText(message);
                holder.progressBar.setMax(BLEConstant.MAX_FLAVOURED_WATER_TEMP - BLEConstant.MIN_FLAVOURED_WATER_TEMP);
                int progressValue = sharedpreferences.getInt("FLAVOURED_WATER_PROGRESSBAR_VALUE", 0) - BLEConstant.MIN_FLAVOURED_WATER_TEMP;
                if (isFirstTimeAnimation) {
                    Utils.setProgressAnimate(holder.progressBar, progressValue);
                } else {
                    holder.progressBar.setProgress(progressValue);
                }
            }

            /*
             * display all visible filters and hide all invisible filters
             */
            setFilterTypeWiseImages(holder, dashboardModel);
        } else {
            // Rows other than the four water types show no progress at all.
            holder.progressBar.setVisibility(View.GONE);
            holder.tvProgressValue.setVisibility(View.GONE);
        }

        /*
         * disable all filter images and their related contents if the dashboard is disabled,
         * except for settings, service and shop
         */
        if (!isDashboardEnabled && !dashboardModel.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_settings)) &&
                !dashboardModel.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_service)) &&
                !dashboardModel.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_unito_shop))) {

            // Names are compared with localized string resources, so the exceptions match in any
            // language. disableAllComponents empties the progress and text and greys every view,
            // then the overlay is shown on top.
            disableAllComponents(holder);
            holder.sqCLDisable.setVisibility(View.VISIBLE);

            // The item named as the dashboard itself is also removed entirely when the destination
            // is APP_DIRECT.
            if ((dashboardModel.getName().equalsIgnoreCase(holder.itemView.getContext().getString(R.string.dashboard_dashboard)))
                    && BLEConstant.getDestinationAddressForIdentification() == BLEConstant.APP_DIRECT) {
                holder.itemView.setEnabled(false);
                holder.itemView.setVisibility(View.GONE);
            }
        } else {
            // Colours are restored explicitly because a recycled holder may still carry grey tints
            // from an earlier disabled bind.
            holder.sqCLDisable.setVisibility(View.GONE);
            @ColorInt int color = ContextCompat.getColor(holder.tvName.getContext(), R.color.colorWhite);
            setTextViewDrawableColor(holder.tvName, color);
            holder.tvName.setTextColor(color);
            if (dashboardModel.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_system_status))) {
                // A transparent color filter in the default SRC_ATOP mode leaves the drawable as
                // it is, so the system-status icon keeps its own colours while other icons are
                // tinted white.
                holder.ivIcon.setColorFilter(0);
            } else {
                holder.ivIcon.setColorFilter(color);
            }
            // Restores the text colours captured when the holder was created, undoing the grey set
            // by disableAllComponents.
            holder.tvProgressValue.setTextColor(holder.defaultProgressTextColors);
            holder.ivFilterTemp.clearColorFilter();
            holder.ivFilterTime.clearColorFilter();
            holder.ivFilterChildProtect.clearColorFilter();
            holder.ivAlert.clearColorFilter();


            /*
             * the dashboard item is hidden and disabled when the destination is APP_DIRECT
             */
            if ((dashboardModel.getName().equalsIgnoreCase(holder.itemView.getContext().getString(R.string.dashboard_dashboard)))) {
                // Same APP_DIRECT rule as in the disabled branch. Here the row is also tinted with
                // the disabled colour before it is hidden.
                if (BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_DIRECT) {
                    holder.itemView.setEnabled(true);
                    setDisableEnableColors(holder, color);
                    holder.itemView.setVisibility(View.VISIBLE);
                } else {
                    holder.itemView.setEnabled(false);
                    setDisableEnableColors(holder, ContextCompat.getColor(holder.tvName.getContext(), R.color.colorDashboardDisabled));
                    holder.itemView.setVisibility(View.GONE);
                }
            } else {
                holder.itemView.setEnabled(true);
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }

        /*
         * overlay disabled items and show zero as their value
         */
        if (!dashboardModel.isEnabled()) {
            // This runs after the dashboard-state branch, so a water type that is missing gets the
            // overlay even while the dashboard is enabled. Its text is replaced with "0",
            // overriding the value set above.
            holder.sqCLDisable.setVisibility(View.VISIBLE);
            holder.tvProgressValue.setText("0");
        }

        /*
         * show the alert icon if the item has an alert and no old hardware device is connected
         */
        if (dashboardModel.isAlertOn() && !PREF.isOldHWDeviceConnected()) {
            // The alert icon appears only when the model reports an alert and PREF reports that no
            // old hardware device is connected; otherwise it is hidden.
            holder.ivAlert.setVisibility(View.VISIBLE);
            // Settings is excluded from this no-blink path, so its alert can still blink while the
            // dashboard is disabled.
            if (!isDashboardEnabled && !dashboardModel.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_settings))) {

                /*
                 * no blinking while the dashboard is disabled
                 */
                holder.ivAlert.setImageResource(R.drawable.ic_dashboard_alert);
            } else {
                // The blink animation is attached only while Utils.isAnimationApplied is set.
                if(!Utils.isAnimationApplied){
                    holder.ivAlert.setImageResource(R.drawable.ic_dashboard_alert);
                }else {
                    holder.ivAlert.setImageResource(R.drawable.ic_dashboard_alert);
                    holder.ivAlert.setAnimation(blinkAnimation);
                }
            }
        } else {
            holder.ivAlert.setVisibility(View.GONE);
        }
    }

    /**
     * set sparkling water progress color based on its level (low, medium, full);
     * uses the hot water color while the dashboard is disabled
     */
    private void displaySparklingWater(@NonNull final ProgressBar pbFilter, final int filterData) {
        // The progress drawable must be a LayerDrawable with at least two layers; the cast and
        // getDrawable(1) rely on that. Layer 1 is the one being tinted.
        Drawable drawable = ((LayerDrawable) pbFilter.getProgressDrawable()).getDrawable(1);
        // While the dashboard is disabled, the hot-water colour is used whatever the level.
        if (!isDashboardEnabled) {
            drawable.setColorFilter(ContextCompat.getColor(pbFilter.getContext(), R.color.colorHotWater), PorterDuff.Mode.SRC_IN);
        } else {
            if (filterData <= 32) {
                drawable.setColorFilter(ContextCompat.getColor(pbFilter.getContext(), R.color.colorHotWater), PorterDuff.Mode.SRC_IN);
            } else if (filterData <= 65) {
                drawable.setColorFilter(ContextCompat.getColor(pbFilter.getContext(), R.color.yellow), PorterDuff.Mode.SRC_IN);
            } else {
                drawable.setColorFilter(ContextCompat.getColor(pbFilter.getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
            }
        }
        pbFilter.setProgress(filterData);
    }

    /**
     * @param holder contains dashboard UI view
     *               set every components to gray color showing we can't touch these
     */
    private void disableAllComponents(@NonNull final DataObjectHolder holder) {
        // Clears both the bar and the value text, so a greyed row shows no stale reading.
        holder.progressBar.setProgress(0);
        holder.tvProgressValue.setText("");
        @ColorInt int color = ContextCompat.getColor(holder.tvName.getContext(), R.color.colorDashboardDisabled);
        holder.tvName.setTextColor(color);
        setTextViewDrawableColor(holder.tvName, color);
        holder.tvProgressValue.setTextColor(color);
        holder.ivIcon.setColorFilter(color);
        holder.ivFilterTemp.setColorFilter(color);
        holder.ivFilterTime.setColorFilter(color);
        holder.ivFilterChildProtect.setColorFilter(color);
        holder.ivAlert.setColorFilter(color);
    }

    /**
     * applies the given color to the item name, its arrow and its icon
     */
    private void setDisableEnableColors(@NonNull final DataObjectHolder holder, @ColorInt final int color) {
        // Unlike disableAllComponents, this leaves the progress, filter and alert views untouched.
        holder.tvName.setTextColor(color);
        setTextViewDrawableColor(holder.tvName, color);
        holder.ivIcon.setColorFilter(color);
    }

    /**
     * tints the arrow drawable shown at the end of the text view
     *
     * @param view  text view holding the arrow
     * @param color tint color
     */
    private void setTextViewDrawableColor(@NonNull final TextView view, @ColorInt final int color) {
        // Replaces the end compound drawable with a freshly loaded arrow tinted to the given
        // colour. If the resource cannot be loaded, the view is left as it was.
        Drawable drawable = AppCompatResources.getDrawable(view.getContext(), R.drawable.arrow_gray);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    private void changeProgressbarColorBasedOnType(@NonNull final DataObjectHolder holder, final DashboardModel model) {
        // Defaults to the hot-water colour, so any other type gets that colour.
        int progresskColor = R.color.colorHotWater;
        if (model.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER) {
            progresskColor = R.color.colorHotWater;
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER) {
            progresskColor = R.color.colorColdWater;
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {
            progresskColor = R.color.colorSodaWater;
        } else if (model.getFilterType() == Const.DASHBOARD_FILTER_FLAVOURED_WATER) {
            progresskColor = R.color.colorFlavourWater;
        }
        ((LayerDrawable) holder.progressBar.getProgressDrawable()).getDrawable(1).setColorFilter(ContextCompat
                .getColor(holder.progressBar.getContext(), progresskColor), PorterDuff.Mode.SRC_IN);
    }

    /**
     * shows the filter images for cold/hot water, hides them for all other items
     * and runs the filter image animation once
     */
    private void setFilterTypeWiseImages(@NonNull final DataObjectHolder holder, final DashboardModel model) {
        // Icons are shown only when the dashboard is enabled and the item is not named as
        // sparkling water. An enabled hot row gets three icons: temperature, timer and lock. An
        // enabled cold row gets two: temperature and timer.
        hideAllFilterImages(holder);
        if (!model.getName().equalsIgnoreCase(holder.tvName.getContext().getString(R.string.dashboard_sparkling_water))
                && isDashboardEnabled) {
            if (model.getFilterType() == Const.DASHBOARD_FILTER_BOILING_WATER && model.isEnabled()) {
                holder.ivFilterTemp.setVisibility(View.VISIBLE);
                holder.ivFilterTemp.setImageResource(R.drawable.ic_dashboard_filter_hot);
                holder.ivFilterTime.setVisibility(View.VISIBLE);
                holder.ivFilterTime.setImageResource(R.drawable.ic_dashboard_filter_timer);
                holder.ivFilterChildProtect.setVisibility(View.VISIBLE);
                holder.ivFilterChildProtect.setImageResource(R.drawable.ic_dashboard_filter_lock);
                // Each icon is drawn at full opacity when its preference flag is true, and dimmed
                // when it is false.
                enableDisableFilterImage(holder.ivFilterChildProtect,Unito.getInstance().getSharedPreferences().getBoolean("ISCHILDPROTECTACTIVE", false));
                enableDisableFilterImage(holder.ivFilterTemp,Unito.getInstance().getSharedPreferences().getBoolean("ISBOILERACTIVE", false));
                enableDisableFilterImage(holder.ivFilterTime,Unito.getInstance().getSharedPreferences().getBoolean("ISTIMERACTIVE", false));
            } else if (model.getFilterType() == Const.DASHBOARD_FILTER_CHILLED_WATER && model.isEnabled()) {
                holder.ivFilterTemp.setVisibility(View.VISIBLE);
                holder.ivFilterTemp.setImageResource(R.drawable.ic_dashboard_chilled_water_open);
                holder.ivFilterTime.setVisibility(View.VISIBLE);
                holder.ivFilterTime.setImageResource(R.drawable.ic_dashboard_filter_timer);
                enableDisableFilterImage(holder.ivFilterTemp,Unito.getInstance().getSharedPreferences().getBoolean("ISCHILLERACTIVE", false));
                enableDisableFilterImage(holder.ivFilterTime,Unito.getInstance().getSharedPreferences().getBoolean("ISTIMERACTIVE", false));
            } else if (model.getFilterType() == Const.DASHBOARD_FILTER_SPARKLING_WATER) {
                hideAllFilterImages(holder);
            }
            // The first time an enabled, non-sparkling water row reaches this step, the flag is
            // cleared and the icon animation runs once. From then on, every progress bar is set
            // directly instead of animated.
            if (isFirstTimeAnimation) {
                isFirstTimeAnimation = false;
                Utils.setImageFilterAnimationForDashboard(holder.ivFilterTemp.getContext(), holder.ivFilterTemp, holder.ivFilterTime, holder.ivFilterChildProtect);
            }
        }
    }

    private void enableDisableFilterImage(@NonNull final AppCompatImageView iv,final boolean isFilterEnable){
        // Alpha is applied to the drawable, not the view. It relies on an image already being set,
        // which the caller does just before.
        final Drawable imageViewDrawable = iv.getDrawable();
        if (isFilterEnable) {
            // 255 is fully opaque and 30 leaves the icon faint; for example, ISTIMERACTIVE false
            // gives a faint timer icon.
            imageViewDrawable.setAlpha(255);
        } else {
            imageViewDrawable.setAlpha(30);
        }
    }

    private void hideAllFilterImages(DataObjectHolder holder) {
        holder.ivFilterTemp.setVisibility(View.GONE);
        holder.ivFilterTime.setVisibility(View.GONE);
        holder.ivFilterChildProtect.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Filled lazily by getSystemStatusModel; stays null until a matching item is found.
     */
    private DashboardModel systemStatusModel = null;

    /**
     * Matches by the localized system-status name. The loop does not stop early, so when names
     * repeat, the last matching item is cached. A null result is not cached, so the search runs
     * again on the next call. Once found, the cached item is returned even if the list later
     * changes.
     */
    public DashboardModel getSystemStatusModel() {
        if (systemStatusModel == null) {

            /*
             * the system status item is looked up by name once and cached
             */
            String systemStatus = Unito.getInstance().getString(R.string.dashboard_system_status);
            for (DashboardModel item : mData) {
                if (item.getName().equalsIgnoreCase(systemStatus)) {
                    systemStatusModel = item;
                }
            }
        }
        return systemStatusModel;
    }

    class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView tvName, tvProgressValue;
        private AppCompatImageView ivIcon, ivAlert, ivFilterTemp, ivFilterTime, ivFilterChildProtect;
        private ProgressBar progressBar;
        private SquareConstraintLayout sqCLDisable;
        /**
         * Captured once from the inflated layout, before any bind greys the text. The enabled
         * branch uses it to restore the original text colours.
         */
        private final ColorStateList defaultProgressTextColors;

        public DataObjectHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvDashboard);
            tvProgressValue = itemView.findViewById(R.id.tvProgressValue);
            defaultProgressTextColors = tvProgressValue.getTextColors();
            ivIcon = itemView.findViewById(R.id.ivIcon);
            ivAlert = itemView.findViewById(R.id.ivAlert);
            ivFilterTemp = itemView.findViewById(R.id.ivFilterTemp);
            ivFilterTime = itemView.findViewById(R.id.ivFilterTime);
            ivFilterChildProtect = itemView.findViewById(R.id.ivFilterChildProtect);
            sqCLDisable = itemView.findViewById(R.id.sqCL_disable);
            progressBar = itemView.findViewById(R.id.progressBar);

            // The holder itself handles clicks on the whole row.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads back the position stored as the tag during bind. The callback instead receives
            // getAdapterPosition(), which can be RecyclerView.NO_POSITION while the adapter is
            // updating.
            int index = (int) v.getTag();
            final DashboardModel model = mData.get(index);
            onClickEvent.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Implemented by the owner of the adapter to react to row taps. It receives the tapped row's
     * adapter position.
     */
    public interface OnClickEvent {
        void onItemClick(final int index);
    }
}
