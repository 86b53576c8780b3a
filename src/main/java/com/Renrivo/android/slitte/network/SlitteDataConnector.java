package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tobit.utilities.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Blocking HTTP calls to the app's backend; run them off the main thread. */
public class SlitteDataConnector {

    private static final String TAG = "SlitteDataConnector";
    /**
     * Applied separately to connecting and to reading, so one call can last well past 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new Gson();
    /**
     * Read when the connector is built, so the app context must already exist.
     */
    private final Context context = SlitteApp.Companion.getAppContext();

    /** The backend base URL: the preference PREF_BACKEND_URL if set, else the resource backend_url; ends in "/". */
    public static String getBackendUrl(Context context) {
        String url = Preferences.getPreference(context, "PREF_BACKEND_URL", (String) null);
        // An empty preference counts as unset.
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.backend_url);
        }
        // For example, a base ending in "api" becomes "api/", so the path "tapps" gives
        // "api/tapps".
        return url.endsWith("/") ? url : url + "/";
    }

    public SlitteDataConnector() {
    }

    /** Sends the stored Firebase token to the backend. */
    public void saveDeviceToken() {
        final JsonObject body = new JsonObject();
        body.addProperty("token", Preferences.getPreference(context, "PREFERENCES_FIREBASE_TOKEN", (String) null));
        // The answer is ignored. A failure is only logged.
        request("POST", "devicetoken", body.toString());
    }

    public ArrayList<TabGroup> getTapps() {
        final String json = request("GET", "tapps", null);
        return json == null ? null : gson.fromJson(json, new TypeToken<ArrayList<TabGroup>>() { }.getType());
    }

    /** The badge count the backend holds, or null when it could not be read. */
    public Integer getBadge() {
        final String json = request("GET", "suffixes", null);
        return json == null ? null : gson.fromJson(json, JsonObject.class).get("badge").getAsInt();
    }

    public ArrayList<MyChaynsPushData> getMyChaynsPush() {
        final String json = request("GET", "sitepushsettings", null);
        return json == null ? null : gson.fromJson(json, new TypeToken<ArrayList<MyChaynsPushData>>() { }.getType());
    }

    public void sendMyChaynsPush(List<MyChaynsPushData> datas) {
        request("POST", "sitepushsettings", gson.toJson(datas));
    }

    public void sendPushSettings(List<PushSetting> settings) {
        request("POST", "pushsettings", gson.toJson(settings));
    }

    /** Uploads a file's content; returns the backend's answer {"url": ...}, or null. */
    public JsonObject upload(InputStream data) throws IOException {
        // Reads the whole input into memory before sending. The stream is not closed here.
        final String json = request("POST", "upload", readAll(data), "application/octet-stream");
        return json == null ? null : gson.fromJson(json, JsonObject.class);
    }

    private String request(String method, String path, String body) {
        // String bodies are sent as UTF-8 JSON. A null body writes nothing.
        return request(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Returns the answer body of a 2xx answer, else null (failures are logged). */
    private String request(String method, String path, byte[] body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getBackendUrl(context) + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The content type and output are set only when there is a body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Closing the output stream finishes the body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int code = connection.getResponseCode();
            // Any answer outside 200 to 299 returns null, the same as a network failure, so
            // callers cannot tell the two apart.
            if (code < 200 || code > 299) {
                Log.w(TAG, method + " " + path + " answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Covers a malformed URL, connection errors and timeouts, since all of them are
            // IOExceptions.
            Log.w(TAG, e, method + " " + path + " failed");
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the error returns.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream. Each chunk writes only the bytes actually
        // read.
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
