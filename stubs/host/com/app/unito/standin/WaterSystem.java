// Stand-in for the device (the water system and the hub in front of it), used by the tests and the start command.
package com.app.unito.standin;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A water system with its hub. It keeps the appliance's state and answers each request frame
 * from that state. Frames are [0, destination, source, id high, id low, GET 1 / SET 2,
 * length N, N payload bytes, checksum, 0xFF]; the checksum is the byte sum of everything before
 * it. A reply swaps destination and source and keeps id and category. A SET reply carries one
 * byte, ACK 0x06 or NACK 0x15 (a value outside the range the app allows); a GET reply carries
 * the values: [request byte, value] for a single setting, else the layout its SET sends.
 * The public fields are the state; tests read and preset them.
 */
public class WaterSystem {

    /** Addresses: the water system, the hub, and the cloud (which reaches the hub). */
    static final int WS = 0x01, HUB = 0x0B, CLOUD = 0x08;
    static final byte GET = 1, ACK = 0x06, NACK = 0x15;
    /** Where the application image starts; its first 11 bytes are the ASCII version "YYMMDDR" + hardware "HHHH". */
    static final int IMAGE_START = 0x0700;
    /** How long the hub takes to join the Wi-Fi network and the cloud (looper time, as the app's timeouts). */
    static final long PROVISIONING_MS = 5000;
    /** AES key the app shares with the devices (Utils.secretKey), for the type-40 boards. */
    static final String KEY = "UnitoPlaceholder";

    // Radio: the names the app accepts in a scan, the addresses and the signal.
    public String name = "UNITOWsInf20", address = "C8:2E:18:A0:00:01";
    public int rssi = -55;
    /** The hub's BLE name; null for a water system without a hub. */
    public String hubName = "UNITOHUB20", hubAddress = "C8:2E:18:A0:00:0B";
    public int hubRssi = -63;

    // Water. Temperatures in °C; the physical ones move 1 °C every 10 s (looper time) towards the set points.
    public int boilDesired = 95, boilHysteresis = 3, boilTemp = 95;
    public int chillDesired = 6, chillHysteresis = 2, chillTemp = 6;
    /** The set points the chiller takes; others are refused. */
    public int chillMin = 3, chillMax = 10;
    /** Carbonation 2 soft, 4 medium, 6 intense; the soda tank's fill in percent. */
    public int sodaLevel = 4, sodaTank = 90;
    /** Flavour strength 1 soft, 2 medium, 3 intense. */
    public int flavourType = 2;
    /** Parts present: 1 boiler, 2 chiller, 4 soda, 8 flavour. */
    public int units = 0x0F;
    /** Flavour line disinfection: 0 done, 1 due soon, 2 overdue. */
    public int flavourDisinfection;
    public boolean leakDetected;

    // Settings: 1 off / 2 on (child protection 2 = locked).
    public int childProtect = 1, uvLamp = 2, pullOutSensor = 1, leakageSensor = 2, autoSodaRefill = 1;
    /** Faucet: single click [status, seconds], auto fill (double click, push jar) seconds, flush timers in 0.1 s. */
    public int singleClickStatus = 2, singleClickTime = 6, autoFill = 10;
    public final int[] flush = {25, 20};
    /** Soda parameters, in the order of their frames (2D, 2E, 2F, 30 0C). */
    public final int[] sodaOut = {21, 31, 41, 21, 31, 41, 30, 5, 60};
    public final int[] waterIn = {5, 60, 41};
    public final int[] co2In = {10, 60, 20, 30, 45};
    public final int[] co2OnOff = {1, 20, 10, 40, 30, 10, 60};
    /** Flavour parameters (41, 42, 43 0C): injections soft/medium/intense, water, soda in 0.1 s;
     *  cleaning seconds and hours; disinfection cycles, forward, backward, threshold cc (2 bytes), days. */
    public final int[] flavourParams = {10, 20, 30, 25, 15};
    public final int[] flavourCleaning = {30, 12};
    public final int[] flavourDisinfectionParams = {3, 50, 50, 0xE8, 0x03, 30};
    /** Timers: day mask (bit 0 Sunday) and four on/off pairs in quarter hours, bit 7 of "on" = enabled, 0x7F = empty. */
    public final int[] timer1 = {0x3E, 0x80 | 28, 36, 0x80 | 68, 88, 0x7F, 0x7F, 0x7F, 0x7F};
    public final int[] timer2 = {0x41, 0x80 | 32, 48, 0x7F, 0x7F, 0x7F, 0x7F, 0x7F, 0x7F};
    /** Sterilization day mask and time in quarter hours. */
    public int sterilizationDays = 0x08, sterilizationTime = 8;

    // Consumables: ids of ConsumableTable.json, remaining percent, days left (negative = overdue).
    public int filterId = 1, filterPercent = 76, filterDays = 120, disinfectionDays = 45;
    public int co2Id = 7, co2Percent = 64, flavourId = 9, flavourPercent = 80;

    /** How long a reply takes over BLE (the radio's round trip), in ms; 0 answers within the write. */
    public long replyMs;
    /** Water-system clock minus the phone's, in ms. */
    public long clockOffset;
    /** Pairing: 1 waiting for the knob, 2 normal; knobPressed once the user pressed it while waiting. */
    public int pairingMode = 2;
    public boolean knobPressed;
    public boolean oemCodeOk = true;

    // Firmware. The water system runs its bootloader from the flash command (38 0C) until the restart (0x09).
    public String wsVersion = "2403151", wsHardware = "H020", hubVersion = "2402011", hubHardware = "H010";
    public boolean bootloader;
    /** The part (1 water system, 2 hub) whose update the hub took on last (04 FE SET); 0 for none. */
    public int updating;
    final byte[] flash = new byte[0x10000];

    // Hub.
    public boolean hubLinked = true, provisioned, provisioningMode = true, wifiOpen;
    public String hubMac = "24:0A:C4:5B:10:0B", hubToken = "HUBTOKEN0001", hubSerial = "HUB0001";
    public String ssid = "", password = "", baseUrl = "", mqttUrl = "", provisioningError = "";
    /** Uptime when the hub took the Wi-Fi credentials; 0 when not provisioning. */
    public long provisioningSince;
    public final byte[] hubIp = {(byte) 192, (byte) 168, 1, 23};
    /** The last ESP image a type-40 board took over its hotspot (WifiLink). */
    public byte[] hubImage = new byte[0];

    private final Deque<int[]> messages = new ArrayDeque<>();
    private long warmedAt = SystemClock.uptimeMillis();

    public WaterSystem() {
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Queues a push message for the DIR poll (01 80): a code of DirPushNotificationTable.json and data 0..99. */
    public synchronized void queueMessage(int code, int data) {
        Calendar c = clock();
        messages.add(new int[]{code, data, c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)});
    }

    /** The user presses the knob; it pairs only while the water system waits for it. */
    public synchronized void pressKnob() {
        knobPressed = pairingMode == 1;
    }

    /** A board with the Wi-Fi part built in (name version 40): it answers hub frames itself and encrypts its JSON. */
    public boolean wifiBoard() {
        return name.endsWith("40");
    }

    /**
     * Answers one whole frame that came over the water system's own link (overHub false) or
     * through the hub (also the cloud's way in); null when nothing on that side answers it, as for
     * the hood and cooker, which do not exist. The bootloader takes only its own frames (0x55) and
     * answers any other with the single byte 0x55.
     */
    public synchronized byte[] answer(byte[] f, boolean overHub) {
        warmUp();
        boolean wsReachable = !overHub || hubLinked;
        if (f.length > 3 && (f[0] == 0x55 || f[0] == 0x66)) {
            return bootloader && wsReachable ? flash(f) : null;
        }
        if (!isFrame(f)) {
            return null;
        }
        int id = (f[3] & 0xFF) << 8 | f[4] & 0xFF;
        boolean get = f[5] == GET, hubPart = overHub || wifiBoard();
        byte[] p = Arrays.copyOfRange(f, 7, f.length - 2), out = null;
        int to = f[1] & 0xFF;
        if (to == HUB || to == CLOUD) {
            if (!hubPart) {
                return null;
            }
            out = hub(id, get, p);
        } else if (to != WS) {
            return null;
        }
        if (out == null) {
            if (!wsReachable) {
                return null;
            }
            if (bootloader) {
                return new byte[]{0x55};
            }
            out = waterSystem(id, get, p, f[2] & 0xFF);
        }
        byte[] r = new byte[9 + out.length];
        r[1] = f[2];
        r[2] = f[1];
        r[3] = f[3];
        r[4] = f[4];
        r[5] = f[5];
        r[6] = (byte) out.length;
        System.arraycopy(out, 0, r, 7, out.length);
        r[r.length - 2] = (byte) sum(r, r.length - 2);
        r[r.length - 1] = (byte) 0xFF;
        return r;
    }

    private byte[] hub(int id, boolean get, byte[] p) {
        int v = p.length > 0 ? p[0] & 0xFF : 0;
        switch (id) {
            case 0xA001: return bytes(v, hubLinked ? 0x88 : 0x08);
            case 0x02FE: return version(hubVersion, hubHardware);
            case 0x09FE: return hubLinked ? version(wsVersion, wsHardware) : unavailable();
            case 0x03FE: return hubStatus();
            case 0x04FE: return ota(get, v);
            case 0x08FE: return mac();
            case 0x0AFE: return provisioned ? hubIp.clone() : new byte[4];
            case 0x38FE:
                // openWifi [1, 9 open / 10 close, ip]; selectType and the ESP OTA steps only need the ACK
                if (p.length == 6) {
                    wifiOpen = p[1] == 9;
                }
                return ack(true);
            case 0x380C: return ack(true);
            default: return null;
        }
    }

    private byte[] waterSystem(int id, boolean get, byte[] p, int app) {
        int v = p.length > 0 ? p[0] & 0xFF : 0, w = p.length > 1 ? p[1] & 0xFF : 0;
        switch (id) {
            case 0xA001: return bytes(v, oemCodeOk ? 0x81 : 0x7F);
            case 0x330C: return get ? status() : ack(true);
            case 0x210C:
                if (get) return bytes(boilDesired, boilHysteresis, boilTemp);
                if (v < 60 || v > 102) return ack(false);
                boilDesired = v;
                boilHysteresis = w;
                return ack(true);
            case 0x220C:
                if (get) return bytes(chillDesired, chillHysteresis, chillTemp);
                if (v < chillMin || v > chillMax) return ack(false);
                chillDesired = v;
                chillHysteresis = w;
                return ack(true);
            case 0x230C:
                if (get) return bytes(v, sodaLevel);
                if (v != 2 && v != 4 && v != 6) return ack(false);
                sodaLevel = v;
                return ack(true);
            case 0x240C: return tank(get, p);
            case 0x270C:
                if (get) return bytes(v, childProtect);
                if (!onOff(v)) return ack(false);
                childProtect = v;
                return ack(true);
            case 0x2A0C: return get ? clockBytes() : setClock(p);
            case 0x2B0C: return timer(timer1, get, p);
            case 0x2C0C: return timer(timer2, get, p);
            case 0x2D0C: return params(sodaOut, get, p, true);
            case 0x2E0C: return params(waterIn, get, p, true);
            case 0x2F0C: return params(co2In, get, p, true);
            case 0x300C: return params(co2OnOff, get, p, true);
            case 0x320C: return params(flush, get, p, true);
            case 0x340C:
                if (get) return bytes(sterilizationDays, sterilizationTime);
                if (p.length != 2 || v == 0 || v > 0x7F || w > 95) return ack(false);
                sterilizationDays = v;
                sterilizationTime = w;
                return ack(true);
            case 0x350C:
                if (get) return bytes(v, uvLamp);
                if (!onOff(v)) return ack(false);
                uvLamp = v;
                return ack(true);
            case 0x370C:
                if (get) return bytes(v, autoFill);
                if (v < 1 || v > 120) return ack(false);
                autoFill = v;
                return ack(true);
            case 0x380C:
                // the flash command: the water system restarts into its bootloader
                bootloader = !get;
                return ack(bootloader);
            case 0x390C:
                if (get) return bytes(pairingMode, app, 0, 0, 0, 0, knobPressed ? 1 : 0);
                if (!onOff(v)) return ack(false);
                pairingMode = v;
                knobPressed = knobPressed && v == 2;
                return ack(true);
            case 0x3A0C:
                if (get) return bytes(filterId, filterPercent, filterDays, filterDays >> 8, disinfectionDays, disinfectionDays >> 8,
                        co2Id, co2Percent, flavourId, flavourPercent);
                if (p.length != 5 || !replace(w, v)) return ack(false);
                if (w == 1) filterDays = (p[3] & 0xFF) | (p[4] & 0xFF) << 8;
                return ack(true);
            case 0x3E0C:
                if (get) return bytes(v, pullOutSensor);
                if (!onOff(v)) return ack(false);
                pullOutSensor = v;
                return ack(true);
            case 0x400C:
                if (get) return bytes(v, flavourType);
                if (v < 1 || v > 3) return ack(false);
                flavourType = v;
                return ack(true);
            case 0x410C: return params(flavourParams, get, p, v <= 60 && w <= 60 && p.length > 2 && (p[2] & 0xFF) <= 60);
            case 0x420C: return params(flavourCleaning, get, p, true);
            case 0x430C: {
                int threshold = p.length == 6 ? (p[3] & 0xFF) | (p[4] & 0xFF) << 8 : 0;
                return params(flavourDisinfectionParams, get, p, threshold >= 100 && threshold <= 3000 && (p[5] & 0xFF) >= 1 && (p[5] & 0xFF) <= 180);
            }
            case 0x450C:
                if (get) return bytes(v, autoSodaRefill);
                if (!onOff(v)) return ack(false);
                autoSodaRefill = v;
                return ack(true);
            case 0x460C:
                if (get) return bytes(singleClickStatus, singleClickTime);
                if (!onOff(v) || w < 1 || w > 120) return ack(false);
                singleClickStatus = v;
                singleClickTime = w;
                return ack(true);
            case 0x470C:
                if (get) return bytes(v, leakageSensor);
                if (!onOff(v)) return ack(false);
                leakageSensor = v;
                return ack(true);
            case 0x0101: return bytes(boilTemp, boilDesired, chillTemp, chillDesired, sodaLevel, sodaTank, co2Percent, filterPercent,
                    flavourPercent, leakDetected ? 1 : 0, pullOutSensor, leakageSensor, uvLamp, childProtect);
            case 0x0180: return nextMessage();
            case 0x02FE:
            case 0x09FE: return version(wsVersion, wsHardware);
            case 0x04FE: return ota(get, v);
            default: return ack(false);
        }
    }

    /** 33 0C: boiling and chilled °C, soda tank %, alerts (1 filter, 2 CO2, 4 flavour low, 8 leak), flavour type, CO2 %,
     *  flavour supported, flavour disinfection bits (4 due, 2 overdue), running (1 heating, 2 cooling, 4 timer on,
     *  8 child lock), parts (as units), flavour pouch %. */
    private byte[] status() {
        int running = (boilTemp < boilDesired - boilHysteresis ? 1 : 0) | (chillTemp > chillDesired + chillHysteresis ? 2 : 0)
                | (timerOn(timer1) || timerOn(timer2) ? 4 : 0) | (childProtect == 2 ? 8 : 0);
        int alerts = (filterPercent <= 10 ? 1 : 0) | (co2Percent <= 20 ? 2 : 0) | (flavourPercent <= 20 ? 4 : 0) | (leakDetected ? 8 : 0);
        return bytes(boilTemp, chillTemp, sodaTank, alerts, flavourType, co2Percent, (units & 8) != 0 ? 1 : 0,
                flavourDisinfection == 1 ? 4 : flavourDisinfection == 2 ? 2 : 0, running, units, flavourPercent);
    }

    /** 24 0C: the CO2 tank (one byte) and the older consumable frame [type, value]. */
    private byte[] tank(boolean get, byte[] p) {
        if (get) {
            return p.length < 2 ? bytes(co2Percent) : bytes(0x80 | filterPercent, 0x80 | co2Percent);
        }
        if (p.length == 1) {
            co2Percent = 100;
            return ack(true);
        }
        return ack(replace(p[0] & 0xFF, p[0] == 1 ? filterId : p[0] == 2 ? co2Id : flavourId));
    }

    /** A new consumable of kind 1 filter, 2 CO2, 3 flavour pouch. */
    private boolean replace(int kind, int id) {
        if (kind == 1) {
            filterId = id;
            filterPercent = 100;
        } else if (kind == 2) {
            co2Id = id;
            co2Percent = 100;
        } else if (kind == 3) {
            flavourId = id;
            flavourPercent = 100;
        } else {
            return false;
        }
        return true;
    }

    private byte[] timer(int[] t, boolean get, byte[] p) {
        if (get) {
            byte[] out = Arrays.copyOf(bytes(t), 10);
            out[9] = (byte) (timerOn(t) ? 1 : 0);
            return out;
        }
        boolean valid = p.length == 9 && (p[0] & 0x80) == 0;
        for (int i = 1; valid && i < 9; i += 2) {
            int on = p[i] & 0x7F, off = p[i + 1] & 0xFF;
            valid = on == 0x7F && off == 0x7F || on <= 96 && off <= 96;
        }
        return params(t, false, p, valid);
    }

    /** Whether the timer is on now, by the water system's clock. */
    private boolean timerOn(int[] t) {
        Calendar c = clock();
        int quarter = c.get(Calendar.HOUR_OF_DAY) * 4 + c.get(Calendar.MINUTE) / 15;
        if ((t[0] >> (c.get(Calendar.DAY_OF_WEEK) - 1) & 1) == 0) {
            return false;
        }
        for (int i = 1; i < 9; i += 2) {
            if ((t[i] & 0x80) != 0 && (t[i] & 0x7F) <= quarter && quarter < t[i + 1] && t[i + 1] <= 96) {
                return true;
            }
        }
        return false;
    }

    private byte[] params(int[] values, boolean get, byte[] p, boolean valid) {
        if (get) {
            return bytes(values);
        }
        if (p.length != values.length || !valid) {
            return ack(false);
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = p[i] & 0xFF;
        }
        return ack(true);
    }

    private Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now() + clockOffset);
        return c;
    }

    /** 2A 0C: year, month, date, day of week (1 Sunday), hour, minute, second, each BCD. */
    private byte[] clockBytes() {
        Calendar c = clock();
        return bytes(bcd(c.get(Calendar.YEAR) % 100), bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.DATE)),
                bcd(c.get(Calendar.DAY_OF_WEEK)), bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.MINUTE)), bcd(c.get(Calendar.SECOND)));
    }

    private byte[] setClock(byte[] p) {
        int[] v = new int[7];
        for (int i = 0; i < v.length && p.length == 7; i++) {
            v[i] = (p[i] >> 4 & 0x0F) > 9 || (p[i] & 0x0F) > 9 ? -1 : (p[i] >> 4 & 0x0F) * 10 + (p[i] & 0x0F);
        }
        if (p.length != 7 || v[0] < 0 || v[1] < 1 || v[1] > 12 || v[2] < 1 || v[2] > 31 || v[3] < 1 || v[3] > 7
                || v[4] < 0 || v[4] > 23 || v[5] < 0 || v[5] > 59 || v[6] < 0 || v[6] > 59) {
            return ack(false);
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + v[0], v[1] - 1, v[2], v[4], v[5], v[6]);
        clockOffset = c.getTimeInMillis() - now();
        return ack(true);
    }

    /** 01 80: code low, code high, data, -, day, month, hour, minute (BCD), 1 when it was the last one; code 00FE when none. */
    private byte[] nextMessage() {
        int[] m = messages.poll();
        if (m == null) {
            return bytes(0xFE, 0, 0, 0, 0, 0, 0, 0, 1);
        }
        return bytes(m[0], m[0] >> 8, bcd(m[1]), 0, bcd(m[2]), bcd(m[3]), bcd(m[4]), bcd(m[5]), messages.isEmpty() ? 1 : 0);
    }

    /** 04 FE [1 water system / 2 hub]: GET gives 254 when the update can start, 1 when the water system is busy. */
    private byte[] ota(boolean get, int target) {
        if (target != 1 && target != 2) {
            return get ? bytes(0) : ack(false);
        }
        if (!get && !bootloader) {
            updating = target;
        }
        return get ? bytes(bootloader ? 1 : 254) : ack(!bootloader);
    }

    /** 03 FE: two bits per link (0 not connected, 1 trying, 2 does not exist, 3 connected), as ApsHubStatusService reads them. */
    private byte[] hubStatus() {
        provisioningStep();
        int ws = hubLinked ? 3 : 0, wifi = provisioned ? 3 : provisioningSince > 0 ? 1 : 0, cloud = provisioned ? 3 : 0;
        return bytes(ws << 5 | 2 << 3 | 2 << 1, 3 << 3 | wifi << 1, cloud << 5 | cloud << 3, wifi << 1);
    }

    private byte[] mac() {
        String[] parts = hubMac.split(":");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** The hub's JSON command on service ffe1: {"C":"Ok"} when it takes the Wi-Fi credentials, else the reason. */
    public synchronized String hubCommand(String text) {
        String c;
        try {
            JSONObject o = new JSONObject(text);
            if (!"ProvData".equals(o.optString("Action"))) {
                c = "UnknownAction";
            } else if (!provisioningMode) {
                c = "NotInProvisioningMode";
            } else {
                ssid = o.optString("WifiSsid");
                password = o.optString("WifiPassword");
                baseUrl = o.optString("BaseUrl");
                mqttUrl = o.optString("MqttBaseUrl");
                provisioningSince = SystemClock.uptimeMillis();
                c = "Ok";
            }
        } catch (JSONException e) {
            c = "InvalidCommand";
        }
        return "{\"C\":\"" + c + "\"}";
    }

    /** The provisioning state the hub reports on a read of service ffe1. */
    public synchronized String provisioningStatus() {
        provisioningStep();
        long left = provisioningSince == 0 ? 0 : (PROVISIONING_MS - (SystemClock.uptimeMillis() - provisioningSince) + 999) / 1000;
        try {
            return new JSONObject()
                    .put("ProvisioningEndingReason", provisioned ? "Connected" : left > 0 ? "InProgress" : "Failed")
                    .put("TimeRemainingToProvisioningSec", left)
                    .put("ErrorCode", provisioned || left > 0 ? "" : provisioningError)
                    .put("HubProvError", provisioned || left > 0 ? "" : "The hub is not provisioned (network \"" + ssid + "\").")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hub's identity on characteristic 2a3d. */
    public synchronized String identity() {
        try {
            return new JSONObject().put("MAC", hubMac).put("HubToken", hubToken).put("HubSn", hubSerial).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the hub's provisioning once its time is up: it joins a network with a WPA2 password. */
    private void provisioningStep() {
        if (provisioningSince == 0 || SystemClock.uptimeMillis() - provisioningSince < PROVISIONING_MS) {
            return;
        }
        provisioningSince = 0;
        provisioned = !ssid.isEmpty() && password.length() >= 8;
        provisioningMode = !provisioned;
        provisioningError = provisioned ? "" : "HUB00100";
    }

    /** The bootloader's frames: 0x55, command, size (2 bytes LE), 2 bytes, address (2 bytes LE), 2 bytes[, data]. */
    private byte[] flash(byte[] f) {
        int cmd = f[1] & 0xFF, size = f.length < 10 ? 0 : (f[2] & 0xFF) | (f[3] & 0xFF) << 8, at = f.length < 10 ? 0 : (f[6] & 0xFF) | (f[7] & 0xFF) << 8;
        byte[] out = Arrays.copyOf(f, 11);
        out[4] = 0;
        out[5] = 0;
        boolean ok = f.length >= 10;
        if (cmd == 0x02 || cmd == 0x66) {
            ok = ok && f.length == 10 + size && at + size <= flash.length;
            if (ok) System.arraycopy(f, 10, flash, at, size);
        } else if (cmd == 0x03) {
            ok = ok && at + size * 32 <= flash.length;
            if (ok) Arrays.fill(flash, at, at + size * 32, (byte) 0xFF);
        } else if (cmd == 0x08) {
            int sum = 0;
            for (int i = at; i + 1 < Math.min(at + size, flash.length); i += 2) {
                sum += (flash[i] & 0xFF) | (flash[i + 1] & 0xFF) << 8;
            }
            out = Arrays.copyOf(out, 12);
            out[10] = (byte) sum;
            out[11] = (byte) (sum >> 8);
            return out;
        } else if (cmd == 0x09) {
            String image = new String(flash, IMAGE_START, 11, StandardCharsets.US_ASCII);
            if (image.substring(0, 7).chars().allMatch(Character::isDigit)) {
                wsVersion = image.substring(0, 7);
                wsHardware = image.substring(7);
            }
            bootloader = false;
        } else {
            ok = false;
        }
        out[10] = (byte) (ok ? 1 : 0);
        return out;
    }

    private void warmUp() {
        long steps = (SystemClock.uptimeMillis() - warmedAt) / 10_000;
        if (steps > 0) {
            boilTemp += (int) Math.max(-steps, Math.min(steps, boilDesired - boilTemp));
            chillTemp += (int) Math.max(-steps, Math.min(steps, chillDesired - chillTemp));
            warmedAt += steps * 10_000;
        }
    }

    byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    /** null when the bytes are not AES with the shared key. */
    byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isFrame(byte[] f) {
        return f.length >= 9 && f[0] == 0 && f[f.length - 1] == (byte) 0xFF && (f[6] & 0xFF) == f.length - 9
                && (byte) sum(f, f.length - 2) == f[f.length - 2];
    }

    private static int sum(byte[] f, int end) {
        int s = 0;
        for (int i = 0; i < end; i++) {
            s += f[i] & 0xFF;
        }
        return s;
    }

    private static byte[] version(String fw, String hw) {
        return (fw + hw).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] unavailable() {
        byte[] out = new byte[11];
        Arrays.fill(out, (byte) 0x55);
        return out;
    }

    private static boolean onOff(int v) {
        return v == 1 || v == 2;
    }

    private static int bcd(int v) {
        return v / 10 << 4 | v % 10;
    }

    private static byte[] ack(boolean ok) {
        return new byte[]{ok ? ACK : NACK};
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** The wall clock, the phone's (the water-system clock adds clockOffset). */
    private static long now() {
        return System.currentTimeMillis();
    }
}
