// Stands in for the app's API server (retrofit/AccessRequestService): an in-memory HTTP server on 127.0.0.1.
package com.bradavan.romantoothbrush.apistub;

import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.utils.AES256Cipher;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start: {@code ApiServer.start(port)} in-process, or {@code main [port]} standalone (default 8080).
 * Verification codes can't be sent by SMS: they are printed and readable through {@link #lastCode}.
 */
public class ApiServer {
    private static final String ROOT = "/index.php/";
    private static final String[] COMMON = {"productId", "mac", "version", "rtime", "platform"};
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), TYPE = Pattern.compile("(?i)content-type: *([^\r\n]+)");

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class User {
        String uid, pwd, token, imgType;
        byte[] img;
        final Map<String, String> info = new LinkedHashMap<>();
    }

    static final class Device {
        String mac, name, uid;
        LocalDate bound, head;
        final TreeMap<Long, JsonObject> logs = new TreeMap<>(); // by stime
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final JsonArray areas;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>(), accounts = new HashMap<>(); // uid / phone or "type:openid"
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int lastUid = 10000;

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("areas.json")) {
            areas = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in running at " + s.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + ROOT;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(ROOT.length());
        byte[] out;
        int status = 200;
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            byte[] body = read(ex.getRequestBody());
            if (path.startsWith("image/")) {
                User u = users.get(path.substring(6));
                if (u == null || u.img == null) throw new Fail(404, "no image");
                ex.getResponseHeaders().set("Content-Type", u.imgType);
                ex.sendResponseHeaders(200, u.img.length);
                ex.getResponseBody().write(u.img);
                ex.close();
                return;
            }
            Map<String, String> p = new HashMap<>();
            Object[] file = null; // {bytes, content type}
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) {
                String all = new String(body, ISO_8859_1);
                for (String part : all.split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")))) {
                    int h = part.indexOf("\r\n\r\n");
                    Matcher n = NAME.matcher(part);
                    if (h < 0 || !n.find() || n.start() > h) continue;
                    byte[] value = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                    if (part.substring(0, h).contains("filename=")) {
                        Matcher t = TYPE.matcher(part.substring(0, h));
                        file = new Object[]{value, t.find() ? t.group(1).trim() : "image/jpeg"};
                    } else p.put(n.group(1), new String(value, UTF_8));
                }
            } else {
                for (String kv : new String(body, UTF_8).split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            Object data = route(path, p, file);
            answer.put("errcode", 0);
            answer.put("errmsg", "ok");
            answer.put("data", data);
        } catch (Fail f) {
            if (f.code == 404) status = 404;
            answer.put("errcode", f.code);
            answer.put("errmsg", f.getMessage());
        } catch (RuntimeException e) {
            answer.put("errcode", 400001);
            answer.put("errmsg", "参数错误: " + e);
        }
        out = gson.toJson(answer).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String path, Map<String, String> p, Object[] file) {
        String sign = p.remove("sign");
        for (String k : COMMON) if (!p.containsKey(k)) throw new Fail(400001, "缺少参数 " + k);
        if (sign == null || !sign.equalsIgnoreCase(ParamsHelper.getSign(p))) throw new Fail(400001, "签名错误");
        User u = null;
        if (!path.startsWith("new/user/") || path.endsWith("_user_info")) {
            u = users.get(p.get("uid"));
            if (u == null || u.token == null || !u.token.equals(p.get("token"))) throw new Fail(400002, "登录已失效，请重新登录");
        }
        switch (path) {
            case "new/user/send_vcode": {
                String phone = aes(p.get("username")), code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("API server stand-in: verification code for " + phone + " is " + code);
                return null;
            }
            case "new/user/register": {
                String phone = aes(p.get("username")), pwd = aes(p.get("password"));
                if (accounts.containsKey(phone)) throw new Fail(400003, "该手机号已注册");
                checkCode(phone, p.get("vcode"));
                User n = newUser(phone);
                n.pwd = pwd;
                return login(n);
            }
            case "new/user/login": {
                User n = accounts.get(aes(p.get("username")));
                if (n == null || n.pwd == null || !n.pwd.equals(aes(p.get("password")))) throw new Fail(400005, "账号或密码错误");
                return login(n);
            }
            case "new/user/reset_pwd": {
                String phone = aes(p.get("username")), pwd = aes(p.get("password"));
                User n = accounts.get(phone);
                if (n == null || n.pwd == null) throw new Fail(400005, "该手机号未注册");
                checkCode(phone, p.get("vcode"));
                n.pwd = pwd;
                return null;
            }
            case "new/user/third_login": {
                String key = need(p, "type") + ":" + need(p, "openid");
                User n = accounts.get(key);
                return login(n != null ? n : newUser(key));
            }
            case "new/user/get_user_info": {
                Map<String, String> m = new LinkedHashMap<>(u.info);
                m.put("image", u.img == null ? "" : baseUrl() + "image/" + u.uid);
                return m;
            }
            case "new/user/set_user_info":
                for (String k : u.info.keySet()) if (p.containsKey(k)) u.info.put(k, p.get(k));
                if (file != null) {
                    u.img = (byte[]) file[0];
                    u.imgType = (String) file[1];
                }
                return null;
            case "area/get_list":
                return areas;
            case "address/get_addr_by_location": {
                double lng = Double.parseDouble(need(p, "longitude")), lat = Double.parseDouble(need(p, "latitude")), best = Double.MAX_VALUE;
                Map<String, String> m = new LinkedHashMap<>();
                for (JsonElement pe : areas) {
                    for (JsonElement ce : pe.getAsJsonObject().getAsJsonArray("city")) {
                        JsonObject c = ce.getAsJsonObject();
                        double dx = (lng - c.get("longitude").getAsDouble()) * Math.cos(Math.toRadians(lat)), dy = lat - c.get("latitude").getAsDouble();
                        if (dx * dx + dy * dy < best) {
                            best = dx * dx + dy * dy;
                            m.put("province", pe.getAsJsonObject().get("name").getAsString());
                            m.put("city", c.get("name").getAsString());
                        }
                    }
                }
                return m;
            }
            case "roman/Device/bind": {
                String mac = need(p, "device_mac");
                Device d = devices.get(mac);
                if (d == null) devices.put(mac, d = new Device());
                if (d.uid != null && !d.uid.equals(u.uid)) throw new Fail(400006, "该设备已被其他用户绑定");
                if (d.uid == null) d.bound = d.head = LocalDate.now();
                d.mac = mac;
                d.uid = u.uid;
                d.name = p.get("name");
                return null;
            }
            case "roman/Device/unbind":
                mine(u, p).uid = null;
                return null;
            case "roman/device/change_brush_head":
                mine(u, p).head = LocalDate.now();
                return null;
            case "roman/device/get_user_device_list": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (!u.uid.equals(d.uid)) continue;
                    long total = 0;
                    for (JsonObject o : d.logs.values()) total += Long.parseLong(o.get("used_time").getAsString());
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("mac", d.mac);
                    m.put("name", d.name);
                    m.put("brush_head_day", String.valueOf(ChronoUnit.DAYS.between(d.head, LocalDate.now())));
                    m.put("used_day", String.valueOf(ChronoUnit.DAYS.between(d.bound, LocalDate.now())));
                    m.put("used_time", String.valueOf(total));
                    m.put("last_use_date", d.logs.isEmpty() ? "" : d.logs.lastEntry().getValue().get("date").getAsString());
                    list.add(m);
                }
                if (list.isEmpty()) throw new Fail(400011, "没有绑定设备");
                return list;
            }
            case "roman/device/add_use_log": {
                Device d = mine(u, p);
                for (JsonElement e : JsonParser.parseString(need(p, "use_data")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    long stime = Long.parseLong(o.get("stime").getAsString());
                    Long.parseLong(o.get("used_time").getAsString());
                    if (!o.has("date") || !o.get("date").getAsString().matches("\\d{8}"))
                        o.addProperty("date", Instant.ofEpochSecond(stime).atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE));
                    d.logs.put(stime, o);
                }
                return null;
            }
            case "roman/device/get_use_list": {
                String date = need(p, "date");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject o : mine(u, p).logs.values()) if (o.get("date").getAsString().equals(date)) list.add(o);
                if (list.isEmpty()) throw new Fail(400012, "当天没有使用记录");
                return list;
            }
            case "roman/device/get_use_statistics": {
                String sdate = need(p, "sdate"), edate = need(p, "edate");
                Map<String, Map<String, String>> days = new TreeMap<>();
                for (Map.Entry<Long, JsonObject> e : mine(u, p).logs.entrySet()) { // stime order: first seen is min
                    String date = e.getValue().get("date").getAsString();
                    if (date.compareTo(sdate) < 0 || date.compareTo(edate) > 0) continue;
                    Map<String, String> m = days.get(date);
                    if (m == null) {
                        days.put(date, m = new LinkedHashMap<>());
                        m.put("date", date);
                        m.put("min_stime", String.valueOf(e.getKey()));
                    }
                    m.put("max_stime", String.valueOf(e.getKey()));
                }
                return new ArrayList<>(days.values());
            }
            default:
                throw new Fail(404, "no such path: " + path);
        }
    }

    private User newUser(String account) {
        User n = new User();
        n.uid = String.valueOf(++lastUid);
        for (String k : new String[]{"nickname", "birth", "sex", "province", "city"}) n.info.put(k, "");
        n.info.put("sex", "0");
        users.put(n.uid, n);
        accounts.put(account, n);
        return n;
    }

    private Map<String, Object> login(User n) {
        n.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", n.uid);
        m.put("token", n.token);
        m.put("time", System.currentTimeMillis() / 1000);
        return m;
    }

    private void checkCode(String phone, String vcode) {
        if (vcode == null || !vcode.equals(codes.get(phone))) throw new Fail(400004, "验证码错误");
        codes.remove(phone);
    }

    private Device mine(User u, Map<String, String> p) {
        Device d = devices.get(need(p, "device_mac"));
        if (d == null || !u.uid.equals(d.uid)) throw new Fail(400007, "设备未绑定");
        return d;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(400001, "缺少参数 " + key);
        return v;
    }

    private static String aes(String s) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES256Cipher.KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(AES256Cipher.IV.getBytes(UTF_8)));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), UTF_8);
        } catch (Exception e) {
            throw new Fail(400001, "加密参数无效");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
