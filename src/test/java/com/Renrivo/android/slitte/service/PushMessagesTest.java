package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.core.app.RemoteInput;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.slitte.AppTestSupport;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backendstub.BackendServer;

/** Push messages through the service, their notifications, tap and dismiss; token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onPush only while the test is registered on the EventBus.
     */
    private final List<String> events = new ArrayList<>();
    private ChaynsFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        // A fresh service for every test.
        service = Robolectric.buildService(ChaynsFirebaseMessagingService.class).create().get();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Subscribe
    public void onPush(OnPushArrivedEvent event) {
        events.add(event.getPushMessage());
    }

    /**
     * The default alert carries HTML. The notification shows it stripped ("Hi there"), while
     * speech reads it as sent.
     */
    private void push(String t, String uid, String aps, String tp1) {
        push(t, uid, aps, tp1, "<b>Hi</b> there");
    }

    /**
     * aps and tp1 are spliced in after the alert and uid, so they begin with a comma. Nothing is
     * escaped, so no argument may contain a double quote. For example, push("1;412","n2","","")
     * gives {"t":"1;412","title":"Hello","aps":{"alert":"<b>Hi</b> there"},"tp1":{"uid":"n2"}}.
     */
    private void push(String t, String uid, String aps, String tp1, String alert) {
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("payload", "{\"t\":\"" + t
                + "\",\"title\":\"Hello\",\"aps\":{\"alert\":\"" + alert + "\"" + aps + "},\"tp1\":{\"uid\":\"" + uid + "\"" + tp1 + "}}"), null));
    }

    /**
     * The notification id is uid.hashCode(), so a repeated uid replaces the earlier one.
     */
    private Notification posted(String uid) {
        return shadowOf(manager).getNotification(uid.hashCode());
    }

    private static void run(Class<? extends Service> type, Intent intent) {
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Settings are stored per push type id; voice may be null.
     */
    private static void setting(int id, boolean display, boolean sound, Boolean voice) {
        PushSetting setting = new PushSetting();
        setting.setId(id);
        setting.setDisplay(display);
        setting.setSound(sound);
        setting.setVoice(voice);
        SettingsManager.getINSTANCE().savePushSetting(setting);
    }

    private Uri raw(int id) {
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    @Test
    public void tappPushNotifiesReachesPagesOpensTappAndIsDismissed() throws Exception {
        SlitteActivity activity = AppTestSupport.start();
        int stored = C2DMMessageManager.getInstance().getAllNotifications().size();
        int counter = C2DMMessageManager.getInstance().getNotificationCounter();
        // A home app with a BADGE_COUNT_UPDATE receiver is registered, so the badge broadcast has
        // a target.
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        push("ShowTapp;1002", "u1", ",\"badge\":9", ",\"tappId\":\"1002\"");
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(9, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));

        Notification n = posted("u1");
        assertEquals("channel_id1", n.getChannelId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(manager.getNotificationChannel("channel_id1").shouldVibrate());
        assertEquals(stored + 1, C2DMMessageManager.getInstance().getAllNotifications().size());
        assertEquals(counter + 1, C2DMMessageManager.getInstance().getNotificationCounter());
        List<Intent> requests = shadowOf(app).getAllStartedServices();
        // A tapp push also queues a Suffixes data request.
        assertEquals("Suffixes", requests.get(requests.size() - 1).getStringExtra("DATA_TYPE"));
        // 6515 holds the group summary, as soundsAndSummaryTitle reads it.
        assertNotNull(shadowOf(manager).getNotification(6515));
        shadowOf(Looper.getMainLooper()).idle();
        NewURLFragment page = (NewURLFragment) activity.getNavigationManager().getCurrentFragment();
        String script = shadowOf(page.getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'chaynsPush'") && script.contains("\"uid\":\"u1\""));

        // A tap on the notification runs PushProcessorService, which opens the activity at tapp
        // 1002.
        run(PushProcessorService.class, shadowOf(n.contentIntent).getSavedIntent());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(1002, open.getIntExtra("INTENT_FRAGMENT_TAPPID", 0));
        NewURLFragment shown = (NewURLFragment) AppTestSupport.start(open).getNavigationManager().getCurrentFragment();
        // The query is cut off; only the tapp url is compared.
        assertEquals("https://tapps.backend.example/events", shadowOf(shown.getWebView()).getLastLoadedUrl().split("\\?")[0]);

        // Dismissing takes the counter back to where it was.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(counter, C2DMMessageManager.getInstance().getNotificationCounter());

        // A zero badge is broadcast too.
        push("ShowTapp;1002", "u1b", ",\"badge\":0", ",\"tappId\":\"1002\"");
        badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void newsChatAndIgnoredPushes() throws Exception {
        // Type 1 with display off posts nothing.
        setting(1, false, true, null);
        push("ShowTapp;91958", "n1", "", "");
        assertNull(posted("n1"));
        setting(1, true, false, null);
        push("1;412", "n2", "", "");
        assertNull(posted("n2"));
        // With display on, the notification is posted off the test thread. This polls up to 150 ×
        // 100 ms = 15 s.
        for (int i = 0; i < 150 && posted("n2") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("channel_id2", posted("n2").getChannelId());
        // The number after ";" is passed as a long "id"; for "7;abc" none is set.
        assertEquals(412L, shadowOf(posted("n2").contentIntent).getSavedIntent().getLongExtra("id", -1));
        push("7;abc", "n3", "", "");
        assertFalse(shadowOf(posted("n3").contentIntent).getSavedIntent().hasExtra("id"));

        // This push type shows nothing until a web token is stored and setting 2 allows it.
        push("ShowTapp;251441", "c1", "", "");
        assertNull(posted("c1"));
        Preferences.setPreference(app, "PREF_WEB_TOKEN", "token");
        setting(2, true, true, true);
        push("ShowTapp;251441", "c2", "", "");
        assertNotNull(posted("c2"));
        // The shadow never initialises the engine, so onInit is fired by hand to let queued text
        // be spoken.
        TextToSpeech speech = ReflectionHelpers.getField(TextToSpeechManager.getInstance(app), "textToSpeech");
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("<b>Hi</b> there", shadowOf(speech).getLastSpokenText());

        int count = shadowOf(manager).size();
        int stored = C2DMMessageManager.getInstance().getAllNotifications().size();
        // These types, and a uid already used, add no notification and nothing stored.
        push("testpush", "t1", "", "");
        push("PaymentNotification", "p1", "", "");
        push("ShowTapp;1003", "c2", "", "");
        assertEquals(count, shadowOf(manager).size());
        assertEquals(stored, C2DMMessageManager.getInstance().getAllNotifications().size());
    }

    @Test
    public void tappPushWithoutApsReachesPagesAndIsShown() {
        EventBus.getInstance().register(this);
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("payload",
                "{\"t\":\"ShowTapp;1002\",\"title\":\"Hello\",\"tp1\":{\"uid\":\"a1\",\"tappId\":\"1002\"}}"), null));
        EventBus.getInstance().unregister(this);
        assertTrue(events.get(0), events.get(0).contains("\"uid\":\"a1\""));
        assertEquals("Hello", posted("a1").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void soundsAndSummaryTitle() {
        // Below API 26 the sound goes on the notification instead of a channel, so SDK_INT is
        // forced to 25. An empty name gives no sound.
        String[] sounds = {"x.caf", "y.caf", "z.caf", "intercom.caf", "booking.caf", "other.caf", ""};
        Uri[] expected = {raw(R.raw.tor), raw(R.raw.gegentor), raw(R.raw.pfiff), raw(R.raw.intercom), raw(R.raw.buchung), raw(R.raw.new_notification), null};
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            for (int i = 0; i < sounds.length; i++) {
                push("ShowTapp;1003", "s" + i, ",\"sound\":\"" + sounds[i] + "\"", "");
                assertEquals(sounds[i], expected[i], posted("s" + i).sound);
            }
        } finally {
            // SDK_INT is static and would leak into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Starting empty, the summary counts only the pushes below: 2, then 1 after both are
        // cancelled.
        manager.cancelAll();
        push("ShowTapp;1003", "a", "", "");
        push("ShowTapp;1003", "b", "", "");
        assertEquals("2 new messages", shadowOf(manager).getNotification(6515).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        manager.cancel("a".hashCode());
        manager.cancel("b".hashCode());
        push("ShowTapp;1003", "c", "", "");
        assertEquals("One new message", shadowOf(manager).getNotification(6515).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void imagesGivePictureCustomViewsOrRoundIcon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes any free port; the url below reads it back.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/i.png";
        try {
            // Type 0 with a short alert gives a big picture. An 80-character alert or type 1 gives
            // a custom big view instead.
            push("ShowTapp;1003", "i1", "", ",\"image\":{\"url\":\"" + url + "\",\"type\":0}");
            assertNotNull(posted("i1").extras.get(Notification.EXTRA_PICTURE));
            push("ShowTapp;1003", "i2", "", ",\"image\":{\"url\":\"" + url + "\",\"type\":0}", "long text ".repeat(8));
            assertNull(posted("i2").extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(posted("i2").bigContentView);
            push("ShowTapp;1003", "i3", "", ",\"image\":{\"url\":\"" + url + "\",\"type\":1}");
            assertNull(posted("i3").extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(posted("i3").bigContentView);
        } finally {
            images.stop(0);
        }
    }

    @Test
    // instrumented, the service reads Robolectric's paused clock: all its PendingIntents share one millisecond
    @Config(instrumentedPackages = "com.Renrivo.android.slitte.service")
    public void categoryButtonsAndDirectReply() {
        // The vote category replaces the buttons; the second, Decline, carries buttonId 12.
        String actions = ",\"actions\":[{\"buttonId\":11,\"actionType\":5},{\"buttonId\":21,\"actionType\":6}]";
        push("ShowTapp;1003", "v1", ",\"category\":\"vote\"", actions);
        Notification vote = posted("v1");
        assertEquals(2, vote.actions.length);
        assertEquals("Decline", vote.actions[1].title);
        assertEquals(12, shadowOf(vote.actions[1].actionIntent).getSavedIntent().getIntExtra("buttonId", -1));

        // In the talk category the first action becomes a direct reply. The typed text reaches the
        // page with that action's ids, and the notification is removed.
        push("ShowTapp;1003", "r1", ",\"category\":\"talk\"", actions);
        Notification.Action reply = posted("r1").actions[0];
        assertEquals("Your answer", reply.title);
        Intent answer = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle text = new Bundle();
        text.putCharSequence(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY, "See you");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY).build()}, answer, text);
        EventBus.getInstance().register(this);
        run(PushProcessorService.class, answer);
        EventBus.getInstance().unregister(this);
        assertTrue(events.get(0), events.get(0).contains("\"buttonId\":21,\"actionType\":6,\"replyText\":\"See you\""));
        assertNull(posted("r1"));
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        BackendServer server = new BackendServer().start();
        try {
            Preferences.setPreference(app, "PREF_BACKEND_URL", server.baseUrl());
            // The token is saved and a data request queued; the service is run here and uploads
            // asynchronously.
            service.onNewToken("tok-1");
            run(SlitteDataService.class, shadowOf(app).getNextStartedService());
            CountDownLatch done = new CountDownLatch(1);
            // Waits up to 20 s for a task queued after the upload.
            TaskExecutor.executeAsynchronous(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals("{\"token\":\"tok-1\"}", server.get("devicetoken"));
            assertEquals("tok-1", ChaynsFirebaseMessagingService.getTokenString(app));
        } finally {
            server.stop();
        }
        String before = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Deleting the token makes Firebase issue a different one.
        ChaynsFirebaseMessagingService.deleteToken();
        assertFalse(before.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()));
    }
}
