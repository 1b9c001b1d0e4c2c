package com.app.unito.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.unito.R;
import com.app.unito.custom.kprogresshud.KProgressHUD;
import com.app.unito.view.activity.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and services: frame checksums, hex / byte / BCD
 * conversions, device-name checks, time zone, dialogs, progress HUD and small animations.
 */
public class Utils {

    /**
     * AES key shared with the hub and the water system (16 characters, AES-128). The real value is
     * not in the code base; this is a plain placeholder.
     */
    public static String secretKey = "UnitoPlaceholder";

    /** Date pattern of the consumable history rows (SimpleDateFormat and ThreeTen). */
    public static final String DATE_FORMAT_DD_MM_YYYY = "dd-MM-yyyy";

    /** Blinks the dashboard alert icons. */
    public static boolean isAnimationApplied = true;

    /** Slides every fragment added through ActivityUtils, whatever the caller asks. */
    public static boolean isFragmentAnimationApplied = true;

    /** Every device this app talks to advertises a name with this prefix. */
    private static final String BLE_NAME_PREFIX = "UNITO";
    /** Water systems: "UNITOWs" + family tag (Inf, Lav, Spa, Ele) + version, e.g. "UNITOWsLav11". */
    private static final String WATER_SYSTEM_NAME_PREFIX = "UNITOWs";
    /** Hubs carry "HUB" in their name (BLEConstant skips the family parse for them). */
    private static final String HUB_NAME_TAG = "HUB";
    /** Names of the older hardware, before the family tag (placeholder names). */
    private static final String OLD_WATER_SYSTEM_NAME_PREFIX = "UNITO_WS";
    private static final String OLD_FAUCET_NAME_PREFIX = "UNITO_FAUCET";

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private static long lastClickTime = 0;

    /*############################# Frames and hex ############################## */

    /**
     * Checksum of a BLE frame: the sum of every byte except the last two (checksum and 0xFF end
     * byte), modulo 256, returned as a signed byte value so it compares equal to the frame byte.
     */
    public static int getCheckSum(byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < bytes.length - 2; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }

    /** One firmware file line (hex) followed by its checksum: the byte sum modulo 256 as 2 hex digits. */
    public static String addSingleLineCheckSum(String hexLine) {
        int sum = 0;
        for (byte b : hexStringToByteArray(hexLine)) {
            sum += b & 0xFF;
        }
        return hexLine + String.format("%02X", sum & 0xFF);
    }

    /** "0A1B" -> {0x0A, 0x1B}; an odd-length string gets a leading 0. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /** Upper-case hex, two digits per byte, no separator. */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /** Hex of a frame as sent over the cloud socket and parsed by the OTA flow (two digits per byte). */
    public static String convertByteValueIntoHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /** Hex with a space between bytes, for the logs. */
    public static String bytesToHexLog(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /** Logs a timer frame and returns its hex. */
    public static String bytesToHexTimer(byte[] bytes) {
        String hex = bytesToHexLog(bytes);
        Log.d("Timer", hex);
        return hex;
    }

    /** One "%02X" string per byte. */
    public static String[] bytesToHexString(byte[] bytes) {
        String[] result = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = String.format("%02X", bytes[i] & 0xFF);
        }
        return result;
    }

    /** Bytes [from, to) of a frame. */
    public static byte[] copyOfRange(byte[] src, int from, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    /** Bytes [from, to) of a frame as unsigned values 0..255. */
    public static int[] copyOfRangeUnsigned(byte[] src, int from, int to) {
        byte[] bytes = Arrays.copyOfRange(src, from, to);
        int[] result = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i] & 0xFF;
        }
        return result;
    }

    /** Items [from, to) of a hex-string list. */
    public static String[] copyOfRange(String[] src, int from, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    /** Lower-case hex without padding, e.g. 254 -> "fe". */
    public static String decimalToHexString(int value) {
        return Integer.toHexString(value);
    }

    /** Hex of a long, at least 4 digits. */
    public static String getLongDecimalToHexString(long value) {
        return String.format("%04X", value);
    }

    /** Decimal value of a hex string, as text ("00FF" -> "255"). */
    public static String hexToBin(String hex) {
        return String.valueOf(Long.parseLong(hex, 16));
    }

    /** Reverses the byte order of a hex string: "ABCD" -> "CDAB". */
    public static String swap2Characters(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** 16-bit two's complement word as 4 hex digits, high byte first (-1 -> "FFFF"). */
    public static String dec2SignedWord(int value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /** 4 hex digits, high byte first, as a signed 16-bit value ("FFFF" -> -1). */
    public static int signedWord2Dec(String hex) {
        int value = Integer.parseInt(hex, 16);
        return value >= 0x8000 ? value - 0x10000 : value;
    }

    /** 6 bytes as "AA:BB:CC:DD:EE:FF". */
    public static String convertByteToMacAddress(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** 4 bytes as a dotted IPv4 address. */
    public static String bytesToHexForIPAddress(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }

    /*############################# Values ############################## */

    /** Unsigned value of a byte, 0..255. */
    public static int convertValue(byte value) {
        return value & 0xFF;
    }

    /** Unsigned byte value of an int computed from a byte (e.g. byte - 4). */
    public static int convertValue(int value) {
        return value & 0xFF;
    }

    /** Unsigned value of a byte as a double. */
    public static double convertValueDouble(byte value) {
        return value & 0xFF;
    }

    /** A value computed from a signed byte made unsigned like convertValue, rounded to one decimal. */
    public static double convertValueDouble(double value) {
        if (value < 0) {
            value += 256;
        }
        return Math.round(value * 10) / 10.0;
    }

    /** Unsigned value of a byte, 0..255. */
    public static int decimalToInt(byte value) {
        return value & 0xFF;
    }

    /** Unsigned value of an int holding a byte. */
    public static int decimalToInt(int value) {
        return value & 0xFF;
    }

    /** Bits of a byte, index i = bit i (least significant first). */
    public static Boolean[] convertbytetoBits(byte value) {
        Boolean[] bits = new Boolean[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = ((value >> i) & 1) == 1;
        }
        return bits;
    }

    /** Bits of a byte as 0/1, index i = bit i (least significant first). */
    public static Integer[] convertbytetoBitsInInt(byte value) {
        Integer[] bits = new Integer[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (value >> i) & 1;
        }
        return bits;
    }

    /** 8 characters '0'/'1', most significant bit first. */
    public static String getBinaryFromString(byte value) {
        return String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');
    }

    /** Flavour support flag of the water-system status reply. */
    public static boolean isFlavourSupported(byte value) {
        return value != 0;
    }

    /*############################# Clock ############################## */

    /** Decimal to the clock's BCD byte: 59 -> 0x59. */
    public static int SystemClockDisplayToProtocol(int value) {
        return ((value / 10) << 4) | (value % 10);
    }

    /** The clock's BCD byte to decimal: 0x59 -> 59. */
    public static int SystemClockProtocolToDidplay(int value) {
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    /** Year of the given time, two digits. */
    public static int getYearin2digit(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR) % 100;
    }

    /** Two-digit zero padded number. */
    public static String getStringValue(int value) {
        return String.format(Locale.ENGLISH, "%02d", value);
    }

    /** "dd/MM/yy HH:mm:ss" in local time to milliseconds; 0 when it does not parse. */
    public static long convertDatetoMiliseconds(String dateTime) {
        try {
            Date date = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH).parse(dateTime);
            return date != null ? date.getTime() : 0;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The time formatted with the pattern. */
    public static String getCurrentDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /** Short month name for 1..12. */
    public static String getMonth(int month) {
        String[] months = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();
        return month >= 1 && month <= 12 ? months[month - 1] : "";
    }

    /** Time stamp of an OTA log row. */
    public static String getOtaLogTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Offset of the device time zone from UTC in hours, now (e.g. 5.5). */
    public static double getCurrentTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    /** Id of the device time zone, e.g. "Europe/Berlin". */
    public static String getCurrentTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Display name of the device time zone. */
    public static String getTimezoneName() {
        return TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
    }

    /*############################# Device names ############################## */

    /** A device of this app at all (water system or hub). */
    public static boolean isStartWith(String name) {
        return name != null && name.startsWith(BLE_NAME_PREFIX);
    }

    /** A hub name. */
    public static boolean isValidHub(String name) {
        return isStartWith(name) && name.contains(HUB_NAME_TAG);
    }

    /** A water system name, current or older hardware. */
    public static boolean isValidWaterSystemName(String name) {
        return isStartWith(name) && !name.contains(HUB_NAME_TAG)
                && (name.startsWith(WATER_SYSTEM_NAME_PREFIX) || isValidOldWaterSystemName(name) || isValidOldFAUCETWaterSystemName(name));
    }

    /** A water system of the older hardware. */
    public static boolean isValidOldWaterSystemName(String name) {
        return name != null && name.startsWith(OLD_WATER_SYSTEM_NAME_PREFIX);
    }

    /** A faucet water system of the older hardware. */
    public static boolean isValidOldFAUCETWaterSystemName(String name) {
        return name != null && name.startsWith(OLD_FAUCET_NAME_PREFIX);
    }

    /*############################# Resources and app ############################## */

    /** Whether a string resource of that name exists. */
    public static boolean isStringFromResourcesByName(Context context, String name) {
        return context != null && !TextUtils.isEmpty(name)
                && context.getResources().getIdentifier(name, "string", context.getPackageName()) != 0;
    }

    /**
     * The string resource of that name; with isWithValue the value fills its format argument.
     * Throws Resources.NotFoundException when there is none.
     */
    public static String getStringFromResourcesByName(Context context, String name, boolean isWithValue, String value) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return isWithValue ? context.getString(id, value) : context.getString(id);
    }

    /** Text of a JSON asset, or null. */
    public static String loadJSONFromAsset(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Lower-case hex MD5 of a file, or null. */
    public static String calculateMD5(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return bytesToHex(digest.digest()).toLowerCase(Locale.ENGLISH);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** versionName of the app. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Name of a language code as listed on the language screen; English otherwise. */
    public static String getLanguage(String languageCode, Context context) {
        switch (languageCode) {
            case "iw":
                return context.getString(R.string.label_hebrew);
            case "nl":
                return context.getString(R.string.label_dutch);
            case "de":
                return context.getString(R.string.label_germen);
            case "fr":
                return context.getString(R.string.label_french);
            default:
                return context.getString(R.string.label_english);
        }
    }

    /** Name of day i of R.array.days. */
    public static String getDaysString(int dayIndex, Context context) {
        return context.getResources().getStringArray(R.array.days)[dayIndex];
    }

    /** VISIBLE for true, GONE for false. */
    public static int getVisibility(boolean isShow) {
        return isShow ? View.VISIBLE : View.GONE;
    }

    /** Whether a network connection is up. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True for a second click within a second of the last one. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean isFast = now - lastClickTime < 1000;
        lastClickTime = now;
        return isFast;
    }

    /**
     * Opens the Unito shop on the page of the given type: in Home it is the shop web view, from
     * another screen Home is opened with the shop.
     */
    public static void openUnitoShopApp(Activity activity, int type) {
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).openUnitoShopWebviewFragment(type);
        } else if (activity != null) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("is_store_open", true);
            intent.putExtra("shop_type", type);
            activity.startActivity(intent);
        }
    }

    /** Opens this app's store page (for an upgrade). */
    public static void openUnitoAnywherePlayStoreIntent(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Hides the soft keyboard of the view (or of the focused view). */
    public static void hideSoftKeyBoard(Context context, View view) {
        if (context == null) {
            return;
        }
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*############################# Dialogs ############################## */

    private static boolean canShowDialog(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** Message with an OK button and no title; safe to call from any thread. */
    public static void displayDialogWithoutTitle(final String message, final Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> displayDialogWithoutTitle(message, context));
            return;
        }
        displayDialogNormalMessage(null, message, context);
    }

    /** Title and message with an OK button. */
    public static AlertDialog displayDialogNormalMessage(String title, String message, Context context) {
        if (!canShowDialog(context)) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    /** Title and message with a positive button, and a negative one when its label is not empty. */
    public static AlertDialog displayDialogNormalMessage(String title, String message, Context context,
            String positiveLabel, DialogInterface.OnClickListener positiveListener,
            String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, positiveListener);
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, negativeListener);
        }
        return builder.show();
    }

    /** As displayDialogNormalMessage, with the positive button in red (a warning). */
    public static AlertDialog displayDialogNormalMessageWithRedButton(String title, String message, Context context,
            String positiveLabel, DialogInterface.OnClickListener positiveListener,
            String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = displayDialogNormalMessage(title, message, context, positiveLabel, positiveListener, negativeLabel, negativeListener);
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        }
        return dialog;
    }

    /** Title and message without buttons; the caller dismisses it. */
    public static AlertDialog displayDialogNormalMessageWithoutBtn(String title, String message, Context context) {
        if (!canShowDialog(context)) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    public static void dismissAlertDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean isShowingAlertDialog(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /** Shows the spinning progress HUD, with the label when it is not empty. */
    public static KProgressHUD displayFancyProgressDialog(Context context, String label) {
        if (!canShowDialog(context)) {
            return null;
        }
        KProgressHUD hud = KProgressHUD.create(context).setCancellable(false);
        if (!TextUtils.isEmpty(label)) {
            hud.setLabel(label);
        }
        hud.show();
        return hud;
    }

    public static void dismissFancyProgressDialog(KProgressHUD hud) {
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    /*############################# Animations ############################## */

    /** Animates the bar from 0 to the value. */
    public static void setProgressAnimate(ProgressBar progressBar, int value) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, value);
        animator.setDuration(1000);
        animator.start();
    }

    /** Fades the dashboard filter icons in. */
    public static void setImageFilterAnimationForDashboard(Context context, AppCompatImageView... imageViews) {
        for (AppCompatImageView imageView : imageViews) {
            imageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    /** Cross-fades the image to the drawable. */
    public static void setImageDrawableWithAnimation(ImageView imageView, Drawable drawable, int duration) {
        Drawable current = imageView.getDrawable();
        if (current instanceof TransitionDrawable) {
            current = ((TransitionDrawable) current).getDrawable(1);
        }
        if (current == null || drawable == null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, drawable});
        transition.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transition);
        transition.startTransition(duration);
    }

    /** Fades the list rows in one after the other. */
    public static void runLayoutAnimation(RecyclerView recyclerView) {
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(recyclerView.getContext(), android.R.anim.fade_in));
        recyclerView.setLayoutAnimation(controller);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        recyclerView.scheduleLayoutAnimation();
    }
}
