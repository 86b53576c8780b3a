/*
 * Receives Firebase data messages, turns the JSON under the "payload" key into a push model, skips
 * pushes whose uid was already handled, updates the launcher badge and posts an arrival event on
 * the app event bus. Unless the type says otherwise, it then posts an Android notification. Type
 * "1" pushes go through a shared timer first, and all other types are posted at once.
 * showNotificationInner reads the push settings to choose sound, vibration and channel, picks a
 * style or custom RemoteViews by API level and available icon, adds action buttons and refreshes a
 * group summary. Token methods store the Firebase token in preferences and ask SlitteDataService
 * to register it.
 */
package com.Renrivo.android.slitte.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.text.HtmlCompat;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Per-instance state (notificationManager, gson, uidList) serves the receive path. The static
 * helpers take the manager, Gson and context as parameters, so they can post notifications without
 * a service instance.
 */
public class ChaynsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ChaynsFirebaseMessaging";

    /**
     * Static, so every service instance shares one timer holder; deferred type "1" pushes from all
     * instances go through this one RequestHandler.
     */
    private static final RequestHandler m_requestHandlerBackground = new RequestHandler();

    /**
     * Every push notification and the summary built in updateSummary use this key, so on API 24+
     * the system bundles them under one summary.
     */
    private static final String NOTIFICATION_GROUP_KEY = "chayns®Notification";

    /**
     * Key of the RemoteInput attached to the direct-reply action; the typed text is stored in the
     * reply intent's results under this key.
     */
    public static final String DIRECT_REPLY_KEY = "DIRECT_REPLY_KEY";

    /**
     * Created lazily, and only on the fallback path of sendRegistrationToServer; later calls reuse
     * it.
     */
    private SlitteDataConnector m_sdcDataService;

    /**
     * Assigned in onMessageReceived only when the message has data. showNotification passes this
     * field on, so it must run after that assignment.
     */
    private NotificationManager notificationManager;

    private Gson gson = new Gson();
    /**
     * Uids already processed by this service instance; a repeated uid makes handlePayload return
     * before any badge, event or notification work. contains is a linear scan over this list.
     */
    private ArrayList<String> uidList = new ArrayList<>();

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Log.v(TAG, "From", new LogData().add("getFrom", message.getFrom()));

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // Must be set before handlePayload, because the notification path reads the field
            // rather than fetching the manager itself.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.v(TAG, "Message data payload: ", new LogData().add("data", message.getData()));

            // Only the "payload" entry drives processing; any other data keys are just logged
            // above.
            if (message.getData().containsKey("payload")) {
                handlePayload(getApplicationContext(), message.getData().get("payload"));
            }
        }

        // The notification part of a message is only logged here; no notification is built from it
        // in this class.
        if (message.getNotification() != null) {
            Log.v(TAG, "Message Notification Body: ", new LogData().add("body", message.getNotification().getBody()));
        }
    }

    /**
     * Firebase calls this when the device token changes; the new token is stored and registration
     * is requested again.
     */
    @Override
    public void onNewToken(final String token) {
        Log.v(TAG, "Refreshed token", new LogData().add("token", token));

        sendRegistrationToServer(token);
    }

    /**
     * Stores the token under the preference key that getTokenString and fetchToken also use, then
     * asks SlitteDataService for a PushRegistration request. startService can throw, for example
     * when the app may not start services from the background on newer Android versions. In that
     * case the token is sent directly through SlitteDataConnector.saveDeviceToken on a background
     * thread. A failure in that fallback is only logged.
     */
    private void sendRegistrationToServer(final String _strDeviceToken) {
        Preferences.setPreference(getApplicationContext(), "PREFERENCES_FIREBASE_TOKEN", _strDeviceToken);
        try {
            startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
        } catch (final Exception ex) {
            try {
                if (m_sdcDataService == null) {
                    m_sdcDataService = new SlitteDataConnector();
                }

                // Runs off the calling thread, so a network save does not block message delivery.
                TaskExecutor.executeAsynchronous(() -> m_sdcDataService.saveDeviceToken());
            } catch (final Exception ex_inner) {
                Log.e(TAG, "sendRegistrationToServer", new LogData().add("ex_message", ex_inner.getMessage()));
            }
        }
    }


    /**
     * Asynchronous: the listener runs after the instance id request completes. On failure or a
     * null result it returns without touching the stored token or requesting registration. On
     * success it stores the token and then starts the registration request, the same two steps as
     * sendRegistrationToServer but without its fallback.
     */
    public static void fetchToken(final Context _context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", new LogData().add("ex", task.getException()));
                return;
            }

            if (task.getResult() == null) {
                return;
            }

            Preferences.setPreference(_context, "PREFERENCES_FIREBASE_TOKEN", task.getResult().getToken());

            _context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
        });
    }

    /**
     * Any exception from deleteInstanceId is logged and swallowed, so callers get no signal that
     * deletion failed and the stored preference token is left as it was.
     */
    public static void deleteToken() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (final Exception ignore) {
            Log.w(TAG, "Failed to delete FirebaseInstance");
        }
    }

    /**
     * Returns the cached token or null. A null result also starts fetchToken, so the first call on
     * a fresh install returns null and a later call sees the value once the listener has stored
     * it.
     */
    public static String getTokenString(final Context _context) {
        final String strReturn = Preferences.getPreference(_context, "PREFERENCES_FIREBASE_TOKEN", null);

        if (strReturn == null) {
            fetchToken(_context);
        }

        return strReturn;
    }

    /**
     * Order: parse, dedupe by uid, badge, event bus, then the type decides whether and how a
     * notification is shown. The badge update and event post happen even for test and payment
     * pushes, which return later.
     */
    protected void handlePayload(Context context, final String strPayload) {
        Log.v(TAG, "PayLoad", new LogData().add("strPayload", strPayload));

        // Gson yields null for a null payload; in that case nothing at all happens for this
        // message.
        final JsonPushKeyModel push = gson.fromJson(strPayload, JsonPushKeyModel.class);
        if (push == null) {
            return;
        }
        // Must run before anything reads getPushId, which later serves as the notification id and
        // as the delete intent's extra.
        push.setPushId();
        JsonPushTp1Model tp1 = push.getTp1();

        // Only pushes with a non-empty tp1 uid are deduplicated; pushes without one are processed
        // every time they arrive.
        if (tp1 != null && tp1.getUid() != null && tp1.getUid().length() > 0) {
            String uid = tp1.getUid();
            if (uidList.contains(uid)) {
                return;
            } else {
                uidList.add(uid);
            }
        }

        final JsonPushAPSModel aps = push.getAps();
        final Context appContext = SlitteApp.Companion.getAppContext();
        // Badge rules: a negative value leaves the badge alone, 0 clears it and a positive value
        // sets it. For example badge 3 sets 3, 0 clears, and -1 skips the block entirely.
        if (aps != null) {
            if (aps.getBadge() > -1) {
                if (aps.getBadge() > 0) {
                    BadgeUtils.setBadge(appContext, aps.getBadge());
                } else {
                    BadgeUtils.clearBadge(appContext);
                }

                // While an activity is visible and the stored count differs from the pushed one, a
                // Suffixes data refresh is requested. Errors from startService are only printed.
                if (SlitteApp.Companion.isActivityInForeground() && UserManager.getINSTANCE().getBadgeCount() != aps.getBadge()) {
                    try {
                        appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Pushes with a tapp id are wrapped together with the push category resolved from
        // aps.category, or from null when aps is missing, and posted as JSON. All other pushes
        // post the raw payload string unchanged.
        if (tp1 != null && !TextUtils.isEmpty(tp1.getTappId())) {
            final String strCategory = aps != null ? aps.getCategory() : null;

            final JsonPushCategory jsonPushCategory = SettingsManager.getINSTANCE().getJsonPushCategory(strCategory);

            final JsonPushEventModel jsonPushEventModel = new JsonPushEventModel();
            jsonPushEventModel.setPush(push);
            jsonPushEventModel.setCategory(jsonPushCategory);

            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(jsonPushEventModel)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(strPayload));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The type string is semicolon separated: the first part selects the kind of push, the
        // optional second part carries a tapp name or a location id.
        String type = push.getT();

        String[] sTypes = null;
        if (type != null) {
            // Test pushes stop here, after the badge and event bus work and before any
            // notification or stored message.
            if (type.equalsIgnoreCase("testpush")) {
                return;
            }
            sTypes = type.split(";");
        }

        // A missing type or a PaymentNotification type ends processing without a notification.
        if (sTypes == null || sTypes[0] == null || sTypes[0].equals("PaymentNotification")) {
            //hier wird die Notification nicht angezeigt...
            return;
        }

        //entweder eine TappNAme ...z.B. ShowTapp;91958 oder eine LocationId z.B. 1;412
        long lLocID = -1;
        String strTappName = null;
        // Trace: "ShowTapp;X" sets strTappName to "X" and keeps lLocID at -1. "1;412" gives lLocID
        // 412. "1;abc" prints the NumberFormatException and keeps -1. A type with no ';' sets
        // neither.
        if (sTypes.length >= 2) {
            try {
                if (sTypes[0].equalsIgnoreCase("ShowTapp")) {
                    strTappName = sTypes[1];
                } else {
                    lLocID = Long.parseLong(sTypes[1]);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        final long lLocIDFin = lLocID;

        final String strTappNameFin = strTappName;
        final String typeFin = sTypes[0];
        // Non-news pushes are stored and shown at once, with high priority only while an activity
        // is in the foreground. Type "1" goes to the shared timer and is always shown without high
        // priority.
        if (!sTypes[0].equals("1")) {
            // Compares the whole type string; an exact "IntercomNoti" type is neither stored nor
            // indexed. The index is the count before adding, so the first stored push gets 0 and
            // the next gets 1.
            if (!type.equals("IntercomNoti")) {
                push.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                C2DMMessageManager.getInstance().addPushMessages(push);
            }
            this.showNotification(context, push, sTypes[0], lLocIDFin, strTappName, SlitteApp.Companion.isActivityInForeground(), true);
        } else {
            // news pushes are shown delayed in the background
            m_requestHandlerBackground.addTask(() -> {
                // Rechecked inside the deferred task against the push's own type, with a null
                // guard, before storing it, mirroring the immediate path.
                if (push.getT() != null && !push.getT().equals("IntercomNoti")) {
                    push.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(push);
                }
                ChaynsFirebaseMessagingService.this.showNotification(context, push, typeFin, lLocIDFin, strTappNameFin, false, true);
            });
        }
    }

    /**
     * Instance entry point: passes this service's manager and Gson, no substitute location (-1),
     * the normal channels, no extra intent, and null for only-alert-once so the builder default
     * stays.
     */
    public void showNotification(final Context context, final JsonPushKeyModel push, final String type, final long lLocID, final String strTappName, final boolean bPriorityHigh, final boolean bVibration) {
        showNotificationInner(context, notificationManager, gson, push, type, lLocID, strTappName, bPriorityHigh, bVibration, -1, false, null, null);
    }

    /**
     * Static so other callers can post push notifications with their own manager. Sound, vibration
     * and TTS flags come from the push settings, and bVibration is a master switch for all three.
     * The channel id picked here is written to preferences and read back when the notification is
     * built. A return before posting happens when a setting disables display, when a chat tapp
     * arrives while logged out, or for IntercomNoti.
     */
    public static void showNotificationInner(final Context context, final NotificationManager notificationManager, final Gson gson,
                                             final JsonPushKeyModel push, final String type, final long lLocID,
                                             final String strTappName, final boolean bPriorityHigh, final boolean bVibration, final int iSubstituteLocationID, final boolean bDetectBeaconChannel, final Intent _intent,
                                             final Boolean _bOnlyAlertOnce
    ) {
        Log.v(TAG, "showNotification");

        boolean bVibrate = false, bSound = false, bTTS = false;

        Intent intentProcess;
        // Text falls back to "" when aps is missing, so the length checks below never see null
        // from this path; the title may still be null.
        final String strText = push.getAps() != null ? push.getAps().getAlert() : "";
        final String strTitle = push.getTitle();

        int iLightColor;
        // Extras for PushProcessorService when the notification body is tapped. _intent's extras
        // are merged afterwards, so they overwrite any key of the same name set above.
        intentProcess = new Intent(context, PushProcessorService.class);
        intentProcess.putExtra("text", strText);
        intentProcess.putExtra("type", type);
        intentProcess.putExtra("tappname", strTappName);

        intentProcess.putExtra("jsonPush", gson.toJson(push));
        if (_intent != null) {
            intentProcess.putExtras(_intent);
        }

        // Added only when a location id was parsed; -1 means none.
        if (lLocID != -1) {
            intentProcess.putExtra("id", lLocID);
        }

        iLightColor = ColorManager.getINSTANCE().getColor(1.0F);

        // News pushes use push setting 1. If that setting is missing, sound and vibration stay
        // false; if it exists with display off, nothing is shown.
        if (type.equals("1") || type.contains("rss-Tapp") || (strTappName != null && strTappName.contains("91958"))) {
            final PushSetting pushSettingNews = SettingsManager.getINSTANCE().getPushSetting(1);
            if (pushSettingNews != null) {
                if (!pushSettingNews.isDisplay()) {
                    return;
                }
                bSound = pushSettingNews.isSound();
                bVibrate = pushSettingNews.isVibration();
            }
        } else if (strTappName != null && (strTappName.contains("251441") || strTappName.contains("58585"))) {
            if (!LoginManager.Companion.getInstance().isLoggedIn()) {
                return;
            }
            final PushSetting pushSettingChat = SettingsManager.getINSTANCE().getPushSetting(2);
            if (pushSettingChat != null) {
                if (!pushSettingChat.isDisplay()) {
                    return;
                }
                bSound = pushSettingChat.isSound();
                bVibrate = pushSettingChat.isVibration();
                bTTS = pushSettingChat.getVoice() != null ? pushSettingChat.getVoice() : false;
            }
        } else if (strTappName != null) {
            bSound = true;
            bVibrate = true;
        }

        // Stores the default channel id first; the branches below overwrite it.
        // createNotification, in this method and in updateSummary, reads the stored value back.
        Preferences.setPreference(context, "SELECTED_CHANNEL_ID", "channel_id1");

        // Channels exist only on API 26+. With sound the push goes to channel_id1 at default
        // importance, without sound to channel_id2 at low importance. Creating a channel whose id
        // already exists does not change its vibration settings, so those are fixed by the first
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!bDetectBeaconChannel) {
                final NotificationChannel highChannel = new NotificationChannel("channel_id1", "Main Channel", NotificationManager.IMPORTANCE_DEFAULT);
                final NotificationChannel lowChannel = new NotificationChannel("channel_id2", "Low Channel", NotificationManager.IMPORTANCE_LOW);

                if (bSound) {
                    if (bVibrate) {
                        highChannel.enableVibration(true);
                        // Alternates off and on durations in ms: wait 100, vibrate 200, wait 300,
                        // vibrate 400, wait 500.
                        long[] vibrationPattern = new long[]{100, 200, 300, 400, 500};
                        highChannel.setVibrationPattern(vibrationPattern);
                    }

                    notificationManager.createNotificationChannel(highChannel);
                } else {
                    if (bVibrate) {
                        lowChannel.enableVibration(true);
                        long[] vibrationPattern = new long[]{100, 200, 300, 400, 500};
                        lowChannel.setVibrationPattern(vibrationPattern);
                    }

                    Preferences.setPreference(context, "SELECTED_CHANNEL_ID", "channel_id2");
                    notificationManager.createNotificationChannel(lowChannel);
                }
            } else {
                // The beacon channel takes vibration from the bVibration argument rather than from
                // the push settings, and always uses default importance.
                final NotificationChannel detectBeaconChannel = new NotificationChannel(DetectBeaconService.Companion.getNotificationChannelId(), DetectBeaconService.Companion.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
                if (bVibration) {
                    detectBeaconChannel.enableVibration(true);
                    long[] vibrationPattern = new long[]{100, 200, 300, 400, 500};
                    detectBeaconChannel.setVibrationPattern(vibrationPattern);
                }

                Preferences.setPreference(context, "SELECTED_CHANNEL_ID", DetectBeaconService.Companion.getNotificationChannelId());
                notificationManager.createNotificationChannel(detectBeaconChannel);
            }

        } else {
            // Below API 26 no channel is created; only the stored id changes, so the builder
            // receives the beacon id for the summary lookup.
            if (bDetectBeaconChannel) {
                Preferences.setPreference(context, "SELECTED_CHANNEL_ID", DetectBeaconService.Companion.getNotificationChannelId());
            }
        }

        final JsonPushTp1Model.JsonPushTp1Icon tp1Icon = push.getTp1() != null ? push.getTp1().getImage() : null;
        final String strIconUrl = tp1Icon != null ? tp1Icon.getUrl() : null;

        Bitmap bmpIcon = null;
        NotificationCompat.Style notificationStyle = null;

        boolean needNotificationBuilder = false;

        // Icon choice: a downloaded tp1 image first, then the location logo, then the bundled
        // icon. On API 24+ most paths end in custom RemoteViews (needNotificationBuilder), and
        // below 24 in BigText or BigPicture styles. The download blocks the calling thread.
        if (strIconUrl != null && strIconUrl.length() > 0) {
            bmpIcon = getBitmapFromURL(strIconUrl);
            // Image type 1 is cropped to a circle. Type 0 keeps its shape and is the only type
            // that can get BigPictureStyle.
            if (bmpIcon != null && tp1Icon.getType() == 1) {
                bmpIcon = getCircularBitmap(bmpIcon);
            }

            if (bmpIcon != null) {
                // location icon as large icon of the big picture
                final String strLocationId = push.getTp1().getLocationId();
                // The text limit drops to 50 when a location logo is found. Example: a 55
                // character text with a logo fails 55 < 50 and goes to BigText or custom views,
                // while without a logo 55 < 60 selects BigPictureStyle.
                int maxTextLength = 60;
                Bitmap bmLogo = null;
                if (strLocationId != null) {
                    // The location id must be a decimal int; parseInt throws NumberFormatException
                    // otherwise, and nothing in this method catches it.
                    final MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                    if (myChaynsPushData != null) {
                        maxTextLength = 50;
                        bmLogo = ChaynsFirebaseMessagingService.getBitmapFromURL(myChaynsPushData.getIconUrl());
                    }
                }

                if (tp1Icon.getType() == 0) {
                    if (strText.length() < maxTextLength) {
                        //  Landscape
                        notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(bmpIcon).bigLargeIcon(bmLogo);
                    } else if (Build.VERSION.SDK_INT < 24) {
                        //  BigText
                        notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                    } else {
                        //  Landscape und Portrait
                        needNotificationBuilder = true;
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 24) {
                        //  BigText Kreis Icon
                        notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                    } else {
                        //  Landscape und Portrait Kreis Icon
                        needNotificationBuilder = true;
                    }
                }
            } else {
                // The image download failed, so the location logo is tried instead. When no push
                // data exists for the location, API 24+ uses custom views without a bitmap and
                // older versions get no style at all.
                final String strLocationId = push.getTp1().getLocationId();
                if (strLocationId != null) {
                    final MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                    if (myChaynsPushData != null) {
                        bmpIcon = ChaynsFirebaseMessagingService.getBitmapFromURL(myChaynsPushData.getIconUrl());
                        if (Build.VERSION.SDK_INT < 24) {
                            notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                        } else {
                            needNotificationBuilder = true;
                        }
                    } else {
                        needNotificationBuilder = true;
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 24) {
                        bmpIcon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96);
                    } else {
                        needNotificationBuilder = true;
                    }
                }
            }
        } else {
            // Without an image URL the location comes from tp1, or from iSubstituteLocationID only
            // when tp1 is absent and that id is positive. Example: tp1 null with substitute 42
            // gives "42", while tp1 present with a null location id gives null.
            final String strLocationId = (push.getTp1() != null ? push.getTp1().getLocationId() : (iSubstituteLocationID > 0 ? "" + iSubstituteLocationID : null));
            if (strLocationId != null) {
                final MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                if (myChaynsPushData != null) {
                    bmpIcon = ChaynsFirebaseMessagingService.getBitmapFromURL(myChaynsPushData.getIconUrl());
                    if (Build.VERSION.SDK_INT < 24) {
                        notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                    } else {
                        notificationStyle = null;
                        needNotificationBuilder = true;
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 24) {
                        notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                    } else {
                        needNotificationBuilder = true;
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < 24) {
                    bmpIcon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96);
                    notificationStyle = new NotificationCompat.BigTextStyle().bigText(strText);
                } else {
                    needNotificationBuilder = true;
                }
            }
        }

        RemoteViews bigContent = null;
        RemoteViews content = null;
        // Builds collapsed and expanded layouts, each in a landscape and a portrait variant. The
        // two-argument RemoteViews constructor lets the system pick the variant that matches the
        // current orientation. The text is HTML-parsed in legacy mode.
        if (Build.VERSION.SDK_INT >= 24 && needNotificationBuilder) {
            int notificationCount = notificationManager.getActiveNotifications().length;

            RemoteViews messageLandscape = new RemoteViews(context.getPackageName(), R.layout.notification_group_message);
            messageLandscape.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(strText, HtmlCompat.FROM_HTML_MODE_LEGACY));
            RemoteViews contentPortrait = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed_portrait);
            contentPortrait.addView(R.id.notification_group_messages_container, messageLandscape);
            if (bmpIcon != null) {
                contentPortrait.setImageViewBitmap(R.id.notification_message_image, bmpIcon);
            } else {
                // With no bitmap, the icontransparence integer resource chooses between the two
                // bundled push drawables; the same rule repeats for each layout and for the small
                // icon in createNotification.
                int iconTransparency = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence);
                if (iconTransparency == 1) {
                    contentPortrait.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else {
                    contentPortrait.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
                }
            }
            contentPortrait.setTextViewText(R.id.message_title, strTitle);
            RemoteViews contentLandscape = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed_landscape);
            contentLandscape.addView(R.id.notification_group_messages_container, messageLandscape);
            if (bmpIcon != null) {
                contentLandscape.setImageViewBitmap(R.id.notification_message_image, bmpIcon);
            } else {
                int iconTransparency = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence);
                if (iconTransparency == 1) {
                    contentLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else {
                    contentLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
                }
            }
            contentLandscape.setTextViewText(R.id.message_title, strTitle);

            RemoteViews bigMessageLandscape = new RemoteViews(context.getPackageName(), R.layout.notification_message);
            bigMessageLandscape.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(strText, HtmlCompat.FROM_HTML_MODE_LEGACY));
            RemoteViews bigContentPortrait = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_portrait);
            bigContentPortrait.addView(R.id.notification_group_messages_container, bigMessageLandscape);

            if (bmpIcon != null) {
                bigContentPortrait.setImageViewBitmap(R.id.notification_message_image, bmpIcon);
            } else {
                int iconTransparency = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence);
                if (iconTransparency == 1) {
                    bigContentPortrait.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else {
                    bigContentPortrait.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
                }
            }
            bigContentPortrait.setTextViewText(R.id.message_title, strTitle);

            RemoteViews bigContentLandscape = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_landscape);
            bigContentLandscape.addView(R.id.notification_group_messages_container, bigMessageLandscape);
            if (bmpIcon != null) {
                bigContentLandscape.setImageViewBitmap(R.id.notification_message_image, bmpIcon);
            } else {
                int iconTransparency = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence);
                if (iconTransparency == 1) {
                    bigContentLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else {
                    bigContentLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
                }
            }
            bigContentLandscape.setTextViewText(R.id.message_title, strTitle);

            // Landscape first, portrait second, as that constructor expects.
            bigContent = new RemoteViews(bigContentLandscape, bigContentPortrait);
            content = new RemoteViews(contentLandscape, contentPortrait);

            // Keeps the system header and actions around the custom views instead of letting them
            // fill the whole notification.
            notificationStyle = new NotificationCompat.DecoratedCustomViewStyle();
        }

        //Vibration
        long[] vibrationPattern = null;
        // bVibration gates vibration, TTS and sound alike. {0, 100} means no delay and one 100 ms
        // buzz; on API 26+ the channel's pattern governs instead.
        if (bVibration) {
            if (bVibrate) {
                vibrationPattern = new long[]{0, 100};
            }

            if (bTTS) {
                final AudioManager manager = (AudioManager) SlitteApp.Companion.getAppContext().getSystemService(Context.AUDIO_SERVICE);

                // Speaks the text only in normal ringer mode; silent and vibrate modes skip
                // speech.
                if (manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    TextToSpeechManager.getInstance(SlitteApp.Companion.getAppContext().getApplicationContext()).speakMessage(strText);
                }
            }
        }

        //Sound
        Uri soundUrl = null;
        if (bVibration) {
            if (bSound) {
                // The sound name from aps is mapped to a bundled resource; an empty name yields
                // null, which means no sound.
                soundUrl = getSound(context, push.getAps() != null ? push.getAps().getSound() : null);
            }
        }

        // Compares only the first type part. IntercomNoti returns after channel setup, possible
        // speech and the sound lookup, but before anything is posted.
        if (type.equalsIgnoreCase("IntercomNoti")) {
            return;
        }

        PendingIntent piProcess;

        final ArrayList<NotificationCompat.Action> pushActionList = new ArrayList<>();
        NotificationCompat.Action actionInput = null;

        if ((push != null) && (push.getTp1() != null)) {
            if ((push.getTp1().getTappId() != null) && (!TextUtils.isEmpty(push.getTp1().getTappId()))) {
                intentProcess.putExtra("tappId", push.getTp1().getTappId());
            }

            // Buttons need tp1 actions, aps and a non-empty category. The action whose button id
            // is -1 supplies the body tap's actionType.
            if ((push.getTp1().getActions() != null) && (push.getAps() != null) && (!TextUtils.isEmpty(push.getAps().getCategory()))) {
                for (final JsonPushAModel jsonPushAModel : push.getTp1().getActions()) {
                    if (jsonPushAModel.getButtonId() == -1) {
                        intentProcess.putExtra("actionType", jsonPushAModel.getActionType());
                        break;
                    }
                }

                final String strCategory = push.getAps().getCategory();
                final PushCategory category = SettingsManager.getINSTANCE().getPushCategory(strCategory);
                if ((category != null) && (category.getButtons() != null)) {
                    // When a text input is configured (API 24+), a direct-reply action is built
                    // for the first category button and posted with the notification below.
                    if (!TextUtils.isEmpty(category.getTextInput()) && Build.VERSION.SDK_INT >= 24) {
                        final RemoteInput remoteInput = new RemoteInput.Builder(DIRECT_REPLY_KEY).setLabel(category.getTextInput()).build();

                        // The direct-reply path uses only the first category button, so the
                        // category needs at least one button here.
                        final int iButtonId = category.getButtons().get(0).getId();
                        // Stays -1 when no push action matches the button id.
                        int iActionType = -1;
                        for (final JsonPushAModel jsonPushAModel : push.getTp1().getActions()) {
                            if (jsonPushAModel.getButtonId() == iButtonId) {
                                iActionType = jsonPushAModel.getActionType();
                                break;
                            }
                        }

                        Intent intentInputProcess = new Intent(context, PushProcessorService.class);
                        intentInputProcess.putExtra("text", strText);
                        intentInputProcess.putExtra("type", type);
                        intentInputProcess.putExtra("tappname", strTappName);

                        intentInputProcess.putExtra("buttonId", iButtonId);
                        intentInputProcess.putExtra("actionType", iActionType);

                        intentInputProcess.putExtra("jsonPush", gson.toJson(push));
                        intentInputProcess.setAction("buttonId" + iButtonId);

                        // The request code comes from the current time, which repeats within a
                        // millisecond. With flags 0, an equal intent and request code would reuse
                        // the old extras, so each button intent carries its own action and never
                        // equals the body's intent or another button's.
                        piProcess = PendingIntent.getService(context, (int) System.currentTimeMillis(), intentInputProcess, 0);

                        // Icon -1 and the category's input label; the RemoteInput is attached so
                        // the reply text reaches PushProcessorService with this intent.
                        actionInput = new NotificationCompat.Action.Builder(-1, category.getTextInput(), piProcess).addRemoteInput(remoteInput).build();
                    } else {
                        // One action per category button. Each button's intent carries action
                        // "buttonId" plus its id, so buttons with different ids get different
                        // PendingIntents.
                        for (final PushCategoryButton button : category.getButtons()) {
                            final int iButtonId = button.getId();
                            int iActionType = -1;
                            for (final JsonPushAModel jsonPushAModel : push.getTp1().getActions()) {
                                if (jsonPushAModel.getButtonId() == iButtonId) {
                                    iActionType = jsonPushAModel.getActionType();
                                    break;
                                }
                            }

                            Intent intentInputProcess = new Intent(context, PushProcessorService.class);
                            intentInputProcess.putExtra("text", strText);
                            intentInputProcess.putExtra("type", type);
                            intentInputProcess.putExtra("tappname", strTappName);

                            intentInputProcess.putExtra("buttonId", iButtonId);
                            intentInputProcess.putExtra("actionType", iActionType);

                            intentInputProcess.putExtra("jsonPush", gson.toJson(push));
                            intentInputProcess.setAction("buttonId" + iButtonId);

                            piProcess = PendingIntent.getService(context, (int) System.currentTimeMillis(), intentInputProcess, 0);

                            // Icon -1, so the button shows only its title.
                            final NotificationCompat.Action action = new NotificationCompat.Action(-1, button.getTitle(), piProcess);

                            pushActionList.add(action);
                        }
                    }
                }
            }
        }

        // Created last. The body intent has no action set, which keeps it distinct from the button
        // intents that share its target service.
        piProcess = PendingIntent.getService(context, (int) System.currentTimeMillis(), intentProcess, 0);

        // Carries the push id. createNotification uses that id as the broadcast request code, so
        // each notification gets its own delete intent and extras.
        final Intent delete = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
        delete.putExtra("INTENT_EXTRA_NOTIFICATION_ID", push.getPushId());

        // The channel id is read back from the preference written above; if none was written,
        // channel_id1 is used.
        final Notification notification = createNotification(context, Preferences.getPreference(context, "SELECTED_CHANNEL_ID", "channel_id1"), piProcess, delete, push.getPushId(), actionInput, pushActionList, strText, strTitle, _bOnlyAlertOnce, bPriorityHigh, notificationStyle, bmpIcon, bigContent, content, vibrationPattern, soundUrl, false, NOTIFICATION_GROUP_KEY);

        // The push id is the notification id, so a push with the same id replaces the earlier
        // notification.
        notificationManager.notify(push.getPushId(), notification);

        // Counted once per posted notification; returns earlier in the method skip it.
        C2DMMessageManager.getInstance().addNotificationCounter();

        // Refreshed after every post so the group count reflects the new notification.
        updateSummary(context);
    }

    /**
     * Cancels one notification by id; a null manager makes this a no-op.
     */
    public static void removePushById(Context context, final int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(id);
    }

    /**
     * API 24+ only. The count subtracts one from the active notifications for the summary itself.
     * Example: two pushes plus the summary active gives 3 - 1 = 2 and the plural text with "2". A
     * count of exactly 1 replaces both placeholders with the singular strings.
     */
    public static void updateSummary(final Context _context) {
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        //summary
        final int notificationCount = notificationManager.getActiveNotifications().length - 1;
        final String strSummaryTitle = _context.getResources().getString(R.string.push_notification_summary_title);
        String strTitle;

        if (notificationCount == 1) {
            strTitle = strSummaryTitle.replace("##MessageCount", _context.getResources().getString(R.string.push_notification_summary_title_message_count_singular)).replace("##message", _context.getResources().getString(R.string.push_notification_summary_title_message_singular));
        } else {
            strTitle = strSummaryTitle.replace("##MessageCount", String.valueOf(notificationCount)).replace("##message", _context.getResources().getString(R.string.push_notification_summary_title_message_plural));
        }

        NotificationCompat.Style notificationStyle = null;
        // InboxStyle with the count text only when at least one push is counted; otherwise the
        // summary has no style.
        if (notificationCount > 0) {
            notificationStyle = new NotificationCompat.InboxStyle().setSummaryText(strTitle);
        }

        final Intent delete = new Intent(_context, ClearNotificationCounterBroadcastReceiver.class);

        // A fixed id, so each update replaces the previous summary. It has no content intent, no
        // text or title, and the summary flag set, and it shares the group key and the stored
        // channel id.
        final Notification notification = createNotification(_context, Preferences.getPreference(_context, "SELECTED_CHANNEL_ID", "channel_id1"), null, delete, 6515, null, null, null, null, null, false, notificationStyle, null, null, null, null, null, true, NOTIFICATION_GROUP_KEY);

        notificationManager.notify(6515, notification);
    }


    /**
     * Assembles a notification from optional parts: each null argument skips its setter, so the
     * summary and the pushes share this builder code. bOnlyAlertOnce is a Boolean so null can
     * leave the builder default in place.
     */
    private static Notification createNotification(final Context context, final String strChannelId, final PendingIntent piOpen, final Intent delete, final int iID, final NotificationCompat.Action actionInput, final ArrayList<NotificationCompat.Action> arrButtons, final String strTicker, final String strTitle, final Boolean bOnlyAlertOnce, final boolean bPriorityHigh, final NotificationCompat.Style style, final Bitmap bmoLargeIcon, final RemoteViews bigContent, final RemoteViews contentLandscape, final long[] vibrationPattern, final Uri soundUrl, final boolean bIsSummary, final String strGroupKey) {

        // The "when" timestamp is the current time in ms.
        Time now = new Time();
        now.setToNow();
        final long when = now.toMillis(true);

        final NotificationCompat.Builder contentInnerBuilder = new NotificationCompat.Builder(context, strChannelId);
        final int iPushIcon;
        int iconTransparency = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence);
        if (iconTransparency == 1) {
            iPushIcon = R.drawable.push;
            contentInnerBuilder.setSmallIcon(iPushIcon);
        } else {
            iPushIcon = R.drawable.push_chayns;
            contentInnerBuilder.setSmallIcon(iPushIcon);
        }

        int iLightColor;
        iLightColor = ColorManager.getINSTANCE().getColor(1.0F);

        // Lights on 500 ms and off 5000 ms in the theme color; on API 26+ the channel controls
        // lights instead.
        contentInnerBuilder.setLights(iLightColor, 500, 5000);
        contentInnerBuilder.setGroupSummary(bIsSummary);
        contentInnerBuilder.setGroup(strGroupKey);
        contentInnerBuilder.setAutoCancel(true);
        contentInnerBuilder.setWhen(when);
        // Request code iID keeps each notification's delete PendingIntent separate; with the same
        // code and an equal intent, flags 0 would reuse the older extras.
        contentInnerBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, iID, delete, 0));
        contentInnerBuilder.setSound(soundUrl);

        int color;
        color = ColorManager.getINSTANCE().getColor(1.0F);

        contentInnerBuilder.setColor(color);

        // Text is parsed as HTML for both content text and ticker, using Html below API 24 and
        // HtmlCompat legacy mode from 24 on.
        if (strTicker != null) {
            if (Build.VERSION.SDK_INT < 24) {
                contentInnerBuilder.setContentText(Html.fromHtml(strTicker));
                //noinspection deprecation
                contentInnerBuilder.setTicker(Html.fromHtml(strTicker));
            } else {
                contentInnerBuilder.setContentText(HtmlCompat.fromHtml(strTicker, HtmlCompat.FROM_HTML_MODE_LEGACY));
                contentInnerBuilder.setTicker(HtmlCompat.fromHtml(strTicker, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        if (piOpen != null) {
            contentInnerBuilder.setContentIntent(piOpen);
        }

        if (bigContent != null) {
            contentInnerBuilder.setCustomBigContentView(bigContent);
        }
        if (contentLandscape != null) {
            contentInnerBuilder.setCustomContentView(contentLandscape);
        }
        if (style != null) {
            contentInnerBuilder.setStyle(style);
        }

        // Large icon only below API 24; on 24+ the bitmap is shown inside the custom views
        // instead.
        if (bmoLargeIcon != null) {
            if (Build.VERSION.SDK_INT < 24) {
                contentInnerBuilder.setLargeIcon(bmoLargeIcon);
            }
        }
        if (actionInput != null) {
            contentInnerBuilder.addAction(actionInput);
        }

        if (strTitle != null) {
            contentInnerBuilder.setContentTitle(strTitle);
        }

        if (bOnlyAlertOnce != null) {
            contentInnerBuilder.setOnlyAlertOnce(bOnlyAlertOnce);
        }

        if (bPriorityHigh) {
            contentInnerBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (vibrationPattern != null) {
            contentInnerBuilder.setVibrate(vibrationPattern);
        }

        //Push Actions
        if (arrButtons != null) {
            // Buttons are re-added from their icon, title and intent, the same parts they were
            // built from.
            for (NotificationCompat.Action action : arrButtons) {
                contentInnerBuilder.addAction(action.getIcon(), action.getTitle(), action.getActionIntent());
            }
        }

        return contentInnerBuilder.build();
    }

    /**
     * Maps a push sound name, case-insensitively, to a bundled raw resource. Any other non-empty
     * name keeps new_notification, and an empty or null name returns null for no sound. Example:
     * "BOOKING.caf" selects buchung. The result is an android.resource URI made of package name
     * and resource id.
     */
    private static Uri getSound(Context context, String strPush) {

        int iResultRessource = R.raw.new_notification;

        if (TextUtils.isEmpty(strPush)) {
            Log.v(TAG, "Kein Push Sound!");
            return null;
        }

        if (strPush.equalsIgnoreCase("x.caf")) {
            iResultRessource = R.raw.tor;
        } else if (strPush.equalsIgnoreCase("y.caf")) {
            iResultRessource = R.raw.gegentor;
        } else if (strPush.equalsIgnoreCase("z.caf")) {
            iResultRessource = R.raw.pfiff;
        } else if (strPush.equalsIgnoreCase("i.caf") || strPush.equalsIgnoreCase("intercom.caf")) {
            iResultRessource = R.raw.intercom;
        } else if (strPush.equalsIgnoreCase("b.caf") || strPush.equalsIgnoreCase("buchung.caf") || strPush.equalsIgnoreCase("booking.caf")) {
            iResultRessource = R.raw.buchung;
        }

        return Uri.parse("android.resource://" + context.getPackageName() + "/" + iResultRessource);
    }

    /**
     * Blocking network call on the calling thread. It returns null on IOException, which includes
     * a malformed URL, and BitmapFactory also returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(final String _strUrl) {
        try {
            URL url = new URL(_strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The output is a square with side min(width, height). A circle of radius side/2 is filled,
     * then SRC_IN draws the bitmap only where the circle has alpha. The source and destination
     * rects equal the full bitmap, so it is drawn unscaled and cut to the top-left square.
     * Example: 200x100 gives a 100x100 circle from the left half; with an odd side such as 101,
     * the integer division gives a radius of 50.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;

        int width;
        int height;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            width = bitmap.getHeight();
            height = bitmap.getHeight();
        } else {
            width = bitmap.getWidth();
            height = bitmap.getWidth();
        }

        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        // Only the alpha of this fill matters: SRC_IN keeps source pixels in proportion to the
        // destination alpha, and the color itself is replaced.
        final int COLOR = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final float roundPx = width / 2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(COLOR);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Delays deferred type "1" pushes on daemon timers so they run off the messaging thread.
     */
    private static class RequestHandler {

        private Timer m_timer;
        private long m_lRandomTime;

        RequestHandler() {
            Log.v(TAG, "RequestHandler");
            // Random whole number of seconds from 15 to 59, since nextInt(45) yields 0 to 44.
            m_lRandomTime = 15 + new Random().nextInt((60 - 15));
        }

        /**
         * Hands the previous timer to StaticMethods.stopTimer before replacing it, then schedules
         * the task on a new daemon timer after 1000 ms. A task still pending on the old timer runs
         * only if that timer keeps running.
         */
        void addTask(final Runnable _task) {
            Log.v(TAG, "addTask");
            StaticMethods.stopTimer(m_timer);
            m_timer = new Timer(true);
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RequestHandler.this.executeTask(_task);
                }
            }, 1000 * 1);
        }

        /**
         * Runs the task on a new daemon timer thread after 10 ms, then runs it synchronously
         * through TaskExecutor and stops that thread.
         */
        void executeTask(final Runnable _task) {
            Log.v(TAG, "Random Time", new LogData().add("m_lRandomTime", 1000 * m_lRandomTime));

            final Timer randomTimer = new Timer(true);
            randomTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TaskExecutor.executeSynchronous(_task);
                    randomTimer.cancel();
                }
            }, 10);
        }
    }
}
