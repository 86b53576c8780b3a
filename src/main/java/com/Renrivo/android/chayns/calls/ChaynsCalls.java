package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.DialogAnswerCall;
import com.Renrivo.android.chayns.calls.action.general.LogoutCall;
import com.Renrivo.android.chayns.calls.action.general.PullToRefreshCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatcher of a web view's page calls. A call arrives as {"action": n, "value": {...}}: the action
 * number picks the call class, "value" is parsed into it, and the first factory that handles it answers.
 */
public class ChaynsCalls implements All {

    private static final String TAG = "ChaynsCalls";
    private static final Gson GSON = new Gson();
    /**
     * Maps action numbers to call classes. Each ACTION must be unique: a second put with the same
     * number silently replaces the first.
     */
    private static final Map<Integer, Class<? extends BaseCall>> CALLS = new HashMap<>();

    static {
        CALLS.put(RegisterCallbackCall.ACTION, RegisterCallbackCall.class);
        CALLS.put(QRScanCall.ACTION, QRScanCall.class);
        CALLS.put(RequestGeoLocationCall.ACTION, RequestGeoLocationCall.class);
        CALLS.put(SetActionCallbackCall.ACTION, SetActionCallbackCall.class);
        CALLS.put(TobitLoginCall.ACTION, TobitLoginCall.class);
        CALLS.put(WatchdogCall.ACTION, WatchdogCall.class);
        CALLS.put(AddErrorListenerCall.ACTION, AddErrorListenerCall.class);
        CALLS.put(DesignSettingsChanged.ACTION, DesignSettingsChanged.class);
        CALLS.put(DialogAnswerCall.ACTION, DialogAnswerCall.class);
        CALLS.put(PullToRefreshCall.ACTION, PullToRefreshCall.class);
        CALLS.put(LogoutCall.ACTION, LogoutCall.class);
        CALLS.put(BleLockActionCall.ACTION, BleLockActionCall.class);
    }

    private final ArrayList<Object> factories;

    /**
     * Keeps the given list itself, not a copy. Entries that do not implement All are skipped when
     * handling.
     */
    public ChaynsCalls(ArrayList<Object> factories) {
        this.factories = factories;
    }

    /** @return the call, or null (logged) for an unknown action or a value that does not parse */
    public static BaseCall parse(String json) {
        try {
            // This throws for malformed JSON, a non-object root, or a missing or non-numeric
            // action. The catch below turns all of these into null.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            int action = object.get("action").getAsInt();
            Class<? extends BaseCall> type = CALLS.get(action);
            if (type == null) {
                Log.w(TAG, "unknown action", new LogData().add("action", action));
                return null;
            }
            JsonElement value = object.get("value");
            // A missing or non-object value yields null, so every call needs at least "value":{},
            // even one without fields. Gson also reads the callback name from inside value.
            BaseCall call = value == null || !value.isJsonObject() ? null : GSON.fromJson(value, type);
            if (call == null) {
                Log.w(TAG, "call without value", new LogData().add("json", json));
            }
            return call;
        } catch (RuntimeException e) {
            Log.w(TAG, e, "bad call", new LogData().add("json", json));
            return null;
        }
    }

    @Override
    public boolean handle(BaseCall call) {
        // Factories are asked in list order. The first one returning true ends the search, so the
        // order decides which factory answers.
        for (Object factory : factories) {
            if (factory instanceof All && ((All) factory).handle(call)) {
                return true;
            }
        }
        Log.w(TAG, "call not handled", new LogData().add("call", call.getClass().getSimpleName()));
        return false;
    }
}
