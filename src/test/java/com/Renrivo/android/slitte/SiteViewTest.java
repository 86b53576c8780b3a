package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** A site ("location") opened over the tapps from an intent carrying its URL. */
@RunWith(RobolectricTestRunner.class)
public class SiteViewTest {

    /**
     * A local server on a free port: /old answers with a 302 to /new, /missing answers 404 and
     * every other path answers 200. Every request is counted in heads, and the -1 length means the
     * responses have no body.
     */
    private HttpServer server;
    private String base;
    private final AtomicInteger heads = new AtomicInteger();
    /**
     * ColorManager is a singleton; the mode is read when the test instance is built and restored
     * after each test.
     */
    private final ColorManager.MODE appMode = ColorManager.getINSTANCE().getMode();

    @Before
    public void startSiteServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            heads.incrementAndGet();
            if (path.equals("/old")) {
                exchange.getResponseHeaders().add("Location", base + "/new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void reset() {
        close();
        server.stop(0);
        ColorManager.getINSTANCE().setMode(appMode);
        SlitteApp.Companion.setPlayStream(false);
    }

    private ActivityController<SlitteActivity> controller;

    /** Starts the app as AppTestSupport does, closing the previous run (the navigation manager is a singleton). */
    private SlitteActivity open(Intent intent) {
        // The previous activity is destroyed before the singleton is cleared, so its fragments do
        // not outlive it.
        close();
        BaseNavigationManager.getINSTANCE().clearAllFragments();
        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        controller = Robolectric.buildActivity(SlitteActivity.class, intent).setup();
        looper().idle();
        return controller.get();
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * The extras are key/value pairs; an odd count throws. A null value matches neither instanceof
     * check and is stored as a null String extra.
     */
    private static Intent site(String url, Object... extras) {
        Intent intent = AppTestSupport.launcherIntent().putExtra("INTENT_EXTRA_URL_EXTERN", url);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return intent;
    }

    private static ChaynsLocationWebView web(SlitteActivity activity) {
        return activity.getNavigationManager().getChaynsLocationFragment().getWebView();
    }

    /** Idles the main looper until the site shows expected (the HEAD check runs on an OkHttp thread). */
    private static void assertLoads(SlitteActivity activity, String expected) throws InterruptedException {
        String loaded = null;
        for (int i = 0; i < 60 && !expected.equals(loaded); i++) {
            Thread.sleep(50);
            looper().idle();
            ChaynsLocationFragment fragment = activity.getNavigationManager().getChaynsLocationFragment();
            loaded = fragment == null ? null : shadowOf(fragment.getWebView()).getLastLoadedUrl();
        }
        assertEquals(expected, loaded);
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("slitte_preferences", Context.MODE_PRIVATE).edit();
    }

    @Test
    public void openingSiteLoadsRedirectTargetWithLoginHeaders() throws Exception {
        prefs().putString("PREF_WEB_TOKEN", "tok").commit();
        SlitteActivity activity = open(site(base + "/old", "INTENT_ADDITION_PARAM", "?x=1", "INTENT_LOGIN", true));

        // The redirect is followed to /new. The extra parameter is appended first and
        // deviceColorMode comes last.
        assertLoads(activity, base + "/new?x=1&deviceColorMode=0");
        // With INTENT_LOGIN set, the stored web token is sent as a Bearer header together with
        // chayns-login.
        assertEquals("Bearer tok", shadowOf(web(activity)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("1", shadowOf(web(activity)).getLastAdditionalHttpHeaders().get("chayns-login"));
    }

    @Test
    public void headResultDecidesUrlAndCustomDomainSkipsIt() throws Exception {
        // A 404 answer still loads the requested URL.
        assertLoads(open(site(base + "/missing")), base + "/missing?deviceColorMode=0");

        // Binding and then closing the port leaves a local address that refuses connections; the
        // requested URL is still loaded.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/site";
        closed.close();
        assertLoads(open(site(refused, "INTENT_ADDITION_PARAM", "?x=1")), refused + "?x=1&deviceColorMode=0");

        heads.set(0);
        // A custom domain is loaded with "/" before the query and without any request to the
        // server, so heads stays 0.
        assertLoads(open(site(base + "/old", "BUNDLE_CUSTOM_DOMAIN", base + "/custom", "INTENT_ADDITION_PARAM", "?x=1")),
                base + "/custom/?x=1&deviceColorMode=0");
        assertEquals(0, heads.get());
    }

    private static void visit(SlitteActivity activity, String url) {
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), url);
    }

    @Test
    public void reopenedSiteReturnsToLastPositionOnSameHost() throws Exception {
        Intent siteS1 = site(base + "/new", "INTENT_SITEID", "s1");
        SlitteActivity activity = open(siteS1);
        assertLoads(activity, base + "/new?deviceColorMode=0");
        visit(activity, base + "/page2");
        // Reopening the same site id returns to the last visited page on the site's host, without
        // the colour-mode parameter.
        activity = open(siteS1);
        assertLoads(activity, base + "/page2");

        // A last page on another host is not restored; the start URL is loaded again.
        visit(activity, "http://other.example/page3");
        activity = open(siteS1);
        assertLoads(activity, base + "/new?deviceColorMode=0");

        visit(activity, base + "/page2");
        // Turning this preference off also returns to the start URL.
        prefs().putBoolean("PREF_SAVE_LAST_SITE_POSITION_1", false).commit();
        assertLoads(open(siteS1), base + "/new?deviceColorMode=0");
    }

    @Test
    public void backGoesBackInsideTheSiteThenLeaves() throws Exception {
        SlitteActivity activity = open(site(base + "/new"));
        assertLoads(activity, base + "/new?deviceColorMode=0");
        // the engine's history: the site's first page, then two links followed inside it
        shadowOf(web(activity)).pushEntryToHistory(shadowOf(web(activity)).getLastLoadedUrl());
        shadowOf(web(activity)).pushEntryToHistory(base + "/page2");
        shadowOf(web(activity)).pushEntryToHistory(base + "/page3");

        // Back walks the engine history, and only finishes the activity once the first entry is
        // reached.
        activity.onBackPressed();
        assertEquals(base + "/page2", web(activity).getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(base + "/new?deviceColorMode=0", web(activity).getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingLoadShowsReadableErrorPageUntilReloadSucceeds() throws Exception {
        // Checked both without a colour mode and in dark mode.
        for (String colorMode : new String[]{null, "1"}) {
            SlitteActivity activity = open(site(base + "/new", "INTENT_COLOR_MODE", colorMode, "INTENT_MAIN_COLOR", "#3366CC"));
            assertLoads(activity, base + "/new?deviceColorMode=0");
            ChaynsLocationWebView webView = web(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, base + "/new", null);
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", base + "/new");
            client.onPageFinished(webView, base + "/new");

            View error = activity.findViewById(R.id.errorContent);
            assertEquals(View.VISIBLE, error.getVisibility());
            int background = ((ColorDrawable) error.getBackground()).getColor();
            int text = ((TextView) error.findViewById(R.id.errorText)).getCurrentTextColor();
            // The background is forced opaque because ColorUtils.calculateContrast rejects a
            // translucent background; 4.5 is the WCAG minimum for normal text.
            assertTrue(colorMode + ": text readable", ColorUtils.calculateContrast(text, background | 0xFF000000) >= 4.5);

            // The retry button reloads once, and the next successful load fades the error page out
            // to alpha 0.
            error.findViewById(R.id.errorButton).performClick();
            assertEquals(1, shadowOf(webView).getReloadInvocations());
            client.onPageStarted(webView, base + "/new", null);
            client.onPageFinished(webView, base + "/new");
            assertEquals(0f, error.getAlpha(), 0f);
        }
    }

    @Test
    public void closingReturnsToFirstTappAndStickySiteIsKept() throws Exception {
        SlitteActivity activity = open(site(base + "/new"));
        assertLoads(activity, base + "/new?deviceColorMode=0");
        ChaynsLocationFragment site = activity.getNavigationManager().getChaynsLocationFragment();
        // Closing the site removes its fragment and shows the first tapp.
        activity.getNavigationManager().closeChaynsLocation(SlitteActivity.getFirstTappId());
        looper().idle();
        assertFalse(site.isAdded());
        assertNull(activity.getNavigationManager().getOpenChaynsLocationFragment());
        NewURLFragment first = (NewURLFragment) activity.getNavigationManager().getCurrentFragment();
        assertSame(activity.getNavigationManager().getFragmentById(SlitteActivity.getFirstTappId()), first);
        assertTrue(first.isVisible());

        // A sticky site under tapp id 77 is only hidden when another tapp is selected; the same
        // intent later shows that same fragment again.
        Intent sticky = site(base + "/new", "BUNDLE_STICKY_LOCATION", true, "INTENT_FRAGMENT_TAPPID", 77);
        activity.onNewIntent(sticky);
        assertLoads(activity, base + "/new?deviceColorMode=0");
        ChaynsLocationFragment stickySite = (ChaynsLocationFragment) activity.getNavigationManager().getFragmentById(77);
        activity.getNavigationManager().selectTapp(TabManager.getINSTANCE().getTapps().get(1), null, false);
        looper().idle();
        assertTrue(stickySite.isHidden());

        activity.onNewIntent(sticky);
        looper().idle();
        assertSame(stickySite, activity.getNavigationManager().getFragmentById(77));
        assertTrue(stickySite.isVisible());
    }

    @Test
    public void darkColorModeColoursStatusBarAndChangesReachPage() throws Exception {
        SlitteActivity activity = open(site(base + "/new", "INTENT_COLOR_MODE", "1", "INTENT_MAIN_COLOR", "#3366CC"));
        assertLoads(activity, base + "/new?deviceColorMode=0");
        // The INTENT_COLOR_MODE value "1" gives DARK for the site, while the load still carries
        // deviceColorMode=0, which follows ColorManager.
        assertEquals(ColorManager.MODE.DARK, activity.getChaynsSiteColorMode());
        int statusBar = activity.getWindow().getStatusBarColor();
        assertEquals(activity.getTappBackground(ColorManager.MODE.DARK, "#3366CC"), statusBar);
        // A dark status bar, so the light-status-bar flag must be cleared to keep its icons light.
        assertTrue(ColorUtils.calculateLuminance(statusBar) < 0.1);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ChaynsLocationCallsInterface page = (ChaynsLocationCallsInterface) shadowOf(web(activity)).getJavascriptInterface(ChaynsLocationCallsInterface.NAME);
        // The page registers window.design for colour-mode changes.
        page.jsonCall("{\"action\":8,\"value\":{\"callback\":\"window.design\"}}");
        ColorManager.getINSTANCE().setMode(ColorManager.MODE.DARK);
        // night mode and a rotation reach the running screen instead of recreating it
        Configuration day = new Configuration(activity.getResources().getConfiguration());
        Configuration night = new Configuration(day);
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        night.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity comes back, so the configuration change is handled in place rather
        // than recreating the screen.
        assertSame(activity, controller.configurationChange(night).get());
        assertEquals("window.design({\"colorMode\":1});", shadowOf(web(activity)).getLastEvaluatedJavascript());

        activity = open(site(base + "/new"));
        // The load uses deviceColorMode=1 now that ColorManager is dark; switching back to light
        // and changing the configuration reloads the site with 0.
        assertLoads(activity, base + "/new?deviceColorMode=1");
        ColorManager.getINSTANCE().setMode(ColorManager.MODE.LIGHT);
        controller.configurationChange(day);
        assertLoads(activity, base + "/new?deviceColorMode=0");
    }

    @Test
    public void aSitePagesQrScanAnswersThatPage() throws Exception {
        SlitteActivity activity = open(site(base + "/new"));
        assertLoads(activity, base + "/new?deviceColorMode=0");
        ((ChaynsLocationCallsInterface) shadowOf(web(activity)).getJavascriptInterface(ChaynsLocationCallsInterface.NAME))
                .jsonCall("{\"action\":2,\"value\":{\"callback\":\"window.qr\"}}");
        // Action 2 starts the scanner for a result, and that result reaches the page's callback
        // with code 0.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.INTENT_QR_CODE_RESULT, "site-code"));
        assertEquals("window.qr({\"qrCode\":\"site-code\",\"code\":0});", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void colourModeMapping() throws Exception {
        // Each value is paired with the site colour mode it must give; deviceColorMode stays 0 in
        // every case.
        String[][] cases = {{"1", "DARK"}, {"2", "PURE"}, {"0", "LIGHT"}};
        for (String[] c : cases) {
            SlitteActivity activity = open(site(base + "/new", "INTENT_COLOR_MODE", c[0]));
            assertLoads(activity, base + "/new?deviceColorMode=0");
            assertEquals(c[1], activity.getChaynsSiteColorMode().name());
        }
    }

    @Test
    public void switchingSitesBlanksOldPageAndSameSiteSelectsTapp() throws Exception {
        SlitteActivity activity = open(site(base + "/new", "INTENT_SITEID", "s1"));
        assertLoads(activity, base + "/new?deviceColorMode=0");

        activity.onNewIntent(site(base + "/other", "INTENT_SITEID", "s2"));
        looper().idle();
        // Switching to another site id blanks the old page first and loads the new site after a
        // delay.
        assertEquals("about:blank", shadowOf(web(activity)).getLastLoadedUrl());
        looper().idleFor(Duration.ofSeconds(1));
        assertLoads(activity, base + "/other?deviceColorMode=0");

        // The same site id with a TAPP_ID selects that tapp through a script instead of reloading.
        activity.onNewIntent(site(base + "/other", "INTENT_SITEID", "s2", "TAPP_ID", "5", "INTENT_ADDITION_PARAM", "p"));
        looper().idle();
        looper().idleFor(Duration.ofSeconds(2));
        assertEquals("window.chayns.selectTapp({\"id\":5}, \"p\")", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void resumedSiteStartsAndStopsAudioStream() throws Exception {
        String stream = base + "/stream.mp3";
        prefs().putBoolean("PREF_AUDIO_PLAY_ON_START", true).putString("PREF_STREAM_URL", stream).commit();
        assertLoads(open(site(base + "/new")), base + "/new?deviceColorMode=0");

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The start's tapp list request has no action and is skipped; if no action is found, start
        // is null and the next assert throws.
        while (start != null && start.getAction() == null) { // the tapp list request of the start
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(AudioStreamService.ACTION_START_STREAM, start.getAction());
        assertEquals(stream, start.getStringExtra(AudioStreamService.EXTRA_STREAM_URL));

        // The stream gets a 100-second duration and no preparation delay so the player can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(100000, 0));
        AudioStreamService service = Robolectric.buildService(AudioStreamService.class, start).create().startCommand(0, 1).get();
        looper().idle();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).isPlaying());
        assertTrue(SlitteApp.Companion.isPlayStream());

        // Pausing and resuming the site sends a stop for the stream.
        controller.pause().resume();
        looper().idle();
        assertEquals(AudioStreamService.ACTION_STOP_STREAM, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void siteBlocksMixedContentAndHearsNotificationsOnlyWhileResumed() throws Exception {
        SlitteActivity activity = open(site(base + "/new"));
        assertLoads(activity, base + "/new?deviceColorMode=0");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(activity).getSettings().getMixedContentMode());

        ((ChaynsLocationCallsInterface) shadowOf(web(activity)).getJavascriptInterface(ChaynsLocationCallsInterface.NAME))
                .jsonCall("{\"action\":1,\"value\":{\"type\":\"ACCESS_TOKEN_CHANGE\",\"callback\":\"window.token\"}}");
        // A logged-out event while paused must not reach the page. String.valueOf covers the case
        // where no script has been evaluated yet.
        controller.pause().resume().pause();
        prefs().putString("PREF_WEB_TOKEN", "tok2").commit();
        EventBus.getNotificationInstance().post(new OnLoggedOutEvent());
        looper().idle();
        assertFalse(String.valueOf(shadowOf(web(activity)).getLastEvaluatedJavascript()).contains("tok2"));
        controller.resume();
        EventBus.getNotificationInstance().post(new OnLoggedOutEvent());
        looper().idle();
        assertEquals("window.token(\"tok2\");", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void rebuiltSiteViewKeepsItsPage() throws Exception {
        SlitteActivity activity = open(site(base + "/old", "BUNDLE_CUSTOM_DOMAIN", base + "/custom", "INTENT_ADDITION_PARAM", "?x=1"));
        assertLoads(activity, base + "/custom/?x=1&deviceColorMode=0");
        ChaynsLocationFragment fragment = activity.getNavigationManager().getChaynsLocationFragment();
        fragment.getWebView().loadUrl(base + "/page2");
        // Detaching and attaching rebuilds the fragment's view; the page shown before must remain
        // loaded, not the custom domain.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        looper().idle();
        assertEquals(base + "/page2", shadowOf(fragment.getWebView()).getLastLoadedUrl());
    }
}
