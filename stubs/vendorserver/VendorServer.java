/*
 * Stand-in for the band vendor's HTTPS server (not the vendor's code): answers the app's member, data-centre,
 * band licence and firmware requests from data kept in memory, on 127.0.0.1 (port 8081 unless set).
 * The band licence check (gear_auth) always refuses. Run it alone with main(), or start()/stop() it in tests.
 */
package vendorserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Every JSON context runs answerJson, which parses the request and calls answer with the context
 * path and action_cmd while holding the object's lock. Malformed JSON or numbers give error 400,
 * and every JSON reply has HTTP status 200 with an error_code and a body. Login and
 * getback_password find the member by their URL-decoded username, while all other actions match a
 * tid to a passport, which logout clears and the next login replaces. Uploaded records are
 * appended per data_type and numbered by their place in the list, so sync keys are counts, and a
 * download returns at most pageSize records after sync_key and no further than target_key. A
 * firmware lookup picks the lexically greatest file name that starts with the project code and
 * builds fwUrl from the request's Host header.
 */
public class VendorServer {
    public static final String OK = "200";
    public static final String ERROR_BAD_REQUEST = "400";
    public static final String ERROR_GEAR_AUTH_REFUSED = "499";
    public static final String ERROR_WRONG_PASSWORD = "41002";
    public static final String ERROR_ACCOUNT_NOT_EXISTS = "41003";
    public static final String ERROR_PASSPORT_INVALID = "41004";

    /** One account with its profile, bound devices, location, feedback and uploaded records. */
    public static class Member {
        public final String username;
        public String password;
        public String passport;
        public String userid;
        public JSONObject userinfo;
        public final JSONArray devices = new JSONArray();
        public final List<String> feedback = new ArrayList<String>();
        public int getbackPasswordRequests;
        public String longitude, latitude;
        /** Records by data_type ("fitness", "bodyfunction"); a record's key is its place in the list, from 1. */
        public final Map<String, JSONArray> data = new HashMap<String, JSONArray>();

        Member(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public JSONArray data(String dataType) {
            if (!data.containsKey(dataType)) {
                data.put(dataType, new JSONArray());
            }
            return data.get(dataType);
        }
    }

    private final int port;
    private HttpsServer server;
    private File firmwareDir = new File("firmware");
    private final Map<String, Member> members = new HashMap<String, Member>();
    private final Map<String, Integer> weatherKeys = new HashMap<String, Integer>();
    public int pageSize = 100;

    public VendorServer(int port) {
        this.port = port;
    }

    public void setFirmwareDir(File dir) {
        firmwareDir = dir;
    }

    public synchronized Member addMember(String username, String password) {
        Member member = new Member(username, password);
        member.passport = UUID.randomUUID().toString();
        member.userid = String.valueOf(members.size() + 1);
        members.put(username, member);
        return member;
    }

    public synchronized Member member(String username) {
        return members.get(username);
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            // key and certificate from the JVM's javax.net.ssl.keyStore (surefire's argLine names the build's)
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/ronaldo-member", exchange -> answerJson(exchange));
        server.createContext("/ronaldo-dc", exchange -> answerJson(exchange));
        server.createContext("/ronaldo-gearcenter", exchange -> answerJson(exchange));
        server.createContext("/firmware/", exchange -> answerFirmware(exchange));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answerJson(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
            JSONObject body = request.optJSONObject("body");
            if (body == null) {
                body = new JSONObject();
            }
            synchronized (this) {
                reply = answer(exchange.getHttpContext().getPath(), request.optString("action_cmd"), body);
            }
        } catch (JSONException | NumberFormatException e) {
            reply = reply(ERROR_BAD_REQUEST, null);
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String path, String action, JSONObject body) throws JSONException {
        if (path.equals("/ronaldo-gearcenter")) {
            return reply(action.equals("gear_auth") ? ERROR_GEAR_AUTH_REFUSED : ERROR_BAD_REQUEST, null);
        }
        if (action.equals("login") || action.equals("getback_password")) {
            Member member = members.get(decode(body.optString("username")));
            if (member == null) {
                return reply(ERROR_ACCOUNT_NOT_EXISTS, null);
            }
            if (action.equals("getback_password")) {
                member.getbackPasswordRequests++;
                return reply(OK, null);
            }
            if (!member.password.equals(body.optString("password"))) {
                return reply(ERROR_WRONG_PASSWORD, null);
            }
            if (member.passport == null) {
                member.passport = UUID.randomUUID().toString();
            }
            return reply(OK, new JSONObject().put("passport", member.passport).put("username", member.username).put("userid", member.userid));
        }
        Member member = null;
        for (Member each : members.values()) {
            if (each.passport != null && each.passport.equals(body.optString("tid"))) {
                member = each;
            }
        }
        if (member == null) {
            return reply(ERROR_PASSPORT_INVALID, null);
        }
        switch (path + " " + action) {
            case "/ronaldo-member member_info":
                JSONArray userinfo = new JSONArray();
                if (member.userinfo != null) {
                    userinfo.put(member.userinfo);
                }
                return reply(OK, new JSONObject().put("userinfo", userinfo));
            case "/ronaldo-member user_add":
            case "/ronaldo-member user_update":
                member.userinfo = new JSONObject();
                for (String name : Arrays.asList("uid", "name", "gender", "height", "weight", "stride", "birth", "timestamp")) {
                    member.userinfo.put(name, body.opt(name));
                }
                member.userid = body.optString("uid");
                return reply(OK, null);
            case "/ronaldo-member logout":
                member.passport = null;
                return reply(OK, null);
            case "/ronaldo-member query_synckey":
                return reply(OK, new JSONObject().put("sync_key", "100_" + member.data("fitness").length() + "|101_" + member.data("bodyfunction").length()));
            case "/ronaldo-member member_device_info":
                return reply(OK, new JSONObject().put("deviceinfo", member.devices));
            case "/ronaldo-member feedback":
                if (body.optString("content").trim().length() == 0) {
                    return reply(ERROR_BAD_REQUEST, null);
                }
                member.feedback.add(body.optString("content"));
                return reply(OK, null);
            case "/ronaldo-dc gps_upload":
                member.longitude = body.optString("long");
                member.latitude = body.optString("lat");
                String cell = Math.round(Double.parseDouble(member.latitude)) + "_" + Math.round(Double.parseDouble(member.longitude));
                if (!weatherKeys.containsKey(cell)) {
                    weatherKeys.put(cell, weatherKeys.size() + 1);
                }
                return reply(OK, new JSONObject().put("weather_key", String.valueOf(weatherKeys.get(cell))));
            case "/ronaldo-dc data_upload":
                JSONArray records = member.data(body.optString("data_type"));
                JSONArray datalist = body.optJSONArray("datalist");
                JSONArray ids = new JSONArray();
                for (int i = 0; datalist != null && i < datalist.length(); i++) {
                    JSONObject record = new JSONObject(datalist.getJSONObject(i).toString());
                    ids.put(record.remove("id"));
                    records.put(record);
                }
                return reply(OK, new JSONObject().put("id_list", ids).put("sync_key", records.length()));
            case "/ronaldo-dc data_download":
                JSONArray all = member.data(body.optString("data_type"));
                int from = Math.max(0, body.optInt("sync_key"));
                int to = Math.min(Math.min(all.length(), body.optInt("target_key")), from + pageSize);
                JSONArray page = new JSONArray();
                for (int key = from + 1; key <= to; key++) {
                    page.put(all.get(key - 1));
                }
                return reply(OK, new JSONObject().put("datalist", page).put("sync_key", Math.max(from, to)));
            default:
                return reply(ERROR_BAD_REQUEST, null);
        }
    }

    /** POST /firmware/{projectCode}: the newest file of that project in the firmware folder; /firmware/file/{name}: the file. */
    private void answerFirmware(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        if (name.startsWith("file/")) {
            File file = new File(firmwareDir, name.substring("file/".length()));
            if (file.getParentFile().equals(firmwareDir) && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
            return;
        }
        readAll(exchange.getRequestBody());
        String newest = null;
        String[] files = firmwareDir.list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].startsWith(name) && (newest == null || files[i].compareTo(newest) > 0)) {
                newest = files[i];
            }
        }
        JSONObject reply = new JSONObject();
        try {
            if (name.length() != 0 && newest != null) {
                String versionCode = newest.contains(".") ? newest.substring(0, newest.lastIndexOf('.')) : newest;
                String fwUrl = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/firmware/file/" + newest;
                reply.put("updateInfo", new JSONObject().put("versionCode", versionCode).put("fwUrl", fwUrl));
            } else {
                reply.put("error_code", "404");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject reply(String errorCode, JSONObject body) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("error_code", errorCode);
            reply.put("body", body != null ? body : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "utf-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        VendorServer vendorServer = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        if (args.length > 1) {
            vendorServer.setFirmwareDir(new File(args[1]));
        }
        for (int i = 2; i < args.length; i++) {
            vendorServer.addMember(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        vendorServer.start();
        System.out.println("Vendor stand-in server on 127.0.0.1:" + vendorServer.port);
    }
}
