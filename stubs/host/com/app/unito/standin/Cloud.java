// Stand-in for the cloud: its REST API and the firmware files it serves (its MQTT broker and Socket.IO server are in CloudLinks), used by the tests and the start command.
package com.app.unito.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * The cloud in front of one hub, the {@link WaterSystem} given to {@link #start}: it knows that
 * hub by its token and serial, registers homes for it, verifies the phones of a home and hands
 * them their WebSocketToken (also their MQTT login, split in half) and MQTT topics, keeps their
 * push status and Alexa accounts, takes service calls, and serves firmware metadata computed
 * from the files it holds. Frames the apps send through the cloud reach the hub while it is
 * provisioned (online) and are answered by {@link WaterSystem#answer}. The app reaches it under
 * its own host names: the hosts file cloud.hosts (src/test/resources) points them here and
 * cloud.p12 holds the certificate the JVM trusts, both set in the pom's argLine. The public fields
 * are the state; tests read and preset them.
 */
public final class Cloud {

    static final String BASE_URL = "https://api-web.service.example", TEST_HOST = "test.service.example", MQTT_HOST = "mqtt.service.example";
    /** Service-call keys (Authorization) of the regular and the test service. */
    static final String SERVICE_KEY = "REGULAR-SERVICE-KEY", TEST_SERVICE_KEY = "TEST-SERVICE-KEY";
    /** The firmware the cloud holds: water system version and hardware, hub version. */
    public static final String WS_FIRMWARE = "2405011", WS_HARDWARE = "H020", HUB_FIRMWARE = "2405012";
    static final String FILES = "/unito/ota/files/", WS_FILE = "unito_ws_" + WS_FIRMWARE + ".txt", HUB_FILE = "unito_hub_" + HUB_FIRMWARE + ".bin";
    /** The hub image: an ESP32 application image (not a whole number of the app's 1024-byte chunks), its version text at this offset (esp_app_desc_t). */
    static final int HUB_IMAGE_SIZE = 4000, HUB_VERSION_AT = 0x30, WS_IMAGE_SIZE = 1024;
    static final String HUB_UNKNOWN = "The cloud could not find this hub.", NOT_REGISTERED = "This phone is not registered with the hub.";

    /** Homes by hub token. */
    public static final Map<String, Home> homes = new HashMap<>();
    /** The last verification code mailed to each address. */
    public static final Map<String, String> mails = new HashMap<>();
    /** Alexa accounts: password and hub token by address. */
    public static final Map<String, String> passwords = new HashMap<>(), alexaHubs = new HashMap<>();
    /** Service calls taken, as sent, with the ServiceCallId given. */
    public static final List<JsonObject> serviceCalls = new ArrayList<>();

    /** Users by WebSocketToken; read by the broker's and Socket.IO's login. */
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** Codes asked for and not yet used: address, then code, password, hub token. */
    private static final Map<String, String[]> pending = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile WaterSystem ws;
    private static File files;

    /** A hub registered by its token, with the phones that use it. */
    public static final class Home {
        public final String hubToken, hubId, owner;
        public String mac;
        public int autoUpdate;
        public final Map<String, User> users = new HashMap<>();

        Home(String hubToken, String hubId, String owner) {
            this.hubToken = hubToken;
            this.hubId = hubId;
            this.owner = owner;
        }
    }

    /** A phone of a home, by its device id; its token opens MQTT and Socket.IO. */
    public static final class User {
        public final String uuid, id, token;
        public String pushToken = "", language = "";
        public boolean push;

        User(String uuid) {
            this.uuid = uuid;
            id = "u" + hex(6);
            token = hex(16);
        }
    }

    private Cloud() {
    }

    /**
     * Puts the cloud in front of ws with no homes, accounts or calls, starting its listeners on
     * the first call (later calls only reset it); returns ws.
     */
    public static synchronized WaterSystem start(WaterSystem ws) {
        Cloud.ws = ws;
        homes.clear();
        tokens.clear();
        mails.clear();
        passwords.clear();
        alexaHubs.clear();
        pending.clear();
        serviceCalls.clear();
        try {
            files = images();
            Class<?> links = ClassLoader.getSystemClassLoader().loadClass(Cloud.class.getPackage().getName() + ".CloudLinks");
            links.getMethod("start", HttpHandler.class, BiPredicate.class, Function.class, String.class, String.class)
                    .invoke(null, (HttpHandler) Cloud::handle, (BiPredicate<String, String>) Cloud::login,
                            (Function<byte[], byte[]>) Cloud::hubAnswer, ws.hubSerial, ws.hubToken);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ws;
    }

    /** The hub's login, or a phone's token split in half. */
    private static boolean login(String user, String password) {
        WaterSystem hub = ws;
        return hub.hubSerial.equals(user) && hub.hubToken.equals(password) || tokens.containsKey(user + password);
    }

    /** What the hub sends back for a frame from the cloud: nothing while it is not on the network. */
    private static byte[] hubAnswer(byte[] frame) {
        WaterSystem hub = ws;
        return hub.provisioned ? hub.answer(frame, true) : null;
    }

    /** The water system's image as the cloud serves it. */
    public static File wsImage() {
        return new File(files, WS_FILE);
    }

    /** A firmware file, or a JSON request routed by path; 404 for any other, 400 for a body that is not JSON. */
    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath(), name = path.startsWith(FILES) ? path.substring(FILES.length()) : "";
            if ("GET".equals(x.getRequestMethod()) && name.matches("\\w[\\w.]*") && new File(files, name).isFile()) {
                File file = new File(files, name);
                respond(x, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
            if (!"POST".equals(x.getRequestMethod())) {
                respond(x, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject reply;
            try {
                String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                JsonObject in = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                reply = route(path, host, String.valueOf(x.getRequestHeaders().getFirst("Authorization")), in);
            } catch (RuntimeException e) {
                respond(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            respond(x, reply == null ? 404 : 200, "application/json; charset=utf-8",
                    reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    private static synchronized JsonObject route(String path, String host, String auth, JsonObject in) throws IOException {
        switch (path) {
            case "/app/baseUrl/getBaseUrl":
            case "/api/baseUrl/getBaseUrl":
            case "/unito/baseUrl/getBaseUrl": return baseUrl(in);
            case "/unito/app/homeRegister": return homeRegister(in);
            case "/unito/app/registerVerification": return verification(in, host);
            case "/unito/app/updateAppPushStatus": return pushStatus(in);
            case "/Unito/Manage1.asmx/Provisioning": return provisioning(in);
            case "/unito/ota/getFirmware": return firmware(host);
            case "/unito/email/getAlexaUserName": return alexaUserName(in);
            case "/unito/email/getVerificationCode": return alexaCode(in);
            case "/unito/email/register": return alexaRegister(in);
            case "/Unito/Service.asmx/ServiceCall": return serviceCall(in, host, auth);
            default: return null;
        }
    }

    /** The REST base (the test server's when TestServer is "1") and the MQTT broker. */
    private static JsonObject baseUrl(JsonObject in) {
        if (!"getBaseUrl".equals(text(in, "Action"))) {
            return reply(400, "Unknown action.", null);
        }
        JsonObject d = new JsonObject();
        d.addProperty("linuxBaseUrl", "1".equals(text(in, "TestServer")) ? "https://" + TEST_HOST : BASE_URL);
        d.addProperty("mqttBaseUrl", MQTT_HOST);
        d.addProperty("mqttPort", CloudLinks.MQTT_PORT);
        return reply(200, "OK", d);
    }

    /** A phone joins the home of a hub the cloud knows; the first one owns it. */
    private static JsonObject homeRegister(JsonObject in) {
        String hubToken = text(in, "HubToken"), uuid = text(in, "UserAppDeviceUUID");
        if (!hubToken.equals(ws.hubToken)) {
            return reply(500, HUB_UNKNOWN, null);
        }
        Home home = homes.computeIfAbsent(hubToken, t -> new Home(t, ws.hubSerial, uuid));
        home.mac = text(in, "HubNetworkMacAddress");
        setAutoUpdate(home, in);
        User user = home.users.computeIfAbsent(uuid, User::new);
        tokens.put(user.token, user);
        user.pushToken = text(in, "UserPushNotificationToken");
        user.push = !user.pushToken.isEmpty();
        JsonObject d = new JsonObject();
        d.addProperty("HubToken", hubToken);
        d.addProperty("UserId", user.id);
        d.addProperty("WebSocketToken", user.token);
        return reply(200, "OK", d);
    }

    /** A registered phone gets its token, its topics and what the hub reports. */
    private static JsonObject verification(JsonObject in, String host) {
        Home home = homes.get(text(in, "HubToken"));
        if (home == null) {
            return reply(500, HUB_UNKNOWN, null);
        }
        String uuid = text(in, "UserAppDeviceUUID");
        User user = home.users.get(uuid);
        if (user == null) {
            return reply(500, NOT_REGISTERED, null);
        }
        setAutoUpdate(home, in);
        if (!text(in, "UserPushNotificationToken").isEmpty()) {
            user.pushToken = text(in, "UserPushNotificationToken");
        }
        boolean test = TEST_HOST.equals(host);
        JsonObject topics = new JsonObject();
        topics.add("prefix", array(CloudLinks.TO_HUB, CloudLinks.TO_APP));
        topics.add("hubId", array(home.hubId));
        topics.add("userId", array(user.id));
        JsonArray names = new JsonArray();
        names.add(topics);
        JsonObject d = flags(home, uuid);
        d.addProperty("HubProductName", ws.hubName != null ? ws.hubName : ws.name);
        d.addProperty("WsProductName", ws.name);
        d.addProperty("WsFwVer", ws.wsVersion);
        d.addProperty("HubFwVer", ws.hubVersion);
        d.addProperty("UnixUtcTimeStamp", System.currentTimeMillis() / 1000);
        d.addProperty("WebSocketToken", user.token);
        d.add("MqttTopicNames", names);
        d.addProperty("AllowAutomaticWaterSystemVersionsUpdate", home.autoUpdate);
        d.addProperty("UnderTest", test ? 1 : 0);
        d.addProperty("TestMode", test);
        return reply(200, "OK", d);
    }

    /** Status 0 turns a phone's push messages on, 1 off. */
    private static JsonObject pushStatus(JsonObject in) {
        Home home = homes.get(text(in, "HubToken"));
        User user = home == null ? null : home.users.get(text(in, "UserAppDeviceUUID"));
        int status = number(in, "Status");
        if (user == null) {
            return reply(500, home == null ? HUB_UNKNOWN : NOT_REGISTERED, null);
        } else if (status != 0 && status != 1) {
            return reply(400, "Unknown status.", null);
        }
        user.push = status == 0;
        if (!text(in, "AppPushToken").isEmpty()) {
            user.pushToken = text(in, "AppPushToken");
        }
        user.language = text(in, "Language");
        return reply(200, "OK", null);
    }

    /** The older API: Set_ResetPushNotifcation sets the push token of the user named by UserToken (else the owner); empty turns push off. */
    private static JsonObject provisioning(JsonObject in) {
        if (!"Set_ResetPushNotifcation".equals(text(in, "Action"))) {
            return rows(error("CLD00120", "Unknown action."));
        }
        Home home = homes.get(text(in, "HubToken"));
        if (home == null) {
            return rows(error("CLD00100", HUB_UNKNOWN));
        }
        User user = home.users.get(home.owner);
        for (User u : home.users.values()) {
            if (u.id.equals(text(in, "UserToken"))) {
                user = u;
            }
        }
        String token = text(in, "UserPushNotificationToken");
        user.push = !token.isEmpty();
        if (user.push) {
            user.pushToken = token;
        }
        JsonObject row = flags(home, user.uuid);
        row.addProperty("Result", "Ok");
        return rows(row);
    }

    /** Metadata of both images, computed from the files. */
    private static JsonObject firmware(String host) throws IOException {
        JsonObject d = new JsonObject();
        describe(d, "hub", HUB_FILE, host);
        describe(d, "ws", WS_FILE, host);
        return reply(200, "OK", d);
    }

    /** The address of the Alexa account of the caller's home; "" when it has none. */
    private static JsonObject alexaUserName(JsonObject in) {
        String hubToken = text(in, "HubToken");
        if (!homes.containsKey(hubToken)) {
            return reply(500, HUB_UNKNOWN, null);
        }
        String name = "";
        for (Map.Entry<String, String> account : alexaHubs.entrySet()) {
            if (account.getValue().equals(hubToken)) {
                name = account.getKey();
            }
        }
        return reply(200, "OK", new JsonPrimitive(name));
    }

    /** Mails a new six-digit code to the address, for the password given with it. */
    private static JsonObject alexaCode(JsonObject in) {
        String address = text(in, "UserName"), password = text(in, "UserPassword"), hubToken = text(in, "HubToken");
        if (!homes.containsKey(hubToken)) {
            return reply(500, HUB_UNKNOWN, null);
        } else if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
            return reply(400, "The user name or password is not valid.", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        pending.put(address, new String[]{code, password, hubToken});
        mails.put(address, code);
        return reply(200, "A verification code was sent to " + address + ".", new JsonPrimitive(""));
    }

    /** Sets the password once the code mailed for that address and password comes back. */
    private static JsonObject alexaRegister(JsonObject in) {
        String address = text(in, "UserName");
        String[] asked = pending.get(address);
        if (asked == null || !asked[0].equals(text(in, "UserPasswordCode")) || !asked[1].equals(text(in, "UserPassword"))
                || !asked[2].equals(text(in, "HubToken"))) {
            return reply(400, "The verification code is not valid.", null);
        }
        pending.remove(address);
        passwords.put(address, asked[1]);
        alexaHubs.put(address, asked[2]);
        return reply(200, "OK", new JsonPrimitive(address));
    }

    /** A service call with the key of the service it was sent to and every contact field. */
    private static JsonObject serviceCall(JsonObject in, String host, String auth) {
        if (!auth.equals(TEST_HOST.equals(host) ? TEST_SERVICE_KEY : SERVICE_KEY)) {
            return rows(error("CLD00110", "The service key is not valid."));
        }
        for (String field : new String[]{"firstName", "lastName", "mobile", "email"}) {
            if (text(in, field).isEmpty() || "email".equals(field) && !text(in, field).contains("@")) {
                return rows(error("CLD00120", "The field " + field + " is missing or not valid."));
            }
        }
        JsonObject call = in.deepCopy();
        call.addProperty("ServiceCallId", String.format("SC%06d", serviceCalls.size() + 1));
        serviceCalls.add(call);
        JsonObject row = new JsonObject();
        row.addProperty("Result", "Ok");
        row.add("ServiceCallId", call.get("ServiceCallId"));
        return rows(row);
    }

    /** AllowAutomaticWaterSystemVersionsUpdate 0 or 1 sets the home's choice; -1 only asks. */
    private static void setAutoUpdate(Home home, JsonObject in) {
        int auto = number(in, "AllowAutomaticWaterSystemVersionsUpdate");
        if (auto == 0 || auto == 1) {
            home.autoUpdate = auto;
        }
    }

    /** The update buttons are on while the cloud holds newer firmware than the hub reports. */
    private static JsonObject flags(Home home, String uuid) {
        JsonObject d = new JsonObject();
        try {
            d.addProperty("HubOtaUpdateButtonEnable", version(HUB_FILE) > Integer.parseInt(ws.hubVersion) ? "1" : "0");
            d.addProperty("WsOtaUpdateButtonEnable", version(WS_FILE) > Integer.parseInt(ws.wsVersion) ? "1" : "0");
        } catch (IOException | NumberFormatException e) {
            d.addProperty("HubOtaUpdateButtonEnable", "0");
            d.addProperty("WsOtaUpdateButtonEnable", "0");
        }
        d.addProperty("LastConnectedToMyProvisionedSystem", uuid.equals(home.owner) ? "1" : "0");
        return d;
    }

    private static void describe(JsonObject d, String prefix, String name, String host) throws IOException {
        byte[] file = Files.readAllBytes(new File(files, name).toPath());
        d.addProperty(prefix + "FwUrl", "https://" + host + FILES + name);
        // in the form the app reads from the devices: "20" and the image's YYMMDDR
        d.addProperty(prefix + "FwVersion", Integer.parseInt("20" + version(name)));
        d.addProperty(prefix + "FwSize", file.length);
        d.addProperty(prefix + "FwHash", md5(file));
    }

    /** The version inside an image: the hub's application descriptor, or the first bytes the water system's file writes. */
    private static int version(String name) throws IOException {
        byte[] file = Files.readAllBytes(new File(files, name).toPath());
        if (name.endsWith(".bin")) {
            int end = HUB_VERSION_AT;
            while (file[end] != 0) {
                end++;
            }
            return Integer.parseInt(new String(file, HUB_VERSION_AT, end - HUB_VERSION_AT, StandardCharsets.US_ASCII));
        }
        for (String line : new String(file, StandardCharsets.US_ASCII).split("\n")) {
            byte[] b = HexFormat.of().parseHex(line);
            if (b[1] == 0x02 && ((b[6] & 0xFF) | (b[7] & 0xFF) << 8) == WaterSystem.IMAGE_START) {
                return Integer.parseInt(new String(b, 10, 7, StandardCharsets.US_ASCII));
            }
        }
        throw new IOException("no version in " + name);
    }

    /**
     * Writes the images into a new folder. The water system's is a text file of bootloader
     * commands, one per line in hex with a byte-sum checksum: the checksum of what it holds from
     * IMAGE_START to the end of flash, the erase of that range (in 32-byte pages), the image in
     * 64-byte writes (it starts with the version and hardware text), the checksum again, the
     * restart.
     */
    private static File images() throws IOException {
        File dir = Files.createTempDirectory("unito-cloud").toFile();
        dir.deleteOnExit();
        byte[] image = new byte[WS_IMAGE_SIZE];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + 7);
        }
        byte[] id = (WS_FIRMWARE + WS_HARDWARE).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, image, 0, id.length);
        int start = WaterSystem.IMAGE_START, size = 0x10000 - start;
        StringBuilder txt = new StringBuilder();
        command(txt, 0x08, size, false, start, new byte[0]);
        command(txt, 0x03, size / 32, true, start, new byte[0]);
        for (int at = 0; at < image.length; at += 64) {
            command(txt, 0x02, 64, true, start + at, Arrays.copyOfRange(image, at, at + 64));
        }
        command(txt, 0x08, size, false, start, new byte[0]);
        command(txt, 0x09, 0, false, 0, new byte[0]);
        write(new File(dir, WS_FILE), txt.toString().getBytes(StandardCharsets.US_ASCII));

        byte[] bin = new byte[HUB_IMAGE_SIZE];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = (byte) (i * 13 + 5);
        }
        bin[0] = (byte) 0xE9;
        System.arraycopy(new byte[]{0x32, 0x54, (byte) 0xCD, (byte) 0xAB}, 0, bin, 0x20, 4);
        Arrays.fill(bin, HUB_VERSION_AT, HUB_VERSION_AT + 64, (byte) 0);
        System.arraycopy(HUB_FIRMWARE.getBytes(StandardCharsets.US_ASCII), 0, bin, HUB_VERSION_AT, HUB_FIRMWARE.length());
        System.arraycopy("unito_hub".getBytes(StandardCharsets.US_ASCII), 0, bin, HUB_VERSION_AT + 32, 9);
        write(new File(dir, HUB_FILE), bin);
        return dir;
    }

    /** 0x55, command, size (LE), 55 AA or 00 00, address (LE), 00 00, data, then the line's byte sum. */
    private static void command(StringBuilder out, int command, int size, boolean marked, int address, byte[] data) {
        byte[] b = new byte[11 + data.length];
        b[0] = 0x55;
        b[1] = (byte) command;
        b[2] = (byte) size;
        b[3] = (byte) (size >> 8);
        b[4] = (byte) (marked ? 0x55 : 0);
        b[5] = (byte) (marked ? 0xAA : 0);
        b[6] = (byte) address;
        b[7] = (byte) (address >> 8);
        System.arraycopy(data, 0, b, 10, data.length);
        int sum = 0;
        for (int i = 0; i < b.length - 1; i++) {
            sum += b[i] & 0xFF;
        }
        b[b.length - 1] = (byte) sum;
        out.append(HexFormat.of().withUpperCase().formatHex(b)).append('\n');
    }

    private static void write(File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
        file.deleteOnExit();
    }

    private static String md5(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    /** The older API's answer: {"d": "[row]"}, the row itself JSON text. */
    private static JsonObject rows(JsonObject row) {
        JsonArray a = new JsonArray();
        a.add(row);
        JsonObject o = new JsonObject();
        o.addProperty("d", a.toString());
        return o;
    }

    private static JsonObject error(String code, String msg) {
        JsonObject row = new JsonObject();
        row.addProperty("Result", "Error");
        row.addProperty("ErrorCode", code);
        row.addProperty("ErrorMsg", msg);
        return row;
    }

    private static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static String text(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A number, or -1 when missing. */
    private static int number(JsonObject in, String key) {
        JsonElement e = in.get(key);
        try {
            return e == null || e.isJsonNull() ? -1 : e.getAsInt();
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
