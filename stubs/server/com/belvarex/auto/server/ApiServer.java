/*
 * Stand-in for the maker's API server and its file storage (a server not had here): answers every
 * endpoint the app calls, computed from what it is sent, and prints each request. A registration
 * gets a new secret, which later requests must carry; an event gets a new event code; stored files
 * are kept in memory by key; the travels are the JSON list it is started with.
 * Run: java -cp <test classpath> com.belvarex.auto.server.ApiServer [port] [travels.json]
 */
package com.belvarex.auto.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {
    private final HttpServer http;
    private final JsonArray travels;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<String>> eventVideos = new ConcurrentHashMap<>();
    private final AtomicInteger eventCount = new AtomicInteger();

    public ApiServer(int port, String travelsJson) throws IOException {
        this.travels = JsonParser.parseString(travelsJson).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
        System.out.println("[ApiServer] listening on http://localhost:" + http.getAddress().getPort() + "/");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String identifier = exchange.getRequestHeaders().getFirst("X-Device-Identifier");
        String secret = exchange.getRequestHeaders().getFirst("X-Device-Secret");
        System.out.println("[ApiServer] " + method + " " + path + " from " + identifier
                + (path.startsWith("/storage/files/") ? " (" + body.length + " bytes)" : " " + new String(body, StandardCharsets.UTF_8)));
        String[] parts = path.substring(1).split("/");
        String host = "localhost:" + http.getAddress().getPort();
        Object answer;
        int status = 200;
        if (method.equals("POST") && path.startsWith("/devices/register/") && parts.length == 3) {
            String newSecret = UUID.randomUUID().toString().replace("-", "");
            secrets.put(parts[2], newSecret);
            answer = result(true, "注册成功", "secret", newSecret);
        } else if (path.startsWith("/storage/files/")) {
            String key = path.substring("/storage/files/".length());
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (!method.equals("PUT") || token == null || !uploadTokens.containsValue(token)) {
                status = 403;
                answer = result(false, "无效的上传凭证");
            } else {
                files.put(key, body);
                answer = result(true, "已保存 " + key);
            }
        } else if (identifier == null || secret == null || !secret.equals(secrets.get(identifier))) {
            answer = result(false, "设备未注册或密钥错误");
        } else if (method.equals("GET") && path.equals("/travel")) {
            answer = travels;
        } else if (method.equals("POST") && path.equals("/storage/exists")) {
            String key = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("key").getAsString();
            answer = files.containsKey(key) ? result(true, "文件已存在") : result(false, "文件不存在");
        } else if (method.equals("GET") && path.equals("/storage/upload/config")) {
            String token = uploadTokens.computeIfAbsent(identifier, k -> UUID.randomUUID().toString());
            JsonObject config = new JsonObject();
            config.addProperty("url", "http://" + host + "/storage/files/");
            config.addProperty("token", token);
            answer = config;
        } else if (method.equals("POST") && parts[0].equals("event") && parts.length == 2) {
            String code = parts[1] + "-" + eventCount.incrementAndGet();
            eventVideos.put(code, new ArrayList<>());
            answer = result(true, "事件已记录", "eventCode", code);
        } else if (method.equals("PUT") && parts[0].equals("event") && parts.length == 3) {
            List<String> videos = eventVideos.get(parts[1]);
            String video = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("video").getAsString();
            if (videos == null || !files.containsKey(video)) {
                answer = result(false, "事件或视频不存在");
            } else {
                videos.add(video);
                answer = result(true, "视频已关联: " + videos.size());
            }
        } else if (method.equals("GET") && path.startsWith("/live/publish-url/") && parts.length == 3) {
            answer = result(true, "ok", "rtmp", "rtmp://localhost:1935/live/" + identifier + "-" + parts[2]);
        } else if (method.equals("POST")) {
            // status, fan, purify, power, location, command results and notices: recorded
            answer = result(true, "已记录");
        } else {
            status = 404;
            answer = result(false, "未知接口");
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject result(boolean success, String message, String... data) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("message", message);
        JsonObject map = new JsonObject();
        for (int i = 0; i + 1 < data.length; i += 2) {
            map.addProperty(data[i], data[i + 1]);
        }
        result.add("data", map);
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String travels = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : "[]";
        new ApiServer(port, travels).start();
    }
}
