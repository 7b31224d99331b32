// Stand-in for the app's API server (and for the public-IP service and the VPN endpoint), used by
// the tests and the README's runs. It does the real work on its own data files; nothing is canned.
package com.cytabex.vpntube.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS API on {@link #API_PORT}, public-IP answer on {@link #PUBLIC_IP_PORT} and a UDP+TCP echo
 * on {@link #VPN_PORT}, all on 127.0.0.1. Every thread it starts is a daemon. Paths are resolved
 * against the working directory, which must be the project root.
 */
public final class ApiServer {
    public static final int API_PORT = 8443;
    public static final int PUBLIC_IP_PORT = 80;
    public static final int VPN_PORT = 1194;
    public static final String USER = "vt-app-client-26";
    public static final String PASSWORD = "Qh4yH6iX6yUq7LvG";
    private static final String CREDENTIALS =
            Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

    private static final Path SOURCE_DATA = Paths.get("stubs/server/data");
    private static final Path KEY_STORE = Paths.get("stubs/server/resources/server.p12");
    private static final char[] KEY_PASSWORD = "vt-api-stand-in".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String CACHED = "public, max-age=3600";
    private static final String SETTINGS = "app-settings.json";
    private static final String DEVICES = "devices.json";
    private static final String HISTORY = "connection-history.json";
    private static final String LOG_ITEMS = "log-items.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private record Reply(int status, String type, String cacheControl, byte[] body) { }

    private interface Action {
        Reply run(Matcher path, String body) throws IOException;
    }

    private record Route(String method, Pattern path, Action action) { }

    private final Path dir;
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-api-server");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Closeable> sockets = ConcurrentHashMap.newKeySet();
    private final List<Route> routes = List.of(
            route("GET", "servers", (m, b) -> json(readJson("servers.json", null), CACHED)),
            route("GET", "app-settings", (m, b) -> json(readJson(SETTINGS, null), CACHED)),
            route("GET", "app-settings/cache-version", (m, b) -> json(new JsonPrimitive(cacheVersion()), null)),
            route("GET", "vpn-config/([\\w-]+)/([\\w-]+)", (m, b) -> vpnConfig(m.group(2))),
            route("POST", "mobile-device", (m, b) -> registerDevice(object(b))),
            route("GET", "mobile-device/([\\w-]+)", (m, b) -> orNotFound(device(m.group(1)))),
            route("PUT", "mobile-device/update-rest-bytes", (m, b) -> updateRestBytes(object(b))),
            route("POST", "connection-history", (m, b) -> json(append(HISTORY, object(b)), null)),
            route("POST", "log-item", (m, b) -> json(append(LOG_ITEMS, object(b)), null)));
    private HttpsServer api;
    private HttpServer publicIp;
    private DatagramSocket udp;
    private ServerSocket tcp;

    private ApiServer(Path dir) {
        this.dir = dir;
    }

    /** Copies any missing data file into dataDir, then returns once every listener is bound. */
    public static ApiServer start(File dataDir) throws Exception {
        ApiServer server = new ApiServer(dataDir.toPath());
        copyMissing(SOURCE_DATA, server.dir);
        server.listen();
        return server;
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "target/stub-server-data");
        ApiServer server = start(dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API:       https://127.0.0.1:" + API_PORT + "/api/ (basic auth " + USER + ")");
        if (server.publicIp != null) {
            System.out.println("Public IP: http://127.0.0.1:" + PUBLIC_IP_PORT + "/");
        }
        System.out.println("VPN echo:  udp+tcp 127.0.0.1:" + VPN_PORT);
        System.out.println("Data dir:  " + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public void stop() {
        api.stop(0);
        if (publicIp != null) {
            publicIp.stop(0);
        }
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing left to release.
            }
        }
        pool.shutdownNow();
    }

    public List<JsonObject> connectionHistory() {
        return list(HISTORY);
    }

    public List<JsonObject> logItems() {
        return list(LOG_ITEMS);
    }

    public synchronized JsonObject device(String uuid) {
        return devices().getAsJsonObject(uuid);
    }

    public synchronized void setAppSetting(String name, JsonElement value) {
        JsonObject settings = readJson(SETTINGS, new JsonObject()).getAsJsonObject();
        settings.add(name, value);
        write(SETTINGS, GSON.toJson(settings));
    }

    public synchronized void setCacheVersion(String version) {
        write("cache-version.txt", version + "\n");
    }

    private void listen() throws Exception {
        api = HttpsServer.create(local(API_PORT), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        api.createContext("/api/", this::handleApi);
        api.setExecutor(pool);
        try {
            publicIp = HttpServer.create(local(PUBLIC_IP_PORT), 0);
            publicIp.createContext("/", this::handlePublicIp);
            publicIp.setExecutor(pool);
        } catch (IOException e) {
            System.err.println("Warning: public-IP service not started, port " + PUBLIC_IP_PORT + ": " + e);
        }
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(local(VPN_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(local(VPN_PORT));
        sockets.addAll(List.of(udp, tcp));
        // The HTTP dispatcher threads take their daemon flag from the thread that starts them.
        Thread starter = new Thread(() -> {
            api.start();
            if (publicIp != null) {
                publicIp.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        pool.execute(this::udpEcho);
        pool.execute(this::tcpAccept);
    }

    private static InetSocketAddress local(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)
                || !CREDENTIALS.equals(authorization.substring(6).trim())) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"vpntube\"");
            send(exchange, status(401));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply = status(404);
        try {
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                if (route.method.equals(exchange.getRequestMethod())) {
                    reply = route.action.run(matcher, body);
                    break;
                }
                reply = status(405);
            }
        } catch (IllegalArgumentException | JsonParseException e) {
            reply = text(400, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = text(500, e.toString());
        }
        send(exchange, reply);
    }

    private void handlePublicIp(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, status(405));
        } else if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, status(404));
        } else {
            send(exchange, text(200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        String cacheControl = reply.cacheControl != null ? reply.cacheControl : "no-store";
        exchange.getResponseHeaders().set("Cache-Control", cacheControl);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Route route(String method, String path, Action action) {
        return new Route(method, Pattern.compile(path), action);
    }

    private static Reply json(JsonElement value, String cacheControl) {
        return new Reply(200, JSON, cacheControl, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply orNotFound(JsonObject device) {
        return device == null ? status(404) : json(device, null);
    }

    private static Reply status(int status) {
        return new Reply(status, null, null, new byte[0]);
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", null, text.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject object(String body) {
        JsonElement value = new JsonParser().parse(body);
        if (!value.isJsonObject()) {
            throw new IllegalArgumentException("a JSON object is expected");
        }
        return value.getAsJsonObject();
    }

    private synchronized String cacheVersion() throws IOException {
        return Files.readString(dir.resolve("cache-version.txt")).trim();
    }

    private Reply vpnConfig(String countryCode) throws IOException {
        Path config = dir.resolve("configs").resolve(countryCode + ".ovpn");
        if (!Files.isRegularFile(config)) {
            return status(404);
        }
        return new Reply(200, "application/octet-stream", null, Files.readAllBytes(config));
    }

    /** A known uuid keeps its traffic state; the other fields are taken from the new body. */
    private synchronized Reply registerDevice(JsonObject device) {
        String uuid = uuid(device);
        JsonObject devices = devices();
        JsonObject known = devices.getAsJsonObject(uuid);
        if (known != null) {
            for (String field : new String[] {"remainingBytes", "isTrialTrafficExceeded", "sendLogsToServer"}) {
                device.add(field, known.get(field));
            }
        } else {
            long freeMegabytes = readJson(SETTINGS, null).getAsJsonObject().get("freeTrafficMegabytes").getAsLong();
            device.addProperty("remainingBytes", freeMegabytes * 1024 * 1024);
            device.addProperty("isTrialTrafficExceeded", false);
            device.addProperty("sendLogsToServer", false);
        }
        devices.add(uuid, device);
        write(DEVICES, GSON.toJson(devices));
        return json(device, null);
    }

    private synchronized Reply updateRestBytes(JsonObject update) {
        String uuid = uuid(update);
        JsonElement remaining = update.get("remainingBytes");
        if (remaining == null || !remaining.isJsonPrimitive()) {
            throw new IllegalArgumentException("remainingBytes missing");
        }
        JsonObject devices = devices();
        JsonObject device = devices.getAsJsonObject(uuid);
        if (device != null) {
            long bytes = Math.max(0, remaining.getAsLong());
            device.addProperty("remainingBytes", bytes);
            if (bytes <= 0) {
                device.addProperty("isTrialTrafficExceeded", true);
            }
            write(DEVICES, GSON.toJson(devices));
        }
        return orNotFound(device);
    }

    private static String uuid(JsonObject device) {
        JsonElement id = device.get("deviceUUID");
        JsonElement uuid = id != null && id.isJsonObject() ? id.getAsJsonObject().get("uuid") : null;
        if (uuid == null || !uuid.isJsonPrimitive() || uuid.getAsString().isEmpty()) {
            throw new IllegalArgumentException("deviceUUID.uuid missing");
        }
        return uuid.getAsString();
    }

    private JsonObject devices() {
        return readJson(DEVICES, new JsonObject()).getAsJsonObject();
    }

    private synchronized JsonObject append(String file, JsonObject item) {
        item.addProperty("time", Instant.now().toString());
        JsonArray items = readJson(file, new JsonArray()).getAsJsonArray();
        items.add(item);
        write(file, GSON.toJson(items));
        return item;
    }

    private synchronized List<JsonObject> list(String file) {
        List<JsonObject> items = new ArrayList<>();
        readJson(file, new JsonArray()).getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
        return items;
    }

    private synchronized JsonElement readJson(String file, JsonElement missing) {
        Path path = dir.resolve(file);
        try {
            return Files.exists(path) ? new JsonParser().parse(Files.readString(path)) : missing;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a temporary file first, so a killed server never leaves half a file behind. */
    private synchronized void write(String file, String text) {
        try {
            Path temporary = dir.resolve(file + ".tmp");
            Files.writeString(temporary, text);
            Files.move(temporary, dir.resolve(file),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copyMissing(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.copy(file, target);
                }
            }
        }
    }

    /**
     * Each datagram goes back unchanged to its sender; a real OpenVPN server on this port would
     * answer with its own protocol handshake instead of an echo.
     */
    private void udpEcho() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                udp.send(packet);
            } catch (IOException e) {
                // Closed by stop(), or one datagram failed; the loop condition decides.
            }
        }
    }

    private void tcpAccept() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                sockets.add(client);
                pool.execute(() -> tcpEcho(client));
            } catch (IOException e) {
                // Closed by stop(), or one accept failed; the loop condition decides.
            }
        }
    }

    /**
     * Every byte read from the client is written straight back until it closes, unlike an OpenVPN
     * server, which speaks its own protocol on this port.
     */
    private void tcpEcho(Socket client) {
        try (client) {
            client.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // The peer reset the connection or stop() closed it.
        } finally {
            sockets.remove(client);
        }
    }
}
