/*
 * Replacement for the cloud sync library's entry class (not the maker's code): the log switch, and the POST of
 * a data-centre request to the vendor server's /ronaldo-dc (the stand-in in stubs/vendorserver).
 */
package com.keeprapid.serverdataload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

public class ServerDataLoad {
    static final String DC_URL = "https://api.fitcloud.example:8081/ronaldo-dc";
    private static final String TAG = "ServerDataLoad";
    private static boolean log = false;

    public static void setLog(boolean enable) {
        log = enable;
    }

    /** Posts {action_cmd, seq_id, body} and gives back the server's reply. */
    static JSONObject post(String action, JSONObject body) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("action_cmd", action);
        request.put("seq_id", String.valueOf(System.currentTimeMillis()));
        request.put("body", body);
        if (log) {
            Log.i(TAG, "request: " + request);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(DC_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                reply.write(buffer, 0, n);
            }
            in.close();
            if (log) {
                Log.i(TAG, "reply: " + reply.toString("UTF-8"));
            }
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
