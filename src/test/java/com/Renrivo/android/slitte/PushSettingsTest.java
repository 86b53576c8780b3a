package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backendstub.BackendServer;

/** The push settings screen, its dialog and the site pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets its own started stub backend,
     * which tearDown stops.
     */
    private final BackendServer server = new BackendServer().start();
    private int backEvents;

    @Before
    public void setUp() {
        // The backend preference must be set before the next line, since the dialog URL is then
        // expected to be the stub's base URL plus "dialog/".
        Preferences.setPreference(app, "PREF_BACKEND_URL", server.baseUrl());
        WebDialog.getInstance().setWebViewDialogServerUrl();
    }

    @After
    public void tearDown() {
        // WebDialog is a single shared instance; resetting it keeps one test's shown dialog out of
        // the next.
        WebDialog.getInstance().resetWebDialogs();
        server.stop();
    }

    /**
     * Counts back events only while the test has registered itself on the EventBus.
     */
    @Subscribe
    public void onBack(OnBackPressedEvent event) {
        backEvents++;
    }

    private ActivityController<NewPushPreferenceActivity> screen;

    /** Opens the screen as the platform's notification settings do (the manifest's intent filter). */
    private void open() {
        // The activity is resolved through the package manager, so a manifest without this intent
        // filter makes resolveActivity return null and the test fail here.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES")
                .setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        screen = Robolectric.buildActivity(NewPushPreferenceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return screen.get().findViewById(R.id.lvPushPreferences);
    }

    private ThreeStateCheckBoxPreference row(int i) {
        return (ThreeStateCheckBoxPreference) list().getAdapter().getItem(i);
    }

    /**
     * Push, sound, vibrate, speech and enabled, joined as text; for example
     * "falsetruetruenullfalse" means push off, sound and vibrate on, no speech value, row
     * disabled.
     */
    private String flags(int i) {
        ThreeStateCheckBoxPreference p = row(i);
        return "" + p.getActivePush() + p.getActiveSound() + p.getActiveVibrate() + p.getActiveSpeech() + p.isEnabled();
    }

    private void tap(int i) {
        shadowOf(list()).performItemClick(i);
    }

    /** The dialog page finishes loading and answers; returns the script the page got. */
    private String answer(String result) {
        ChaynsWebView page = WebDialog.getInstance().getWebViewDialog();
        page.callWebviewLoadedCallback(true);
        String shown = shadowOf(page).getLastEvaluatedJavascript();
        ((GeneralCallsInterface) shadowOf(page).getJavascriptInterface("chaynsCalls"))
                .jsonCall("{\"action\":9,\"value\":{\"result\":" + result + "}}");
        return shown;
    }

    /**
     * Used as a barrier for backend work queued before it; fails after 20 seconds.
     */
    static void awaitBackend() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.executeAsynchronous(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void typeRowsMasterRowAndDialog() {
        // Types 1 and 2 are hidden before opening, so the master row starts with push off and the
        // type rows start disabled.
        for (int id = 1; id <= 2; id++) {
            PushSetting off = SettingsManager.getINSTANCE().getPushSetting(id);
            off.setDisplay(false);
            SettingsManager.getINSTANCE().savePushSetting(off);
        }
        open();
        assertEquals(3, list().getCount());
        assertEquals("Chat", row(2).getTitle());
        assertFalse(row(0).getActivePush());
        assertEquals("falsetruetruenullfalse", flags(1));
        // A disabled row is drawn at about 40% opacity.
        assertEquals(0.4f, list().getChildAt(2).getAlpha(), 0.01f);

        // A disabled row opens no dialog; switching the master row on enables the type rows.
        tap(1);
        assertFalse(WebDialog.getInstance().isWebDialogIsShown());
        tap(0);
        assertEquals("truetruetruefalsetrue", flags(2));

        tap(2);
        assertEquals(server.baseUrl() + "dialog/", shadowOf(WebDialog.getInstance().getWebViewDialog()).getLastLoadedUrl());
        // While the dialog is shown, back is posted as an event and does not finish the screen.
        EventBus.getInstance().register(this);
        screen.get().onBackPressed();
        EventBus.getInstance().unregister(this);
        assertEquals(1, backEvents);
        assertFalse(screen.get().isFinishing());
        // A -1 answer closes the dialog and leaves the row's flags unchanged.
        String shown = answer("{\"buttonType\":-1}");
        assertTrue(shown, shown.startsWith("window.chaynsDialog(") && shown.contains("\"name\":\"Read aloud\",\"isSelected\":false"));
        assertFalse(WebDialog.getInstance().isWebDialogIsShown());
        assertEquals("truetruetruefalsetrue", flags(2));

        tap(2);
        answer("{\"buttonType\":1,\"selection\":[{\"value\":1},{\"value\":3}]}");
        assertEquals("falsetruefalsetruetrue", flags(2));
        assertTrue(row(0).getActivePush());
        tap(1);
        // The master row stays enabled while any type row still has a selection; emptying the last
        // one disables it.
        answer("{\"buttonType\":1,\"selection\":[]}");
        assertEquals("falsefalsefalsenulltrue", flags(1));
        assertTrue(row(0).isEnabled());
        tap(2);
        answer("{\"buttonType\":1,\"selection\":[]}");
        assertFalse(row(0).isEnabled());

        // With no dialog open, back finishes the screen.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void leavingStoresAndSendsSettings() throws Exception {
        open();
        tap(0);
        // Stopping the screen stores the settings and sends them to the backend, with both hidden
        // types marked display false.
        screen.pause().stop();
        awaitBackend();
        assertFalse(SettingsManager.getINSTANCE().getPushSetting(1).isDisplay());
        String sent = server.get("pushsettings");
        assertTrue(sent, sent.contains("{\"id\":1,\"display\":false") && sent.contains("{\"id\":2,\"display\":false"));
        // Reopening reads the stored state, so the master row is still off and the type rows are
        // still disabled.
        open();
        assertFalse(row(0).getActivePush());
        assertFalse(row(2).isEnabled());
    }

    @Test
    public void sitePushesSwitchedAndSwipedReachBackend() throws Exception {
        server.put("sitepushsettings", "[{\"locationId\":1,\"name\":\"Bakery\",\"enabled\":true},"
                + "{\"locationId\":2,\"name\":\"Gym\",\"enabled\":true},{\"locationId\":3,\"name\":\"Zoo\",\"enabled\":true}]");
        open();
        // Opening asks the data service for the site pushes. Robolectric does not run started
        // services, so the test runs it itself.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(1, request.getIntExtra("GET_MYCHAYNS_PUSH", 0));
        Robolectric.buildService(SlitteDataService.class, request).create().startCommand(0, 1);
        awaitBackend();
        screen.pause().stop().destroy();
        // The screen is rebuilt in night mode so the white text colours can be checked.
        RuntimeEnvironment.setQualifiers("+night");
        open();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rlPushSites).getVisibility());
        RecyclerView sites = screen.get().findViewById(R.id.lvSitesPreferences);
        assertEquals(3, sites.getChildCount());
        assertEquals(Color.WHITE, ((TextView) sites.getChildAt(0).findViewById(R.id.site_push_name)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) list().getChildAt(0).findViewById(R.id.preference_title)).getCurrentTextColor());
        sites.getChildAt(0).findViewById(R.id.site_push_switch).performClick();

        View gym = sites.getChildAt(1);
        float w = gym.getWidth();
        float y = gym.getY() + gym.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Twelve events 10 ms apart swipe the second row leftwards, from 0.9 of its width to 0.02
        // (0.9 - 11 × 0.08).
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            sites.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, action, w * (0.9f - step * 0.08f), y, 0));
        }
        // Gives the swipe animation time to remove the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        screen.pause().stop();
        awaitBackend();
        // The swiped site is gone and the switched one is disabled; only these changes are sent on
        // stop.
        assertEquals("[{\"locationId\":1,\"name\":\"Bakery\",\"enabled\":false},{\"locationId\":3,\"name\":\"Zoo\",\"enabled\":true}]",
                server.get("sitepushsettings"));
    }
}
