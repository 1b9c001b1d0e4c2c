/*
 * Builds the fixed-layout byte frames the app sends to a device controller or hub, checks the
 * framing of received ones, and keeps process-wide device-type state derived from a device name.
 * Every builder follows one shape: byte 0 is 0, byte 1 the destination, byte 2 the source, bytes
 * 3–4 a message id pair, byte 5 GET or SET, byte 6 the payload length n, then n payload bytes, a
 * checksum from Utils.getCheckSum and a closing 0xFF, for 9 + n bytes in all. Addresses are looked
 * up in shared preferences on every call through getSourceAddress, getDestinationAddress and
 * getDestinationAddressForIdentification, or fixed to APP_HUB or APP_DIRECT. The two
 * setConnectionType methods write connectionType and connectionVerType and save them to
 * preferences; the is*Device checks only reflect a device after one of them has run.
 */
package com.app.unito.common;

import android.util.Log;

import com.app.unito.Unito;
import com.app.unito.model.ConsumableNewModel;
import com.app.unito.utils.Utils;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.activity.SplashActivity;
import com.app.unito.view.fragment.BoilingWaterFragment;
import com.app.unito.view.fragment.ChilledWaterFragment;
import com.app.unito.view.fragment.CommunicationFragment;
import com.app.unito.view.fragment.ConnectionSetupFragment;
import com.app.unito.view.fragment.ConsumablesFragment;
import com.app.unito.view.fragment.DeviceConnectionFragment;
import com.app.unito.view.fragment.DiagnosticFragment;
import com.app.unito.view.fragment.FaucetSettingsFragment;
import com.app.unito.view.fragment.FlavorParametersFragment;
import com.app.unito.view.fragment.FlavoredWaterFragment;
import com.app.unito.view.fragment.IntervalFragment;
import com.app.unito.view.fragment.SetSodaSettingsFragment;
import com.app.unito.view.fragment.SettingFragment;
import com.app.unito.view.fragment.SparklingWaterFragment;
import com.app.unito.view.fragment.SterilizationFragment;
import com.app.unito.view.fragment.TankReplacementFragment;
import com.app.unito.view.fragment.TimerDaysFragment;
import com.app.unito.view.fragment.TimerFragment;
import com.app.unito.view.fragment.VersionFragment;

/**
 * All members are static and most fields are public and non-final, so this is shared mutable state
 * for the whole process: a change made by one caller to connectionType, or even to an address
 * constant, is seen by every later builder call.
 */
public class BLEConstant {

    /**
     * Address codes written into byte 1 or 2 of a frame. The leading zeros make 01, 07 and 06
     * octal literals; because each digit is below 8 they equal 1, 7 and 6. APP_HUB is 11 and
     * APP_CLOUD is 8. APP_INTERNAL and APP_EXTERNAL are the two values getSourceAddress can
     * return, while APP_DIRECT, APP_HUB and APP_CLOUD are the three that
     * getDestinationAddressForIdentification can return.
     */
    public static final int APP_DIRECT = 01;
    public static final int APP_INTERNAL = 07;
    public static final int APP_EXTERNAL = 06;
    public static final int APP_HUB = 0x0B;
    public static final int APP_CLOUD = 0x08;

    /**
     * Controller addresses that getDestinationAddress can return for byte 1: water 1 (also its
     * default), hood 2, cooker 4. They are neither final nor int, so getDestinationAddress
     * compares a stored int against these byte values by widening them. Assigning new values would
     * change both the comparison and the bytes sent.
     */
    public static byte HOOD_SYSTEM_CONTROLLER = 02;
    public static byte WATER_SYSTEM_CONTROLLER = 01;
    public static byte COOKER_SYSTEM_CONTROLLER = 04;

    /**
     * Single-byte reply codes, 0x06 and 0x15, kept as signed bytes so they compare directly with
     * elements of a received byte array.
     */
    public static byte ACK = 0x06;
    public static byte NACk = 0x15;

    /**
     * Direction byte placed at index 5: SET is 2 and GET is 1. Some builders send SET with a fixed
     * one-byte payload, for example the status request and the flash-process requests. A SET byte
     * alone therefore does not mean a setting value is being written.
     */
    public static byte SET = 0x02;
    public static byte GET = 0x01;

    /**
     * Version code parsed from the device name. It is 20 until either setConnectionType method
     * runs, and each of them overwrites it and saves it under BLE_CONNECTION_VER_TYPE.
     */
    public static int connectionVerType = 20;
    /**
     * Current device family, one of the CONNECTION_TYPE_* codes. It starts at 2 (Infinity), so the
     * is*Device checks give Infinity answers before any name has been parsed.
     */
    public static int connectionType = 2;
    /**
     * Family codes: Lava 0, Sparkle 1, Infinity 2, Elements 3. They are saved to preferences as
     * plain ints under BLE_CONNECTION_TYPE, so what is stored is these numbers, not names;
     * renumbering them would change what a saved number means.
     */
    public static int CONNECTION_TYPE_SPARKLE = 1;
    public static int CONNECTION_TYPE_LAVA = 0;
    public static int CONNECTION_TYPE_INFINITY = 2;
    public static int CONNECTION_TYPE_ELEMENTS = 3;

    public static boolean isOta;

    public static boolean isOTA_40;

    /**
     * Reads only the shared connectionType field. The result is whatever the last call to
     * setConnectionTypeBasedOnBLEName or setConnectionTypeBasedOnHub left there, or the Infinity
     * default if neither has run in this process.
     */
    public static boolean isSparkleDevice() {
        return connectionType == CONNECTION_TYPE_SPARKLE;
    }

    public static boolean isLavaDevice() {
        return connectionType == CONNECTION_TYPE_LAVA;
    }

    /**
     * Also true for names that matched no known prefix, because both setters fall back to
     * CONNECTION_TYPE_INFINITY in their final else branch.
     */
    public static boolean isInfinityDevice() {
        return connectionType == CONNECTION_TYPE_INFINITY;
    }

    public static boolean isElementsDevice() {
        return connectionType == CONNECTION_TYPE_ELEMENTS;
    }

    public static int PROVISIONING_COM_TIME_OUT = 30;

    /**
     * Temperature bounds in whatever units the callers use. setRequestForHotWater and
     * setRequestForColdWater do not clamp against them; they cast whatever int they receive to a
     * byte. A hot target of 102 fits, but any value above 127 would go out as a negative byte with
     * the same low 8 bits.
     */
    public static int MIN_HOTWATER_TEMP = 60, MAX_HOTWATER_TEMP = 102;
    public static int MIN_COLDWATER_TEMP = 3, MAX_COLDWATER_TEMP = 10;
    public static int MIN_FLAVOURED_WATER_TEMP = 0, MAX_FLAVOURED_WATER_TEMP = 100;

    /**
     * Derives the family and version from the stored device name, then persists both. The order of
     * steps is part of the result: first the family by prefix, then the version by substring, then
     * two Utils checks for older name formats that can override the family. The faucet check runs
     * last, so a name accepted by both Utils checks ends as Sparkle. Example, assuming neither
     * Utils check matches: "UNITOWsLav11" gives Lava and version 11.
     */
    public static void setConnectionTypeBasedOnBLEName() {
        // PREF.getBLENames() must return a non-null string, because contains is called on the
        // result straight away.
        String value = PREF.getBLENames();

        // Names containing "HUB" (case-sensitive) skip the whole family step. connectionType then
        // keeps the value it already had, from an earlier call or the default 2, unless one of the
        // Utils checks below overrides it.
        if (!value.contains("HUB")) {
            // startsWith compares the first ten characters exactly and is case-sensitive. A name
            // such as "unitowsinf1" matches none of the four prefixes and reaches the Infinity
            // fallback.
            if (value.startsWith("UNITOWsInf")) {
                connectionType = CONNECTION_TYPE_INFINITY;
            } else if (value.startsWith("UNITOWsLav")) {
                connectionType = CONNECTION_TYPE_LAVA;
            } else if (value.startsWith("UNITOWsSpa")) {
                connectionType = CONNECTION_TYPE_SPARKLE;
            } else if (value.startsWith("UNITOWsEle")) {
                connectionType = CONNECTION_TYPE_ELEMENTS;
            } else {
                connectionType = CONNECTION_TYPE_INFINITY;
            }
        }

        // Versions are picked by substring and the first match wins, so the order of the tests is
        // a rule. "X110" contains both "10" and "11" and gets 10. "UNITOWsEle40" contains none of
        // "10", "11", "20", "21", "5" or "6", so it reaches the "40" test and gets 40. "X405"
        // instead stops at "5" and gets 5. A name with none of the listed substrings gets 20.
        if (value.contains("10")) {
            connectionVerType = 10;
        } else if (value.contains("11")) {
            connectionVerType = 11;
        } else if (value.contains("20")) {
            connectionVerType = 20;
        } else if (value.contains("21")) {
            connectionVerType = 21;
        } else if (value.contains("5")) {
            connectionVerType = 5;
        } else if (value.contains("6")) {
            connectionVerType = 6;
        } else if (value.contains("20")) {
            connectionVerType = 20;
        } else if (value.contains("40")) {
            connectionVerType = 40;
        } else {
            connectionVerType = 20;
        }
        // Runs after the prefix step. When Utils.isValidOldWaterSystemName accepts the name, the
        // family becomes Infinity, even for "HUB" names that skipped the prefix step.
        if (Utils.isValidOldWaterSystemName(value)) {
            connectionType = CONNECTION_TYPE_INFINITY;
        }

        // Checked after the previous test, so it overrides both the prefix result and an Infinity
        // set by the old water-system check.
        if (Utils.isValidOldFAUCETWaterSystemName(value)) {
            connectionType = CONNECTION_TYPE_SPARKLE;
        }
        // Two separate edit and apply calls each queue their own asynchronous write. Both keys end
        // up stored, but not as one atomic update, and the in-memory fields are already set before
        // either write finishes.
        Unito.getInstance().getSharedPreferences().edit().putInt("BLE_CONNECTION_TYPE", connectionType).apply();
        Unito.getInstance().getSharedPreferences().edit().putInt("BLE_CONNECTION_VER_TYPE", connectionVerType).apply();
    }

    /**
     * Runs the same derivation on a name passed in by the caller instead of the stored one, and
     * without the "HUB" skip, so the family step always runs. value must be non-null. Its version
     * list tests "7" where the name-based method has a second "20" test. So "UNITOWsInf7" gives
     * version 7 here, but 20 from setConnectionTypeBasedOnBLEName.
     */
    public static void setConnectionTypeBasedOnHub(String value) {
        if (value.startsWith("UNITOWsInf")) {
            connectionType = CONNECTION_TYPE_INFINITY;
        } else if (value.startsWith("UNITOWsLav")) {
            connectionType = CONNECTION_TYPE_LAVA;
        } else if (value.startsWith("UNITOWsSpa")) {
            connectionType = CONNECTION_TYPE_SPARKLE;
        } else if (value.startsWith("UNITOWsEle")) {
            connectionType = CONNECTION_TYPE_ELEMENTS;
        } else {
            connectionType = CONNECTION_TYPE_INFINITY;
        }
        // As in the name-based method, the first matching substring wins. "5" and "6" are tested
        // before "7" and "40", so "Inf57" gives 5, "Inf46" gives 6 and "Inf74" gives 7.
        if (value.contains("10")) {
            connectionVerType = 10;
        } else if (value.contains("11")) {
            connectionVerType = 11;
        } else if (value.contains("20")) {
            connectionVerType = 20;
        } else if (value.contains("21")) {
            connectionVerType = 21;
        } else if (value.contains("5")) {
            connectionVerType = 5;
        } else if (value.contains("6")) {
            connectionVerType = 6;
        } else if (value.contains("7")) {
            connectionVerType = 7;
        } else if (value.contains("40")) {
            connectionVerType = 40;
        } else {
            connectionVerType = 20;
        }

        // The same two override checks as in the name-based method, in the same order, so a name
        // accepted by both ends as Sparkle.
        if (Utils.isValidOldWaterSystemName(value)) {
            connectionType = CONNECTION_TYPE_INFINITY;
        }

        if (Utils.isValidOldFAUCETWaterSystemName(value)) {
            connectionType = CONNECTION_TYPE_SPARKLE;
        }

        // Saves both values under the same keys the name-based method uses, so whichever method
        // ran last decides what is stored.
        Unito.getInstance().getSharedPreferences().edit().putInt("BLE_CONNECTION_TYPE", connectionType).apply();
        Unito.getInstance().getSharedPreferences().edit().putInt("BLE_CONNECTION_VER_TYPE", connectionVerType).apply();
    }

    /*############################# Page ############################## */
    public static String PAGE_SPLASH = SplashActivity.class.getSimpleName();
    public static String PAGE_WATERSYTEM_STATUS = "WaterSystemFragment.class.getSimpleName()";
    /**
     * Page tags are the simple names of the screen classes. They are evaluated once, when this
     * class is initialized, which loads each referenced activity and fragment class. Renaming one
     * of those classes changes its tag text.
     */
    public static String PAGE_CO2_TANK_REPLACEMENT = TankReplacementFragment.class.getSimpleName();
    public static String PAGE_HOTWATER = BoilingWaterFragment.class.getSimpleName();
    public static String PAGE_COLDWATER = ChilledWaterFragment.class.getSimpleName();
    public static String PAGE_SODAWATER = SparklingWaterFragment.class.getSimpleName();

    public static String PAGE_HOME = HomeActivity.class.getSimpleName();
    public static String PAGE_DEVICE_CONNECTION = DeviceConnectionFragment.class.getSimpleName();
    public static String PAGE_SETTING = SettingFragment.class.getSimpleName();
    public static String PAGE_FAUCET = FaucetSettingsFragment.class.getSimpleName();
    public static String PAGE_FLAVOR_PARAMETERS = FlavorParametersFragment.class.getSimpleName();
    public static String PAGE_SODA_PARAMETERS = SetSodaSettingsFragment.class.getSimpleName();
    public static String PAGE_TIMER = TimerFragment.class.getSimpleName();
    public static String PAGE_TIMER_INTERVAL = IntervalFragment.class.getSimpleName();
    public static String PAGE_TIMER_DAYS = TimerDaysFragment.class.getSimpleName();
    public static String PAGE_STERIALIZATION = SterilizationFragment.class.getSimpleName();
    public static String PAGE_CONSUMABLE = ConsumablesFragment.class.getSimpleName();
    public static String PAGE_FLAVORED_WATER = FlavoredWaterFragment.class.getSimpleName();
    public static String PAGE_COMMUNICATION = CommunicationFragment.class.getSimpleName();
    public static String PAGE_DIAGNOSTIC = DiagnosticFragment.class.getSimpleName();

    public static String PAGE_CONNECTION_SETUP = ConnectionSetupFragment.class.getSimpleName();
    /**
     * From here on the tags are fixed string literals not tied to any class, so renaming a class
     * does not change them.
     */
    public static String PAGE_CONNECTION_SETUP_WS_INDICATION = "CONNECTION_SETUP_WS_INDICATION";
    public static String PAGE_VERSION = VersionFragment.class.getSimpleName();
    public static String PAGE_HUBMACADDRESS = "HUBMACADDRESS";
    public static String PAGE_HUBIPADDRESS = "HUBIPADDRESS";
    public static String PAGE_HUB_ERROR = "HUB_ERROR";


    public static String PAGE_DIR_MODE_FLASH_PROCESS = "PAGE_DIR_MODE_FLASH_PROCESS";
    public static String PAGE_DIR_MODE_OTA_PROCESS = "PAGE_DIR_MODE_OTA_PROCESS";
    public static String PAGE_HUB_MODE_OTA = "PAGE_HUB_MODE_OTA";
    public static String PAGE_HUB_STATUS = "PAGE_HUB_STATUS";
    public static String PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION = "PAGE_DIR_MODE_OTA_PROCESS_FOR_VERSION";
    public static String DAILY_CLOCK_SET = "DAILY_CLOCK_SET";
    /**
     * The value "PAGE_HOME_GET_CLOCK" differs from the field name. Any code that matches tags by
     * text has to use the value, not the name.
     */
    public static String PAGE_HOME_GET_WS_CLOCK = "PAGE_HOME_GET_CLOCK";
    public static String PAGE_HOME_CHECK_HUB_CONNECTED_WS = "PAGE_HOME_CHECK_HUB_CONNECTED_WS";

    /*############################# Page ############################## */

    /*############################# Water System Status ############################## */
    public static byte MSGID_REQUEST_STATUS_WATER_SYSTEM1 = 51;
    /**
     * The status pair is decimal 51 and 12, that is 0x33 and 0x0C. Most controller setting ids in
     * this class share 0x0C as their second byte, while the hub-level ids further down use 0xFE.
     */
    public static byte MSGID_REQUEST_STATUS_WATER_SYSTEM2 = 12;
    /*############################# Water System Status ############################## */


    /*############################# Water System Identification ############################## */
    public static byte MSGID_WATER_SYSTEM_IDENTIFICATION1 = (byte) 0xA0;
    /**
     * The first byte of this pair, 0xA0, needs its (byte) cast because 160 is above 127; it is
     * stored as -96. The second byte is 1.
     */
    public static byte MSGID_WATER_SYSTEM_IDENTIFICATION2 = 01;
    /*############################# Water System Identification ############################## */

    /*############################# Hot Water ############################## */
    public static byte MSGID_GET_HOTWATER1 = 33;
    /**
     * 33 is 0x21. Together with the cold pair (0x22) and the soda pair (0x23), the three water
     * settings use consecutive first bytes with the same 0x0C second byte.
     */
    public static byte MSGID_GET_HOTWATER2 = 12;
    /*############################# Hot Water ############################## */


    /*############################# Cold Water ############################## */
    public static byte MSGID_GET_COLDWATER1 = 0x22;
    public static byte MSGID_GET_COLDWATER2 = 0x0C;
    /*############################# Cold Water ############################## */

    /*############################# Soda Water ############################## */
    public static byte MSGID_GET_SODAWATER1 = 0x23;
    public static byte MSGID_GET_SODAWATER2 = 0x0C;
    /*############################# Soda Water ############################## */

    /*############################# Pull Enable Sensor water ############################## */
    public static byte MSGID_GET_ENABLE_PULL_OUT_SENSOR_1 = 0x3E;
    /**
     * Pull-out sensor pair 0x3E/0x0C. Its GET request sends payload byte 0x02 rather than the 0x01
     * most GET requests carry.
     */
    public static byte MSGID_GET_ENABLE_PULL_OUT_SENSOR_2 = 0x0C;
    /*############################# Pull Enable Sensor ############################## */

    /*############################# Soda Auto ReFill ############################## */
    public static byte MSGID_GET_AUTO_SODA_REFILL_1 = 0x45;
    public static byte MSGID_GET_AUTO_SODA_REFILL_2 = 0x0C;
    /*############################# Soda Auto ReFill ############################## */

    /*############################# Single Click Timer Get ############################## */
    public static byte MSGID_GET_SINGLE_CLICK_1 = 0x46;
    public static byte MSGID_GET_SINGLE_CLICK_2 = 0x0C;
    /*############################# Single Click Timer Get ############################## */

    /*############################# Leakage Sensor ############################## */
    public static byte MSGID_GET_ENABLE_LEAKAGE_SENSOR_1 = 0x47;
    public static byte MSGID_GET_ENABLE_LEAKAGE_SENSOR_2 = 0x0C;
    /*############################# Leakage Sensor ############################## */

    /*############################# Child Protect ############################## */
    public static byte MSGID_CHILD_PROTECT1 = 0x27;
    public static byte MSGID_CHILD_PROTECT2 = 0x0C;
    /*############################# Child Protect ############################## */


    /*############################# Water System Time Get Set ############################## */
    public static byte MSGID_WATER_SYSTEM_CLOCK1 = 0x2A;
    /**
     * Clock pair 0x2A/0x0C. The same ids carry a one-byte GET and a seven-byte SET.
     */
    public static byte MSGID_WATER_SYSTEM_CLOCK2 = 0x0C;
    /*############################# Water System Time Get Set ############################## */


    /*############################# Water System TANK REPLACEMENT ############################## */
    public static byte MSGID_CO2_TANK_REPLACEMENT1 = 0x24;
    /**
     * 0x24/0x0C is also the MSGID_CONSUMABLE_1/_2 pair. A reply carrying these ids can belong to
     * either the tank replacement or the older consumable request; only the payload tells them
     * apart.
     */
    public static byte MSGID_CO2_TANK_REPLACEMENT2 = 0x0C;
    /*############################# Water System TANK REPLACEMENT ############################## */

    /*############################# Timer1 ############################## */
    public static byte MSGID_TIMER1_1 = 0x2B;
    /**
     * The two timer pairs, 0x2B and 0x2C, differ only in the first byte. Their builders are
     * otherwise identical nine-value frames.
     */
    public static byte MSGID_TIMER1_2 = 0x0C;
    /*############################# Timer1 ############################## */

    /*############################# Timer2 ############################## */
    public static byte MSGID_TIMER2_1 = 0x2C;
    public static byte MSGID_TIMER2_2 = 0x0C;
    /*############################# Timer2 ############################## */

    /*############################# Sterilization ############################## */
    public static byte MSGID_STERILIZATION_1 = 0x34;
    public static byte MSGID_STERILIZATION_2 = 0x0C;
    /*############################# Sterilization ############################## */

    /*############################# Consumable ############################## */
    public static byte MSGID_CONSUMABLE_1 = 0x24;
    public static byte MSGID_CONSUMABLE_2 = 0x0C;
    /**
     * Newer consumable pair 0x3A/0x0C, used by getRequestForConsumableNew and the 14-byte per-item
     * setRequestForConsumableNew. The older pair above is only used by setRequestForConsumable.
     */
    public static byte MSGID_CONSUMABLE_1_NEW = 0x3A;
    public static byte MSGID_CONSUMABLE_2_NEW = 0x0C;
    /*############################# Consumable ############################## */


    /*############################# Communication ############################## */
    public static byte MSGID_COMMUNICATION_1 = 0x03;
    /**
     * Hub-level pair. 0xFE needs the (byte) cast because 254 is above 127; it is stored as -2.
     */
    public static byte MSGID_COMMUNICATION_2 = (byte) 0xFE;
    /*############################# Communication ############################## */

    public static byte MSGID_HUB_IP_ADDRESS_1 = 0x0A;
    public static byte MSGID_HUB_IP_ADDRESS_2 = (byte) 0xFE;
    /*############################# Diagnostic ############################## */
    public static byte MSGID_DIAGNOSTIC_1 = 0x01;
    /**
     * Diagnostic pair 0x01/0x01. The device identification notification pair below, 0x01/0x80,
     * differs only in its second byte.
     */
    public static byte MSGID_DIAGNOSTIC_2 = 0x01;
    /*############################# Diagnostic ############################## */

    /*############################# UV Lamp ############################## */
    public static byte MSGID_UVLAMP_1 = 0x35;
    public static byte MSGID_UVLAMP_2 = 0x0C;
    /*############################# UV Lamp ############################## */

    /*############################# hub Versin ############################## */
    public static byte MSGID_HUB_VERSION_1 = 0x02;
    public static byte MSGID_HUB_VERSION_2 = (byte) 0xFE;
    /*############################# hub Versin ############################## */


    /*############################# water System Vresion ############################## */
    public static byte MSGID_WATER_SYSTEM_VERSION_1 = 0x09;
    /**
     * Water-system version pair 0x09/0xFE. getRequestForWaterSystemVersion chooses between this
     * pair and the hub version pair 0x02/0xFE according to a preference.
     */
    public static byte MSGID_WATER_SYSTEM_VERSION_2 = (byte) 0xFE;

    /*############################# water System Vresion ############################## */

    /*############################# Hub Mac Address ############################## */
    public static byte MSGID_HUB_MAC_ADDRESS_1 = 0x08;
    public static byte MSGID_HUB_MAC_ADDRESS_2 = (byte) 0xFE;
    /*############################# Hub Mac Address ############################## */


    /*############################# Device Identification Response ############################## */
    public static byte MSGID_DIR_NOTIFICATION_1 = 0x01;
    /**
     * 0x80 is 128, one past the byte range, so it is stored as -128 after the cast.
     */
    public static byte MSGID_DIR_NOTIFICATION_2 = (byte) 0x80;
    /*############################# Device Identification Response ############################## */

    /*############################# DIR Flash Process ############################## */
    public static byte MSGID_DIR_MODE_FLASH_PROCESS_1 = 0x38;
    /**
     * 0x38 with 0x0C. START_ESP_OTA uses the same first byte with 0xFE, so only the second byte
     * separates the flash-process request from the ESP OTA commands.
     */
    public static byte MSGID_DIR_MODE_FLASH_PROCESS_2 = 0x0C;
    /*############################# DIR Flash Process ############################## */

    public static byte MSGID_DIR_MODE_OTA_PROCESS_1 = Utils.hexStringToByteArray("55")[0];
    public static byte MSGID_DIR_MODE_OTA_PROCESS_CHECKSUM_1 = Utils.hexStringToByteArray("08")[0];
    public static byte MSGID_DIR_MODE_OTA_PROCESS_ERASE_1 = Utils.hexStringToByteArray("03")[0];
    public static byte MSGID_DIR_MODE_OTA_PROCESS_WRITE_1 = Utils.hexStringToByteArray("02")[0];
    public static byte MSGID_DIR_MODE_OTA_PROCESS_WRITE_2 = Utils.hexStringToByteArray("66")[0];
    public static byte MSGID_DIR_MODE_OTA_PROCESS_WS_RESTART_1 = Utils.hexStringToByteArray("09")[0];


    /**
     * Same pair that setRequestForHUBModeOTAForHUB writes as the literals 0x04 and 0xFE. Across
     * the four OTA builders that use it, the payload byte (1 or 2) is what separates the
     * water-system target from the hub target.
     */
    public static byte MSGID_HUB_MODE_WS_OTA_1 = 0x04;
    public static byte MSGID_HUB_MODE_WS_OTA_2 = (byte) 0xFE;

    /*############################# Timers ############################## */
    public static byte MSGID_AUTO_FILL_TIMER_1 = 0x37;
    /**
     * 0x37 and 0x32 come back below as MSGID_SODA_WATER_OUT_PUSH_JAR and MSGID_SODA_WASHPIPE, with
     * the same 0x0C second byte. The auto-fill timer and push-jar builders therefore address one
     * id, and so do the flush timer and wash-pipe builders.
     */
    public static byte MSGID_AUTO_FILL_TIMER_2 = 0x0C;
    public static byte MSGID_FLUSH_TIMER_1 = 0x32;
    public static byte MSGID_FLUSH_TIMER_2 = 0x0C;
    /*############################# Timers ############################## */

    /*############################# Flavor Parameter ############################## */
    public static byte MSGID_FLAVOR_PARAMETERS_1 = 0x41;
    /**
     * The flavor ids run 0x40 to 0x43 (water type, parameters, cleaning, disinfection), all with
     * 0x0C.
     */
    public static byte MSGID_FLAVOR_PARAMETERS_2 = 0x0C;
    public static byte MSGID_FLAVOR_PARAMETERS_CLEANING_1 = 0x42;
    public static byte MSGID_FLAVOR_PARAMETERS_CLEANING_2 = 0x0C;
    public static byte MSGID_FLAVOR_PARAMETERS_DISINFECTION_1 = 0x43;
    public static byte MSGID_FLAVOR_PARAMETERS_DISINFECTION_2 = 0x0C;
    public static byte MSGID_FLAVOR_WATER_TYPE_1 = 0x40;
    public static byte MSGID_FLAVOR_WATER_TYPE_2 = 0x0C;
    /*############################# Flavor Parameter ############################## */

    /*############################# Soda Parameters ############################## */
    public static byte MSGID_SODA_OUT_CAP_1 = 0x2D;
    /**
     * The soda ids 0x2D to 0x30 are consecutive; wash pipe and push jar reuse the timer ids noted
     * above.
     */
    public static byte MSGID_SODA_OUT_CAP_2 = 0x0C;
    public static byte MSGID_SODA_WATER_IN_1 = 0x2E;
    public static byte MSGID_SODA_WATER_IN_2 = 0x0C;
    public static byte MSGID_SODA_CO2_IN_1 = 0x2F;
    public static byte MSGID_SODA_CO2_IN_2 = 0x0C;
    public static byte MSGID_SODA_CO2_ONOFF_1 = 0x30;
    public static byte MSGID_SODA_CO2_ONOFF_2 = 0x0C;
    public static byte MSGID_SODA_WASHPIPE_1 = 0x32;
    public static byte MSGID_SODA_WASHPIPE_2 = 0x0C;
    public static byte MSGID_SODA_WATER_OUT_PUSH_JAR_1 = 0x37;
    public static byte MSGID_SODA_WATER_OUT_PUSH_JAR_2 = 0x0C;
    /*############################# Soda Parameters ############################## */


    public static byte START_ESP_OTA_1 = 0x38;
    /**
     * Pair used by openWifi, selectType, setESPOTA5 and setESPOTA2, each of which always addresses
     * APP_HUB.
     */
    public static byte START_ESP_OTA_2 = (byte) 0xFE;

    public static byte MSGID_PAIRING_1 = 57;
    /**
     * Decimal 57 and 12, that is 0x39 and 0x0C.
     */
    public static byte MSGID_PAIRING_2 = 12;
    /**
     * Candidate values for the argument of setRequestForPairing. They are octal literals equal to
     * 1 and 2.
     */
    public static byte PAIRING_SET_01 = 01;
    public static byte PAIRING_SET_02 = 02;


    /*############################# Water System Identification ############################## */
    public static byte[] setRequestForWaterSystemIdentification() {
        // Byte 1 comes from getDestinationAddressForIdentification, which yields 1, 8 or 11,
        // rather than from the controller address most setting requests use. The int it returns is
        // narrowed with a cast, which loses nothing for those three values.
        byte[] msgBytes = new byte[10];
        // Start byte. checkMessage rejects any frame whose first byte isn't 0.
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_WATER_SYSTEM_IDENTIFICATION1;
        msgBytes[4] = MSGID_WATER_SYSTEM_IDENTIFICATION2;
        msgBytes[5] = GET;
        // A GET still carries a one-byte payload, here 0x01, so the length byte is 1 and the frame
        // is 9 + 1 = 10 bytes.
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        // The checksum is computed only after every header and payload byte is in place. At this
        // point the checksum slot and the trailer are still 0 from allocation, so writing 0xFF
        // first would put it into the array that getCheckSum receives.
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        // Closing marker. checkMessage requires the last byte to equal 0xFF.
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Water System Identification ############################## */

    /*############################# Water System Get ############################## */

    public static byte[] setRequestForWaterSystemData() {
        // Status request on 0x33/0x0C sent with the SET direction. getRequestForFlavor below
        // builds the same frame with GET, so byte 5, and with it the checksum, is the only
        // difference between the two.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_REQUEST_STATUS_WATER_SYSTEM1;
        msgBytes[4] = MSGID_REQUEST_STATUS_WATER_SYSTEM2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Uses the water-system status pair with GET. The bytes match setRequestForWaterSystemData
     * except at index 5 and the checksum derived from it.
     */
    public static byte[] getRequestForFlavor() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_REQUEST_STATUS_WATER_SYSTEM1;
        msgBytes[4] = MSGID_REQUEST_STATUS_WATER_SYSTEM2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }


    /*############################# Water System Get ############################## */


    /*############################# Hot Water ############################## */
    public static byte[] getRequestForHotWater() {
        // Plain GET on the hot-water pair with the filler payload 0x01. Its reply can be
        // frame-checked with checkMessage, which accepts it only when byte 6 matches the reply's
        // own length.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_HOTWATER1;
        msgBytes[4] = MSGID_GET_HOTWATER2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Two payload bytes, desire then hysis, each cast to byte. The payload grows by one, so the
     * checksum moves to index 9 and the trailer to 10, making 11 bytes. Example: desire 95, hysis
     * 3 gives payload 5F 03 and length byte 2.
     */
    public static byte[] setRequestForHotWater(int desire, int hysis) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_HOTWATER1;
        msgBytes[4] = MSGID_GET_HOTWATER2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) desire;
        msgBytes[8] = (byte) hysis;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Hot Water ############################## */

    /*############################# Cold Water ############################## */

    public static byte[] getRequestForColdWater() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_COLDWATER1;
        msgBytes[4] = MSGID_GET_COLDWATER2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Same layout as the hot-water setter, on the cold pair 0x22/0x0C. The cold bounds of 3 to 10
     * are not applied here. Example: desire 5, hysis 1 gives payload 05 01.
     */
    public static byte[] setRequestForColdWater(int desire, int hysis) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_COLDWATER1;
        msgBytes[4] = MSGID_GET_COLDWATER2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) desire;
        msgBytes[8] = (byte) hysis;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Cold Water ############################## */


    /*############################# Soda Water ############################## */

    public static byte[] getRequestForSodaWater() {
        // GET on the soda pair 0x23/0x0C with the usual 0x01 filler.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_SODAWATER1;
        msgBytes[4] = MSGID_GET_SODAWATER2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * val is already a byte, so its cast changes nothing; it goes out unchanged as the single
     * payload byte.
     */
    public static byte[] setRequestForSodaWater(byte val) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_SODAWATER1;
        msgBytes[4] = MSGID_GET_SODAWATER2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) val;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the child-protect pair 0x27/0x0C, which has a one-byte setter below.
     */
    public static byte[] getRequestForChildProtect() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CHILD_PROTECT1;
        msgBytes[4] = MSGID_CHILD_PROTECT2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * in is cast to byte, so only its low 8 bits are sent: 1 gives 01, 256 gives 00 and 255 gives
     * FF.
     */
    public static byte[] setRequestForChildProtect(int in) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CHILD_PROTECT1;
        msgBytes[4] = MSGID_CHILD_PROTECT2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) in;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the clock pair. The reply format is left to the caller to parse.
     */
    public static byte[] getRequestForWaterSystemClock() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_WATER_SYSTEM_CLOCK1;
        msgBytes[4] = MSGID_WATER_SYSTEM_CLOCK2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Seven payload bytes in this order: year, month, day, hour format, hour, minute, second.
     * Total length is 9 + 7 = 16 bytes. Every value is cast to byte, so year has to be reduced
     * beforehand to something that fits: 24 goes out as 0x18, while 300 keeps only its low 8 bits
     * and becomes 44 (0x2C).
     */
    public static byte[] setRequestForWaterSystemClock(int year, int month, int day, int hourformat, int hour, int min, int sec) {
        byte[] msgBytes = new byte[16];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_WATER_SYSTEM_CLOCK1;
        msgBytes[4] = MSGID_WATER_SYSTEM_CLOCK2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x07;
        msgBytes[7] = (byte) year;
        msgBytes[8] = (byte) month;
        msgBytes[9] = (byte) day;
        msgBytes[10] = (byte) hourformat;
        msgBytes[11] = (byte) hour;
        msgBytes[12] = (byte) min;
        msgBytes[13] = (byte) sec;
        msgBytes[14] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[15] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Soda Water ############################## */

    /*############################# Tank Replacement ############################## */

    public static byte[] getRequestForTankReplacement() {
        // GET on the 0x24/0x0C pair, which setRequestForConsumable also uses.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CO2_TANK_REPLACEMENT1;
        msgBytes[4] = MSGID_CO2_TANK_REPLACEMENT2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * filter becomes the single payload byte. Values above 255 keep only their low 8 bits.
     */
    public static byte[] setRequestForTankReplacement(int filter) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CO2_TANK_REPLACEMENT1;
        msgBytes[4] = MSGID_CO2_TANK_REPLACEMENT2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) filter;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Tank Replacement ############################## */

    /*############################# Timer ############################## */
    // Validates the frame: start byte, end byte, payload length and checksum; the message ids are not compared
    public static boolean checkMessage(byte[] bytes, byte msgId1, byte msgId2) {
        // 9 is the smallest possible frame: seven header bytes, a checksum and the trailer, with
        // no payload. Null or shorter input is refused before any index is read, which keeps the
        // later bytes.length - 2 access in range.
        if (bytes == null || bytes.length < 9) {
            return false;
        }
        if (bytes[0] != 0) {
            return false;
        }
        if (bytes[bytes.length - 1] != (byte) 0xFF) {
            return false;
        }
        // Byte 6 must equal the payload size, which is the frame length minus 9. A 10-byte frame
        // needs 1 and an 18-byte timer frame needs 9. Byte 6 is signed, so a declared length of
        // 128 or more reads as negative and can never match.
        if ((bytes.length - 9) != bytes[6]) {
            return false;
        }
        // Utils.getCheckSum is given the whole received array, and its result is compared with the
        // byte just before the 0xFF trailer.
        if (Utils.getCheckSum(bytes) != bytes[bytes.length - 2]) {
            return false;
        }

        return true;
    }

    /**
     * GET on the Timer1 pair 0x2B/0x0C. Its setter below takes nine values.
     */
    public static byte[] getRequestForTimer1() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_TIMER1_1;
        msgBytes[4] = MSGID_TIMER1_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Same request as getRequestForTimer1, differing only in the first id byte, 0x2C.
     */
    public static byte[] getRequestForTimer2() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_TIMER2_1;
        msgBytes[4] = MSGID_TIMER2_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * paramArray must hold at least nine values. They fill payload indexes 7 to 15 in array order,
     * and elements past index 8 are ignored. A shorter array throws ArrayIndexOutOfBoundsException
     * before any frame is returned. Length byte 9 plus the 9-byte envelope gives 18.
     */
    public static byte[] setRequestForTimer1(int[] paramArray) {
        byte[] msgBytes = new byte[18];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_TIMER1_1;
        msgBytes[4] = MSGID_TIMER1_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x09;
        msgBytes[7] = (byte) paramArray[0];
        msgBytes[8] = (byte) paramArray[1];
        msgBytes[9] = (byte) paramArray[2];
        msgBytes[10] = (byte) paramArray[3];
        msgBytes[11] = (byte) paramArray[4];
        msgBytes[12] = (byte) paramArray[5];
        msgBytes[13] = (byte) paramArray[6];
        msgBytes[14] = (byte) paramArray[7];
        msgBytes[15] = (byte) paramArray[8];
        msgBytes[16] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[17] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Identical packing to setRequestForTimer1 on the Timer2 pair, with the same nine-element
     * precondition on paramArray.
     */
    public static byte[] setRequestForTimer2(int[] paramArray) {
        byte[] msgBytes = new byte[18];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_TIMER2_1;
        msgBytes[4] = MSGID_TIMER2_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x09;
        msgBytes[7] = (byte) paramArray[0];
        msgBytes[8] = (byte) paramArray[1];
        msgBytes[9] = (byte) paramArray[2];
        msgBytes[10] = (byte) paramArray[3];
        msgBytes[11] = (byte) paramArray[4];
        msgBytes[12] = (byte) paramArray[5];
        msgBytes[13] = (byte) paramArray[6];
        msgBytes[14] = (byte) paramArray[7];
        msgBytes[15] = (byte) paramArray[8];
        msgBytes[16] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[17] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Timer ############################## */


    /*############################# Sterialization ############################## */

    public static byte[] getRequestForSterialization() {
        // GET on the sterilization pair 0x34/0x0C.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_STERILIZATION_1;
        msgBytes[4] = MSGID_STERILIZATION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * The parameter order is (time, days), but the payload order is days then time. Example: time
     * 30, days 7 gives payload 07 1E.
     */
    public static byte[] setRequestForSterialization(int time, int days) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_STERILIZATION_1;
        msgBytes[4] = MSGID_STERILIZATION_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) days;
        msgBytes[8] = (byte) time;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Sterialization ############################## */


    /*############################# Consumable ############################## */

    public static byte[] setRequestForConsumable(int type, int value, byte setOrGet) {
        // The caller chooses the direction by passing GET or SET. Both directions use the same
        // two-byte payload of type then value, so even a GET carries a value byte.
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CONSUMABLE_1;
        msgBytes[4] = MSGID_CONSUMABLE_2;
        msgBytes[5] = setOrGet;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) type;
        msgBytes[8] = (byte) value;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the newer consumable pair 0x3A/0x0C.
     */
    public static byte[] getRequestForConsumableNew() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CONSUMABLE_1_NEW;
        msgBytes[4] = MSGID_CONSUMABLE_2_NEW;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Packs one consumable item into five payload bytes: its id, a type code, an encoded initial
     * value, and two bytes of expiration days. The total is 14 bytes. item, its type string and
     * the result of Utils.dec2SignedWord must all be usable; the type string is compared
     * case-insensitively.
     */
    public static byte[] setRequestForConsumableNew(ConsumableNewModel.ConsumableNewModelItem item) {
        byte[] msgBytes = new byte[14];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_CONSUMABLE_1_NEW;
        msgBytes[4] = MSGID_CONSUMABLE_2_NEW;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x05;
        // The consumable id is narrowed to one byte, so only ids 0 to 255 keep their value in
        // unsigned form.
        msgBytes[7] = (byte) item.getConsumableId();
        // "filter" gets type code 1, "flavorPouch" gets 3, and any other string gets 2. Each
        // branch encodes the initial value differently.
        if (item.getConsumableType().equalsIgnoreCase("filter")) {
            msgBytes[8] = (byte) 0x01;

            // The initial value is truncated to an int, then divided by
            // Const.CONSUMABLE_FILTER_RESOLUTION and rounded to the nearest whole number before
            // being narrowed to one byte.
            int a = (int) item.getInitialValue();
            double b = a / Const.CONSUMABLE_FILTER_RESOLUTION;

            int c = (int) Math.round(b);

            msgBytes[9] = (byte) c;

        } else if (item.getConsumableType().equalsIgnoreCase("flavorPouch")) {
            msgBytes[8] = (byte) 0x03;
            // Flavor pouches send the initial value cast straight to a byte, with no scaling.
            msgBytes[9] = (byte) item.getInitialValue();
        } else {
            msgBytes[8] = (byte) 0x02;


            int a = (int) item.getInitialValue();
            // (a - 200) / 2 is evaluated in int arithmetic, which truncates, before the result is
            // widened to double, so the later round has nothing left to round. Example: 700 gives
            // 250, sent as 0xFA; 701 also gives 250; 150 gives -25, sent as 0xE7.
            double b = (a - 200) / 2;
            int c = (int) Math.round(b);
            msgBytes[9] = (byte) c;
        }
        // Zero expiration days sends two zero bytes, skipping the conversion below.
        if (item.getInitialExpirationDays() == 0) {
            msgBytes[10] = 0;
            msgBytes[11] = 0;
        } else {
            // The days are converted to a hex string by Utils.dec2SignedWord, then back to bytes.
            // Element 1 is stored at index 10 and element 0 at index 11, which reverses their
            // order in the frame. A null or empty conversion result falls back to two zero bytes.
            String enMSB = Utils.dec2SignedWord(item.getInitialExpirationDays());
            byte[] hex = Utils.hexStringToByteArray(enMSB);
            if (hex != null && hex.length != 0) {
                msgBytes[10] = hex[1];
                msgBytes[11] = hex[0];
            } else {
                msgBytes[10] = 0;
                msgBytes[11] = 0;
            }
        }
        msgBytes[12] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[13] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Consumable ############################## */


    /*############################# Hub Communication ############################## */
    public static byte[] getRequestForHubCommunication() {
        // Always addressed to APP_HUB (11), whatever the preferences say, on the hub communication
        // pair 0x03/0xFE.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_COMMUNICATION_1;
        msgBytes[4] = MSGID_COMMUNICATION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Produces byte for byte the same frame as getRequestForHubCommunication: same address, ids,
     * direction and payload.
     */
    public static byte[] getRequestForHubProvisoingMode() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_COMMUNICATION_1;
        msgBytes[4] = MSGID_COMMUNICATION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Diagnostic GET on the 0x01/0x01 pair, sent to the controller address from preferences.
     */
    public static byte[] getRequestForDiagnostic() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_DIAGNOSTIC_1;
        msgBytes[4] = MSGID_DIAGNOSTIC_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * in becomes the single payload byte on the UV lamp pair 0x35/0x0C, with only its low 8 bits
     * kept.
     */
    public static byte[] setRequestForForUVLamp(int in) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_UVLAMP_1;
        msgBytes[4] = MSGID_UVLAMP_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) in;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Hub Communication ############################## */


    /*############################# Version ############################## */
    public static byte[] getRequestForWaterSystemVersion() {
        // Picks both the id pair and the address from one preference. A non-direct identification
        // setting asks for the water-system version through the hub. The direct setting sends the
        // hub version pair to the controller address instead.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        // Compares the raw stored int against APP_DIRECT (1). A stored 8 or 11, or any value other
        // than 1, takes the hub branch; a missing key reads as 1 and takes the else branch.
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", APP_DIRECT) != APP_DIRECT) {
            msgBytes[3] = MSGID_WATER_SYSTEM_VERSION_1;
            msgBytes[4] = MSGID_WATER_SYSTEM_VERSION_2;
            msgBytes[1] = APP_HUB;
            msgBytes[2] = getSourceAddress();
        } else {
            msgBytes[3] = MSGID_HUB_VERSION_1;
            msgBytes[4] = MSGID_HUB_VERSION_2;
            msgBytes[1] = getDestinationAddress();
            msgBytes[2] = getSourceAddress();
        }
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Always uses the water-system version pair and always addresses APP_DIRECT (1), whatever the
     * preferences hold. This is the direct counterpart of the first branch of
     * getRequestForWaterSystemVersion.
     */
    public static byte[] getRequestForWaterSystemVersion_40() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;

        msgBytes[3] = MSGID_WATER_SYSTEM_VERSION_1;
        msgBytes[4] = MSGID_WATER_SYSTEM_VERSION_2;
        msgBytes[1] = APP_DIRECT;
        msgBytes[2] = getSourceAddress();

        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }


    /**
     * Hub version pair 0x02/0xFE, always addressed to APP_HUB.
     */
    public static byte[] getRequestForHubVersion() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_VERSION_1;
        msgBytes[4] = MSGID_HUB_VERSION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Sends the hub version pair to APP_DIRECT. It matches the else branch of
     * getRequestForWaterSystemVersion, except that byte 1 is fixed at 1 rather than read from
     * DESTINATION_ADDRESS. With the default preference both give the same bytes.
     */
    public static byte[] getRequestForWaterVersion2() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_DIRECT;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_VERSION_1;
        msgBytes[4] = MSGID_HUB_VERSION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Version ############################## */


    /*############################# Hub addRess ############################## */
    public static byte[] getRequestForHubMacAddress() {
        // MAC address GET on 0x08/0xFE, always addressed to APP_HUB.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_MAC_ADDRESS_1;
        msgBytes[4] = MSGID_HUB_MAC_ADDRESS_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * IP address GET on 0x0A/0xFE, always addressed to APP_HUB.
     */
    public static byte[] getRequestForHubIPAddress() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_IP_ADDRESS_1;
        msgBytes[4] = MSGID_HUB_IP_ADDRESS_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Hub addRess ############################## */

    /*############################# DIR ############################## */

    public static byte[] getRequestForDIRNotification() {
        // Uses the identification address (1, 8 or 11) with the 0x01/0x80 pair. Its GET payload is
        // the usual 0x01.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_DIR_NOTIFICATION_1;
        msgBytes[4] = MSGID_DIR_NOTIFICATION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# DIR ############################## */


    /*############################# DIR Flash Process ############################## */
    public static byte[] getRequestForDirModeFlashProcess() {
        // SET with fixed payload 0x01 on the 0x38/0x0C pair, sent to the identification address
        // rather than a controller address.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_DIR_MODE_FLASH_PROCESS_1;
        msgBytes[4] = MSGID_DIR_MODE_FLASH_PROCESS_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    public static byte[] getRequestForHUBModeFlashProcess() {
        // Same bytes as getRequestForDirModeFlashProcess except that byte 1 is always APP_HUB. The
        // two are equal only when the identification preference already holds 11.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_DIR_MODE_FLASH_PROCESS_1;
        msgBytes[4] = MSGID_DIR_MODE_FLASH_PROCESS_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# DIR Flash Process ############################## */

    /*############################# HUB Mode OTA ############################## */


    public static byte[] setRequestForHUBModeOTAForHUB() {
        // Writes the id pair as the literals 0x04 and 0xFE, the same values as
        // MSGID_HUB_MODE_WS_OTA_1/_2, with payload 0x02. setRequestForHUBModeOTAForWS sends the
        // same pair with payload 0x01, so the payload byte alone selects the target.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = (byte) 0x04;
        msgBytes[4] = (byte) 0xFE;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    public static byte[] setRequestForHUBModeOTAForWS() {
        // SET counterpart of getRequestForWSOTAEnabled. It uses the same address and payload 0x01
        // and differs only in the direction byte.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_MODE_WS_OTA_1;
        msgBytes[4] = MSGID_HUB_MODE_WS_OTA_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;

        return msgBytes;
    }


    /**
     * Maps the SOURCE_ADDRESS preference to byte 2. A stored 7 gives 7 and a stored 6 gives 6; any
     * other value, or a missing key, gives 7. Byte 2 of every frame built here therefore holds one
     * of those two values.
     */
    public static byte getSourceAddress() {
        byte source_address;
        // The preference is read up to twice, once per comparison. A concurrent write between the
        // two reads can only move the result between 6 and 7, never outside them.
        if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", APP_INTERNAL) == APP_INTERNAL) {
            source_address = APP_INTERNAL;
        } else if (Unito.getInstance().getSharedPreferences().getInt("SOURCE_ADDRESS", APP_INTERNAL) == APP_EXTERNAL) {
            source_address = APP_EXTERNAL;
        } else {
            source_address = APP_INTERNAL;
        }
        return source_address;
    }

    /**
     * Defaults to the water controller (1) when the key is missing. 4 and 2 are the only other
     * values accepted, so a stored 3 or 8 still yields 1. The stored int is compared with the
     * widened byte constants.
     */
    public static byte getDestinationAddress() {
        byte dst_address;
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS", WATER_SYSTEM_CONTROLLER) == COOKER_SYSTEM_CONTROLLER) {
            dst_address = COOKER_SYSTEM_CONTROLLER;
        } else if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS", WATER_SYSTEM_CONTROLLER) == HOOD_SYSTEM_CONTROLLER) {
            dst_address = HOOD_SYSTEM_CONTROLLER;
        } else {
            dst_address = WATER_SYSTEM_CONTROLLER;
        }
        return dst_address;
    }

    /**
     * A stored 8 gives cloud, 11 gives hub, and anything else, including a missing key, gives
     * direct (1). The method declares an int return while building a byte, so callers cast it back
     * to byte for index 1.
     */
    public static int getDestinationAddressForIdentification() {
        byte dst_address;
        if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", APP_DIRECT) == APP_CLOUD) {
            dst_address = APP_CLOUD;
        } else if (Unito.getInstance().getSharedPreferences().getInt("DESTINATION_ADDRESS_FOR_IDENTIFICATION", APP_DIRECT) == APP_HUB) {
            dst_address = APP_HUB;
        } else {
            dst_address = APP_DIRECT;
        }
        return dst_address;
    }

    /**
     * time becomes the single payload byte on the pull-out sensor pair 0x3E/0x0C.
     */
    public static byte[] setRequestForEnablePullOutSensor(int time) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_ENABLE_PULL_OUT_SENSOR_1;
        msgBytes[4] = MSGID_GET_ENABLE_PULL_OUT_SENSOR_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) time;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * This GET sends payload byte 0x02 instead of the 0x01 filler; the value is part of the
     * request, so keep it when editing.
     */
    public static byte[] getRequestForEnablePullOutSensor() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_ENABLE_PULL_OUT_SENSOR_1;
        msgBytes[4] = MSGID_GET_ENABLE_PULL_OUT_SENSOR_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET with payload byte 0x02 on the auto-refill pair 0x45/0x0C.
     */
    public static byte[] getRequestForAutoSodaReFill() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_AUTO_SODA_REFILL_1;
        msgBytes[4] = MSGID_GET_AUTO_SODA_REFILL_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * time becomes the single payload byte, keeping its low 8 bits.
     */
    public static byte[] setRequestForAutoSodaReFill(int time) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_AUTO_SODA_REFILL_1;
        msgBytes[4] = MSGID_GET_AUTO_SODA_REFILL_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) time;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }


    /**
     * GET with payload 0x02 on 0x37/0x0C. getRequestForSodaWaterAutofillTimer sends the same ids
     * with payload 0x01.
     */
    public static byte[] getRequestForAutoFillTimer() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_AUTO_FILL_TIMER_1;
        msgBytes[4] = MSGID_AUTO_FILL_TIMER_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET with payload 0x02 on the single-click pair 0x46/0x0C.
     */
    public static byte[] getRequestForSingleClick() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_SINGLE_CLICK_1;
        msgBytes[4] = MSGID_GET_SINGLE_CLICK_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * time becomes the single payload byte on 0x37/0x0C. The finished frame is also logged at
     * debug level as hex under the tag AppTag.
     */
    public static byte[] setRequestForAutoFillTimer(int time, int min) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_AUTO_FILL_TIMER_1;
        msgBytes[4] = MSGID_AUTO_FILL_TIMER_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) time;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        Log.d("AppTag", "Byt to hext Dobule click" + Utils.bytesToHex(msgBytes));
        return msgBytes;
    }


    /**
     * The parameter order is (minute, status), but the payload order is status then minute.
     * Example: minute 10, status 1 gives payload 01 0A in an 11-byte frame, which is then logged
     * under AppTag.
     */
    public static byte[] setSingleClick(int minute, int status) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_SINGLE_CLICK_1;
        msgBytes[4] = MSGID_GET_SINGLE_CLICK_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) status;
        msgBytes[8] = (byte) minute;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        Log.d("AppTag", "Byt to hext Single click" + Utils.bytesToHex(msgBytes));
        return msgBytes;
    }

    /**
     * GET with payload 0x02 on 0x32/0x0C, the same ids that getRequestForSodaWashPipeParameters
     * requests with payload 0x01.
     */
    public static byte[] getRequestForFlushTimerBoiling() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLUSH_TIMER_1;
        msgBytes[4] = MSGID_FLUSH_TIMER_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Two payload bytes in parameter order: boiling then sparkle. Each is narrowed to one byte.
     */
    public static byte[] setRequestForFlushTimerBoiling(int boiling, int sparkle) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLUSH_TIMER_1;
        msgBytes[4] = MSGID_FLUSH_TIMER_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) boiling;
        msgBytes[8] = (byte) sparkle;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /*############################# Flavor Parameter ############################## */
    public static byte[] getRequestForFlavorParameters() {
        // GET with payload 0x02 on the flavor parameter pair 0x41/0x0C.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET with payload 0x02 on the cleaning pair 0x42/0x0C.
     */
    public static byte[] getRequestForFlavorParametersCleaning() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_CLEANING_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_CLEANING_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * This GET sends 0x01, unlike the 0x02 of the two flavor requests above.
     */
    public static byte[] getRequestForFlavorParametersDisinfection() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_DISINFECTION_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_DISINFECTION_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * The payload runs soft, medium, intense, then water and soda per injection, so the first
     * three parameters are written in reverse order. Example: intense 9, medium 6, soft 3, water
     * 20, soda 5 gives payload 03 06 09 14 05.
     */
    public static byte[] setRequestForFlavorParameters(int indensIntens, int indensMedium, int indensSoft, int waterperInjectio, int SodaPerInjection) {
        byte[] msgBytes = new byte[14];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x05;
        msgBytes[7] = (byte) indensSoft;
        msgBytes[8] = (byte) indensMedium;
        msgBytes[9] = (byte) indensIntens;
        msgBytes[10] = (byte) waterperInjectio;
        msgBytes[11] = (byte) SodaPerInjection;
        msgBytes[12] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[13] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Two payload bytes in parameter order: number of flushes then days.
     */
    public static byte[] setRequestForFlavorParametersCleaning(int noOfFlush, int days) {
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_CLEANING_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_CLEANING_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) noOfFlush;
        msgBytes[8] = (byte) days;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Six payload bytes in parameter order, from stages to threshold. Length byte 6 plus the
     * 9-byte envelope gives 15.
     */
    public static byte[] setRequestForFlavorParametersDisinfection(int stages, int forward, int backward, int thresholdlow, int thresholdupper, int threshold) {
        byte[] msgBytes = new byte[15];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_PARAMETERS_DISINFECTION_1;
        msgBytes[4] = MSGID_FLAVOR_PARAMETERS_DISINFECTION_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x06;
        msgBytes[7] = (byte) stages;
        msgBytes[8] = (byte) forward;
        msgBytes[9] = (byte) backward;
        msgBytes[10] = (byte) thresholdlow;
        msgBytes[11] = (byte) thresholdupper;
        msgBytes[12] = (byte) threshold;
        msgBytes[13] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[14] = (byte) 0xff;
        return msgBytes;
    }


    /*############################# Flavor Parameter ############################## */

    /*############################# Flavor Soda Out Request ############################## */
    public static byte[] getRequestForSodaOutParameters() {
        // GET on 0x2D/0x0C. Its setter packs nine values.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_OUT_CAP_1;
        msgBytes[4] = MSGID_SODA_OUT_CAP_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the water-in pair 0x2E/0x0C.
     */
    public static byte[] getRequestForSodaWaterInParameters() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WATER_IN_1;
        msgBytes[4] = MSGID_SODA_WATER_IN_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the CO2-in pair 0x2F/0x0C.
     */
    public static byte[] getRequestForSodaCO2InParameters() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_CO2_IN_1;
        msgBytes[4] = MSGID_SODA_CO2_IN_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * This GET carries payload byte 0x00 rather than 0x01, and the checksum is computed over that
     * zero.
     */
    public static byte[] getRequestForSodaCO2OnOffParameters() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_CO2_ONOFF_1;
        msgBytes[4] = MSGID_SODA_CO2_ONOFF_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x00;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET with payload 0x01 on 0x32/0x0C, the flush-timer ids.
     */
    public static byte[] getRequestForSodaWashPipeParameters() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WASHPIPE_1;
        msgBytes[4] = MSGID_SODA_WASHPIPE_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET with payload 0x01 on 0x37/0x0C, the auto-fill timer ids.
     */
    public static byte[] getRequestForSodaWaterAutofillTimer() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WATER_OUT_PUSH_JAR_1;
        msgBytes[4] = MSGID_SODA_WATER_OUT_PUSH_JAR_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    public static byte[] setRequestForSodaOutParameters(int handle1, int shandle1, int handle2, int shandle2, int handle3, int shandle3, int out_time, int out_min, int out_max) {
        byte[] msgBytes = new byte[18];

        // Every argument is logged at error level under the tag SodaOut before packing, each time
        // the frame is built.
        Log.e("SodaOut", "firstCap ::: " + handle1);
        Log.e("SodaOut", "secondCap ::: " + shandle1);
        Log.e("SodaOut", "thirdCap ::: " + handle2);
        Log.e("SodaOut", "fourthCap ::: " + shandle2);
        Log.e("SodaOut", "fifthCap ::: " + handle3);
        Log.e("SodaOut", "sixthCap ::: " + shandle3);
        Log.e("SodaOut", "consumptionTime ::: " + out_time);
        Log.e("SodaOut", "pushJarMin ::: " + out_min);
        Log.e("SodaOut", "pushJarMax ::: " + out_max);

        // Nine payload bytes in parameter order (three pairs, then time, minimum and maximum),
        // making an 18-byte frame. Each value keeps only its low 8 bits.
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_OUT_CAP_1;
        msgBytes[4] = MSGID_SODA_OUT_CAP_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x09;
        msgBytes[7] = (byte) handle1;
        msgBytes[8] = (byte) shandle1;
        msgBytes[9] = (byte) handle2;
        msgBytes[10] = (byte) shandle2;
        msgBytes[11] = (byte) handle3;
        msgBytes[12] = (byte) shandle3;
        msgBytes[13] = (byte) out_time;
        msgBytes[14] = (byte) out_min;
        msgBytes[15] = (byte) out_max;
        msgBytes[16] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[17] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Three payload bytes, min, max and temp, in a 12-byte frame. Each value is logged under
     * SodaOut first.
     */
    public static byte[] setRequestForSodaWaterInParameters(int min, int max, int temp) {
        byte[] msgBytes = new byte[12];

        Log.e("SodaOut", "waterInMin ::: " + min);
        Log.e("SodaOut", "waterInMax ::: " + max);
        Log.e("SodaOut", "waterInTemp ::: " + temp);

        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WATER_IN_1;
        msgBytes[4] = MSGID_SODA_WATER_IN_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x03;
        msgBytes[7] = (byte) min;
        msgBytes[8] = (byte) max;
        msgBytes[9] = (byte) temp;
        msgBytes[10] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[11] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Five payload bytes in parameter order, min, max, soft, medium, intense, in a 14-byte frame.
     */
    public static byte[] setRequestForSodaCO2InParameters(int min, int max, int soft, int medium, int intense) {
        byte[] msgBytes = new byte[14];

        Log.e("SodaOut", "co2InMin ::: " + min);
        Log.e("SodaOut", "co2InMax ::: " + max);
        Log.e("SodaOut", "nominalLevelSoft ::: " + soft);
        Log.e("SodaOut", "nominalLevelMedium ::: " + medium);
        Log.e("SodaOut", "nominalLevelIntense ::: " + intense);

        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_CO2_IN_1;
        msgBytes[4] = MSGID_SODA_CO2_IN_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x05;
        msgBytes[7] = (byte) min;
        msgBytes[8] = (byte) max;
        msgBytes[9] = (byte) soft;
        msgBytes[10] = (byte) medium;
        msgBytes[11] = (byte) intense;
        msgBytes[12] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[13] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Seven payload bytes: the on/off flag, then the three on-times and the three off-times, in
     * parameter order. Length byte 7 gives a 16-byte frame.
     */
    public static byte[] setRequestForSodaCO2OnOffParameters(int onOff, int on_nominal, int on_min, int on_max, int off_nominal, int off_min, int off_max) {
        byte[] msgBytes = new byte[16];
        Log.e("SodaOut", "co2OnOff ::: " + onOff);
        Log.e("SodaOut", "onTimeNominal ::: " + on_nominal);
        Log.e("SodaOut", "onTimeMin ::: " + on_min);
        Log.e("SodaOut", "onTimeMax ::: " + on_max);
        Log.e("SodaOut", "offTimeNominal ::: " + off_nominal);
        Log.e("SodaOut", "offTimeMin ::: " + off_min);
        Log.e("SodaOut", "offTimeMax ::: " + off_max);

        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_CO2_ONOFF_1;
        msgBytes[4] = MSGID_SODA_CO2_ONOFF_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x07;
        msgBytes[7] = (byte) onOff;
        msgBytes[8] = (byte) on_nominal;
        msgBytes[9] = (byte) on_min;
        msgBytes[10] = (byte) on_max;
        msgBytes[11] = (byte) off_nominal;
        msgBytes[12] = (byte) off_min;
        msgBytes[13] = (byte) off_max;
        msgBytes[14] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[15] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Two payload bytes in parameter order on the 0x32/0x0C ids that
     * setRequestForFlushTimerBoiling also writes.
     */
    public static byte[] setRequestForSodaWashPipeParameters(int filter_aff_boiler, int chiller_aft_soda) {
        byte[] msgBytes = new byte[11];

        Log.e("SodaOut", "tFilterAfterBoiler ::: " + filter_aff_boiler);
        Log.e("SodaOut", "tChillerAfterSoda ::: " + chiller_aft_soda);

        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WASHPIPE_1;
        msgBytes[4] = MSGID_SODA_WASHPIPE_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = (byte) filter_aff_boiler;
        msgBytes[8] = (byte) chiller_aft_soda;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * timer becomes the single payload byte on 0x37/0x0C, the ids that setRequestForAutoFillTimer
     * also writes.
     */
    public static byte[] setRequestForSodaWaterAutofillTimer(int timer) {
        byte[] msgBytes = new byte[10];
        Log.e("SodaOut", "outTime ::: " + timer);

        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_SODA_WATER_OUT_PUSH_JAR_1;
        msgBytes[4] = MSGID_SODA_WATER_OUT_PUSH_JAR_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) timer;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }


    /**
     * GET on the flavor water type pair 0x40/0x0C.
     */
    public static byte[] getRequestForFlavorWater() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_WATER_TYPE_1;
        msgBytes[4] = MSGID_FLAVOR_WATER_TYPE_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * in becomes the single payload byte on the flavor water type pair.
     */
    public static byte[] setRequestForFlavorWater(int in) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_FLAVOR_WATER_TYPE_1;
        msgBytes[4] = MSGID_FLAVOR_WATER_TYPE_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) in;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the leakage sensor pair 0x47/0x0C.
     */
    public static byte[] getRequestForEnableLeakageSensor() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_ENABLE_LEAKAGE_SENSOR_1;
        msgBytes[4] = MSGID_GET_ENABLE_LEAKAGE_SENSOR_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * time becomes the single payload byte. The finished frame is logged at debug level through
     * Utils.bytesToHexLog.
     */
    public static byte[] setRequestForEnableLeakageSensor(int time) {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_GET_ENABLE_LEAKAGE_SENSOR_1;
        msgBytes[4] = MSGID_GET_ENABLE_LEAKAGE_SENSOR_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) time;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        Log.d("AppTag BLE CO", "SET HEX = " + Utils.bytesToHexLog(msgBytes));
        return msgBytes;
    }


    /*############################# Pairing ############################## */
    public static byte[] setRequestForPairing(byte datta) {
        // The single argument fills both payload bytes. Example: PAIRING_SET_02 gives payload 02
        // 02 in an 11-byte frame.
        byte[] msgBytes = new byte[11];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_PAIRING_1;
        msgBytes[4] = MSGID_PAIRING_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x02;
        msgBytes[7] = datta;
        msgBytes[8] = datta;
        msgBytes[9] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[10] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * GET on the pairing pair 0x39/0x0C with the usual 0x01 filler.
     */
    public static byte[] getRequestForPairing() {
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = getDestinationAddress();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_PAIRING_1;
        msgBytes[4] = MSGID_PAIRING_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Pairing ############################## */


    /*############################# WS OTA Enable ############################## */
    public static byte[] getRequestForWSOTAEnabled() {
        // GET on 0x04/0xFE with payload 0x01, sent to the identification address; it pairs with
        // setRequestForHUBModeOTAForWS.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_MODE_WS_OTA_1;
        msgBytes[4] = MSGID_HUB_MODE_WS_OTA_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# WS OTA Enable ############################## */


    /*############################# Hub OTA Enable ############################## */
    public static byte[] getRequestForHubOTAEnabled() {
        // Same as getRequestForWSOTAEnabled except that the payload is 0x02, the value
        // setRequestForHUBModeOTAForHUB uses.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = (byte) getDestinationAddressForIdentification();
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = MSGID_HUB_MODE_WS_OTA_1;
        msgBytes[4] = MSGID_HUB_MODE_WS_OTA_2;
        msgBytes[5] = GET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = (byte) 0x02;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# Hub OTA Enable ############################## */

    /*############################# open WiFi ############################## */

    public static byte[] openWifi(byte wifiEnable, byte iplastByte[]) {
        // iplastByte must have at least four elements; indexes 0 to 3 are copied and any further
        // elements are ignored. The payload is a fixed 0x01, wifiEnable and the four address
        // bytes, six in all, making 15 bytes.
        byte[] msgBytes = new byte[15];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = START_ESP_OTA_1;
        msgBytes[4] = START_ESP_OTA_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x06;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = wifiEnable;
        msgBytes[9] = iplastByte[0];
        msgBytes[10] = iplastByte[1];
        msgBytes[11] = iplastByte[2];
        msgBytes[12] = iplastByte[3];
        msgBytes[13] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[14] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# open WiFi ############################## */


    /*############################# selectType ############################## */

    public static byte[] selectType(byte actionSet, byte iplastByte[]) {
        // Ten payload bytes: a fixed 0x01, actionSet, four bytes from iplastByte (which needs at
        // least four elements), then four zero bytes. The zeros are already present after
        // allocation; writing them pads the payload to the ten bytes that byte 6 declares.
        byte[] msgBytes = new byte[19];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = START_ESP_OTA_1;
        msgBytes[4] = START_ESP_OTA_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x0A;
        msgBytes[7] = (byte) 0x01;
        msgBytes[8] = actionSet;
        msgBytes[9] = iplastByte[0];
        msgBytes[10] = iplastByte[1];
        msgBytes[11] = iplastByte[2];
        msgBytes[12] = iplastByte[3];
        msgBytes[13] = (byte) 0x00;
        msgBytes[14] = (byte) 0x00;
        msgBytes[15] = (byte) 0x00;
        msgBytes[16] = (byte) 0x00;
        msgBytes[17] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[18] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# selectType ############################## */


    /*############################# ESP OTA ############################## */

    public static byte[] setESPOTA5(byte data) {
        // Single data byte on the ESP OTA pair, always sent to APP_HUB.
        byte[] msgBytes = new byte[10];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = START_ESP_OTA_1;
        msgBytes[4] = START_ESP_OTA_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x01;
        msgBytes[7] = data;
        msgBytes[8] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[9] = (byte) 0xff;
        return msgBytes;
    }

    /**
     * Three payload bytes in parameter order, data, num1, num2, in a 12-byte frame to APP_HUB.
     */
    public static byte[] setESPOTA2(byte data, byte num1, byte num2) {
        byte[] msgBytes = new byte[12];
        msgBytes[0] = 0;
        msgBytes[1] = APP_HUB;
        msgBytes[2] = getSourceAddress();
        msgBytes[3] = START_ESP_OTA_1;
        msgBytes[4] = START_ESP_OTA_2;
        msgBytes[5] = SET;
        msgBytes[6] = (byte) 0x03;
        msgBytes[7] = data;
        msgBytes[8] = num1;
        msgBytes[9] = num2;
        msgBytes[10] = (byte) Utils.getCheckSum(msgBytes);
        msgBytes[11] = (byte) 0xff;
        return msgBytes;
    }
    /*############################# ESP OTA ############################## */

}
