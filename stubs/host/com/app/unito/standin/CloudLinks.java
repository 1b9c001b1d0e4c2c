// Stand-in for the cloud's listeners: its HTTPS port, the real Moquette MQTT broker and a real Socket.IO server, with the hub as their client, used by the tests and the start command.
package com.app.unito.standin;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.BrokerConstants;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The cloud's network side, one per JVM. {@link Cloud} loads this class through the system class
 * loader, so that it stays outside Robolectric's sandboxes (one set of ports however many
 * sandboxes a run makes, and the servers keep real time), and hands it only JDK types: the REST
 * handler, the login check and the hub's answer to a frame. All listen on one loopback address,
 * which the hosts file the JVM is given (jdk.net.hosts.file) names for the app's host names, with
 * the certificate of the trust store the JVM is given: HTTPS on 443, MQTT over TLS on 8883,
 * Socket.IO over TLS on 50000 and 50001.
 */
public final class CloudLinks {

    static final String TO_HUB = "app2hub", TO_APP = "hub2app";
    static final int MQTT_PORT = 8883;
    static final int[] SOCKET_PORTS = {50000, 50001};

    private static final String MQTT_URI = "ssl://mqtt.service.example:" + MQTT_PORT;

    private static HttpsServer https;
    private static Server broker;
    private static final List<SocketIOServer> sockets = new ArrayList<>();
    private static MqttAsyncClient hub;
    private static volatile HttpHandler rest;
    /** (user, password): an app's WebSocketToken halves or the hub's serial and token. */
    private static volatile BiPredicate<String, String> login;
    /** The hub's reply to a frame from the cloud, null when it gives none. */
    private static volatile Function<byte[], byte[]> answer;

    private CloudLinks() {
    }

    /**
     * Starts the listeners on the first call; every call installs the given logic, drops the
     * clients of earlier tests and connects the hub with its serial and token, subscribed to
     * what the apps publish for it.
     */
    public static synchronized void start(HttpHandler rest, BiPredicate<String, String> login, Function<byte[], byte[]> answer,
                                          String hubSerial, String hubToken) throws Exception {
        CloudLinks.rest = rest;
        CloudLinks.login = login;
        CloudLinks.answer = answer;
        if (https == null) {
            listen();
        }
        if (hub != null) {
            hub.disconnectForcibly(0, 1000);
            hub.close();
        }
        for (ClientDescriptor client : broker.listConnectedClients()) {
            broker.disconnectClient(client.getClientID());
        }
        for (SocketIOServer server : sockets) {
            server.getAllClients().forEach(SocketIOClient::disconnect);
        }
        hub = new MqttAsyncClient(MQTT_URI, "hub-" + hubSerial, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(hubSerial);
        options.setPassword(hubToken.toCharArray());
        hub.connect(options).waitForCompletion(10_000);
        MqttAsyncClient client = hub;
        hub.subscribe(TO_HUB + "/" + hubSerial + "/+", 1, (topic, message) -> {
            byte[] reply = CloudLinks.answer.apply(message.getPayload());
            if (reply != null) {
                client.publish(TO_APP + topic.substring(TO_HUB.length()), reply, 1, false);
            }
        }).waitForCompletion(10_000);
    }

    private static void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore"), password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        // the first loopback address whose port 443 is free (another test JVM may hold 127.0.0.1); the cloud's names in the hosts file then point there
        String host = null;
        for (int i = 1; https == null; i++) {
            host = "127.0.0." + i;
            try {
                https = HttpsServer.create(new InetSocketAddress(host, 443), 50);
            } catch (BindException e) {
                if (i == 254) {
                    throw e;
                }
            }
        }
        Path hosts = Path.of(System.getProperty("jdk.net.hosts.file"));
        Files.writeString(hosts, Files.readString(hosts).replaceAll("(?m)^[\\d.]+(?=\\s+(?!localhost)\\w)", host));
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> rest.handle(exchange));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-https");
            t.setDaemon(true);
            return t;
        }));
        https.start();

        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, host);
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.SSL_PORT_PROPERTY_NAME, String.valueOf(MQTT_PORT));
        p.setProperty(BrokerConstants.JKS_PATH_PROPERTY_NAME, store);
        p.setProperty(BrokerConstants.KEY_STORE_TYPE, "pkcs12");
        p.setProperty(BrokerConstants.KEY_STORE_PASSWORD_PROPERTY_NAME, password);
        p.setProperty(BrokerConstants.KEY_MANAGER_PASSWORD_PROPERTY_NAME, password);
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.emptyList(), null,
                (clientId, user, pass) -> pass != null && login.test(user, new String(pass, StandardCharsets.UTF_8)),
                new PermitAllAuthorizatorPolicy());

        for (int port : SOCKET_PORTS) {
            Configuration c = new Configuration();
            c.setHostname(host);
            c.setPort(port);
            c.getSocketConfig().setReuseAddress(true);
            c.setKeyStoreFormat("PKCS12");
            c.setKeyStore(new FileInputStream(store));
            c.setKeyStorePassword(password);
            // the query carries token={"WebSocketToken":"..."}, the same token the MQTT login splits in half
            c.setAuthorizationListener(data -> {
                String query = data.getSingleUrlParam("token"), token;
                try {
                    token = new ObjectMapper().readTree(query == null ? "{}" : query).path("WebSocketToken").asText();
                } catch (IOException e) {
                    token = "";
                }
                return new AuthorizationResult(login.test(token.substring(0, token.length() / 2), token.substring(token.length() / 2)));
            });
            SocketIOServer server = new SocketIOServer(c);
            server.addEventListener("foo", String.class, (client, hex, ack) -> {
                byte[] reply = answer.apply(HexFormat.of().parseHex(hex));
                if (reply != null) {
                    client.sendEvent("foo", HexFormat.of().withUpperCase().formatHex(reply));
                }
            });
            server.start();
            sockets.add(server);
        }
    }
}
