package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.RemoteInput;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.tobit.utilities.logger.Log;

/**
 * Handles a push notification's intents. Tapping the notification opens SlitteActivity on the push's
 * tapp (extra INTENT_FRAGMENT_TAPPID) or site (extra INTENT_SITEID). An action button or a direct
 * reply (extra buttonId) removes the notification and hands the button, its action type and the
 * reply text to the pages as a chaynsPush event.
 */
public class PushProcessorService extends Service {

    public static final String EXTRA_TAPP_ID = "INTENT_FRAGMENT_TAPPID";
    public static final String EXTRA_SITE_ID = "INTENT_SITEID";

    private static final String TAG = "PushProcessorService";

    private final Gson gson = new Gson();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The presence of buttonId, not its value, picks the button path.
        if (intent.hasExtra("buttonId")) {
            handleButton(intent);
        } else {
            openApp(intent);
        }
        // stopSelf(startId) stops the service only if no newer start has come in since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void openApp(Intent intent) {
        final Intent open = new Intent(this, SlitteActivity.class);
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP and SINGLE_TOP reuse
        // a running SlitteActivity instead of stacking a second one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final Integer tappId = tappId(intent);
        if (tappId != null) {
            // A tapp id takes priority over the site id.
            open.putExtra(EXTRA_TAPP_ID, tappId.intValue());
        } else if (intent.hasExtra("id")) {
            // Sent as a string. If the id extra is not a long, "-1" is sent.
            open.putExtra(EXTRA_SITE_ID, String.valueOf(intent.getLongExtra("id", -1)));
        }
        startActivity(open);
    }

    /** The tapp of the push: tp1's tappId, else the value of a "ShowTapp;<id>" type; null if none is numeric. */
    private static Integer tappId(Intent intent) {
        String tapp = intent.getStringExtra("tappId");
        // tappname is used only when tappId is absent and type is ShowTapp, in any letter case.
        if (tapp == null && "ShowTapp".equalsIgnoreCase(intent.getStringExtra("type"))) {
            tapp = intent.getStringExtra("tappname");
        }
        if (tapp == null) {
            return null;
        }
        try {
            // Trimmed, so " 42 " gives 42. A non-numeric value such as "abc" gives null.
            return Integer.parseInt(tapp.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "no numeric tapp id: " + tapp);
            return null;
        }
    }

    private void handleButton(Intent intent) {
        final JsonPushKeyModel push = gson.fromJson(intent.getStringExtra("jsonPush"), JsonPushKeyModel.class);
        final Bundle reply = RemoteInput.getResultsFromIntent(intent);
        // Reply text exists only for a direct reply. It is null for plain buttons.
        final CharSequence replyText = reply != null ? reply.getCharSequence(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY) : null;

        final JsonPushEventModel event = new JsonPushEventModel();
        event.setPush(push);
        if (push.getAps() != null) {
            event.setCategory(SettingsManager.getINSTANCE().getJsonPushCategory(push.getAps().getCategory()));
        }
        // A missing buttonId or actionType is passed on as -1.
        event.setButton(intent.getIntExtra("buttonId", -1), intent.getIntExtra("actionType", -1),
                replyText != null ? replyText.toString() : null);
        EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(event)));

        // The notification is removed only after the event is posted.
        ChaynsFirebaseMessagingService.removePushById(this, push.getPushId());
    }
}
