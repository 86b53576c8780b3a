package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.AppTestSupport;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.tobit.labs.deviceControlLibrary.Device;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.tobit.labs.deviceControlLibrary.DeviceControlApp;
import com.tobit.labs.deviceControlLibrary.ModuleType;
import com.tobit.labs.omnilibrary.OmniState.OmniData;
import com.tobit.labs.pslocklibrary.PsLockState.PsLockData;
import com.tobit.labs.vianslock.ViansLockState.ViansLockData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

/** A page's lock actions (action 200) through the app's bridge, the remote-lock backend stand-in and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest {

    private final BackendServer backend = new BackendServer().start();
    private ChaynsWebView webView;

    @Before
    public void startApp() {
        webView = ((NewURLFragment) AppTestSupport.start().getNavigationManager().getCurrentFragment()).getWebView();
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setPreference(context, "PREF_BACKEND_URL", backend.baseUrl());
        Preferences.setPreference(context, "PREF_WEB_TOKEN", "token");
    }

    @After
    public void stop() {
        backend.stop();
        // Locks are registered in a static registry, so they are cleared between tests.
        DeviceControlApp.clearLocks();
    }

    @Test
    public void omniUnlockByIdWithDisconnect() throws Exception {
        backend.registerLock("AA:01", "{\"unlockKey\":\"a2V5\",\"newUnlockKey\":\"bmV3\",\"deviceType\":1}");
        OmniData data = new OmniData();
        // (byte) 0xFF is -1 in Java, which is the errorCode the page sees.
        data.setErrorCode((byte) 0xFF);
        Device lock = DeviceControlApp.registerLock("Omni1", "AA:01", ModuleType.Omni, data);

        List<JsonObject> answers = call("\"lockId\":\"AA:01\",\"setUnlockKey\":true,\"unlock\":true,\"disconnect\":true,"
                + "\"autoUnlockOnLowBattery\":true,\"getStatus\":true");

        assertEquals("[SEARCHING, FOUND, CONNECTING, CONNECTED, COMMAND_EXECUTED]", types(answers));
        JsonObject last = answers.get(4);
        // disconnect:true leaves the final answer with isConnected false.
        assertEquals(false, last.get("isConnected").getAsBoolean());
        JsonObject infos = last.getAsJsonArray("bleLockInfos").get(0).getAsJsonObject();
        assertEquals("AA:01", infos.get("lockId").getAsString());
        assertEquals(true, infos.get("unlocked").getAsBoolean());
        assertEquals(-1, infos.get("errorCode").getAsInt());
        assertEquals("[301, 305, 300, 302, 200, 2]", actionTypes(lock));
        call("\"lockId\":\"AA:01\",\"unlock\":true");
        // A second call with only unlock adds just two more actions.
        assertEquals("[301, 305, 300, 302, 200, 2, 301, 300]", actionTypes(lock));
    }

    @Test
    public void psLockAndViansLockTakeTheirOwnActions() throws Exception {
        backend.registerLock("PS:01", "{\"unlockKey\":\"cHM=\",\"deviceType\":3}");
        Device psLock = DeviceControlApp.registerLock("Ps1", "PS:01", ModuleType.PsLock, new PsLockData());
        // The backend knows this lock by name, because the call uses lockName, while the device is
        // registered under the id VI:01.
        backend.registerLock("Vians1", "{\"unlockKey\":\"dQ==\",\"authKey\":\"YQ==\",\"newUnlockKey\":\"bg==\",\"deviceType\":4}");
        ViansLockData viansData = new ViansLockData();
        // The raw value 300 set here reaches the page as batVal 44.
        viansData.setBatVal(300);
        Device viansLock = DeviceControlApp.registerLock("Vians1", "VI:01", ModuleType.ViansLock, viansData);

        assertEquals("COMMAND_EXECUTED", last(call("\"lockId\":\"PS:01\",\"unlock\":true,\"disconnect\":true")).get("progressType").getAsString());
        assertEquals("[300, 2]", actionTypes(psLock));
        DeviceAction unlock = psLock.getExecutedActions().get(0);
        // Int parameter 0 and the unlock key exactly as the backend sent it.
        assertEquals("0 cHM=", unlock.getIntParam() + " " + unlock.getStringParam());

        JsonObject vians = last(call("\"lockName\":\"Vians1\",\"setUnlockKey\":true,\"unlock\":true,\"disconnect\":true"));
        assertEquals("[300, 301, 100, 302, 305, 2]", actionTypes(viansLock));
        assertEquals(44, vians.getAsJsonArray("bleLockInfos").get(0).getAsJsonObject().get("batVal").getAsInt());
    }

    @Test
    public void multiDeviceSearchReportsTheLocksFound() throws Exception {
        DeviceControlApp.registerLock("Ps1", "PS:01", ModuleType.PsLock, new PsLockData());
        DeviceControlApp.registerLock("Ps2", "PS:02", ModuleType.PsLock, new PsLockData());
        DeviceControlApp.registerLock("Omni1", "AA:01", ModuleType.Omni, new OmniData());

        JsonObject answer = last(call("\"multiSearchType\":1"));

        assertEquals("COMMAND_EXECUTED", answer.get("progressType").getAsString());
        // multiSearchType 1 reports only the two PsLocks, not the Omni lock.
        assertEquals("[{\"lockName\":\"Ps1\",\"lockId\":\"PS:01\",\"unlocked\":false,\"batVal\":0,\"unlockDuration\":0},"
                + "{\"lockName\":\"Ps2\",\"lockId\":\"PS:02\",\"unlocked\":false,\"batVal\":0,\"unlockDuration\":0}]",
                answer.get("bleLockInfos").toString());
    }

    @Test
    public void badCallsEndInOneError() throws Exception {
        backend.registerLock("T9", "{\"unlockKey\":\"a2V5\",\"deviceType\":9}");
        backend.registerLock("NOKEY", "{\"unlockKey\":\"a2V5\",\"deviceType\":0}");
        backend.registerLock("GONE", "{\"unlockKey\":\"a2V5\",\"deviceType\":0}");

        // Giving both lockId and lockName is rejected with code 2.
        assertEquals("[2 either lockId or lockName must be set.]", errors(call("\"lockId\":\"A\",\"lockName\":\"B\"")));
        assertEquals("[2 invalid device type.]", errors(call("\"lockId\":\"T9\",\"unlock\":true")));
        assertEquals("[4 no 'newUnlockKey' received.]", errors(call("\"lockId\":\"NOKEY\",\"setUnlockKey\":true")));
        assertEquals("[5 unknown lock X]", errors(call("\"lockId\":\"X\",\"unlock\":true")));
        // Known to the backend but not registered as a device, so the search ends in code 3.
        List<JsonObject> notFound = call("\"lockId\":\"GONE\",\"unlock\":true");
        assertEquals("[SEARCHING, ERROR]", types(notFound));
        assertEquals(3, last(notFound).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void httpStatusesAreMappedAndTheQueryIsBuilt() throws Exception {
        List<String> queries = new ArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
            // The lock id is the fourth path element. For example, "/a/b/404".split("/") gives
            // ["", "a", "b", "404"], so the stub answers 404.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().split("/")[3]);
            // Status 0 sends no headers, so the request ends without a response, and the page gets
            // code 5 with an empty message.
            if (status > 0) {
                byte[] body = ("status " + status).getBytes();
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_BACKEND_URL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            StringBuilder mapped = new StringBuilder();
            for (int status : new int[]{401, 403, 409, 404, 503, 0}) {
                mapped.append(errors(call("\"lockId\":\"" + status + "\",\"lockType\":1,\"setUnlockKey\":true")));
            }
            // 401 and 403 map to code 6. 409, 404, 503 and no response map to code 5, with 503
            // getting its own message.
            assertEquals("[6 status 401][6 status 403][5 status 409][5 status 404][5 service unavailable (503)][5 ]", mapped.toString());
            assertEquals("lockType=1&setUnlockKey=true", queries.get(0));
            queries.clear();
            call("\"lockId\":\"404\",\"lockType\":0");
            // lockType 0 without setUnlockKey sends no query, which prints as "null".
            assertEquals("[null]", queries.toString());
        } finally {
            server.stop(0);
        }
    }

    /** Plays the page's call and collects every answer it gets until COMMAND_EXECUTED or ERROR. */
    private List<JsonObject> call(String value) throws InterruptedException {
        GeneralCallsInterface page = (GeneralCallsInterface) shadowOf(webView).getJavascriptInterface("chaynsCalls");
        // The script from before the call. The loop compares scripts by reference, not by text.
        String seen = shadowOf(webView).getLastEvaluatedJavascript();
        // a web view calls its JavaScript interface off the main thread, so each answer is its own script
        new Thread(() -> page.jsonCall("{\"action\":200,\"value\":{\"callback\":\"cb\"," + value + "}}")).start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<JsonObject> answers = new ArrayList<>();
        // Capped at 30 seconds. On timeout the answers collected so far are returned, so a hang
        // shows up as a short list.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != seen && script.startsWith("cb(")) {
                seen = script;
                // Strips "cb(" and ");": "cb({...});" becomes "{...}".
                answers.add(JsonParser.parseString(script.substring(3, script.length() - 2)).getAsJsonObject());
                String type = last(answers).get("progressType").getAsString();
                if (type.equals("COMMAND_EXECUTED") || type.equals("ERROR")) {
                    // Runs whatever the final answer left posted.
                    looper.idle();
                    return answers;
                }
            }
            // The background call posts answers to the main looper, which is driven one task at a
            // time while waiting.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        return answers;
    }

    private static JsonObject last(List<JsonObject> answers) {
        return answers.get(answers.size() - 1);
    }

    private static String types(List<JsonObject> answers) {
        List<String> types = new ArrayList<>();
        for (JsonObject answer : answers) {
            types.add(answer.get("progressType").getAsString());
        }
        return types.toString();
    }

    private static String errors(List<JsonObject> answers) {
        List<String> errors = new ArrayList<>();
        for (JsonObject answer : answers) {
            JsonObject error = answer.getAsJsonObject("error");
            // Non-error answers are printed whole, so an unexpected success shows in the assertion
            // message.
            errors.add(answer.get("progressType").getAsString().equals("ERROR")
                    ? error.get("code").getAsInt() + " " + error.get("message").getAsString() : answer.toString());
        }
        return errors.toString();
    }

    private static String actionTypes(Device lock) {
        List<Integer> types = new ArrayList<>();
        for (DeviceAction action : lock.getExecutedActions()) {
            types.add(action.getType());
        }
        return types.toString();
    }
}
