package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.AppTestSupport;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import signin.SignInService;

/** Pages call the app through the bridge the web views registered, and get their answers as evaluated script. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * %b is filled by setTapps. Only tapp 1001 carries sendAuthenticationHeader, and 1002 never
     * does.
     */
    private static final String TAPPS = "[{\"children\":[{\"tappID\":1001,\"name\":\"News\",\"url\":\"https://tapps.backend.example/news\","
            + "\"groupId\":1,\"sendAuthenticationHeader\":%b},{\"tappID\":1002,\"name\":\"Events\",\"url\":\"https://tapps.backend.example/events\",\"groupId\":1}]}]";

    private SlitteActivity activity;

    @Before
    public void dropFragmentsOfEarlierStarts() {
        // SlitteActivity.getInstance() survives between tests in the same process, so fragments
        // from an earlier start are dropped before the next start.
        if (SlitteActivity.getInstance() != null) {
            BaseNavigationManager.getINSTANCE().clearAllFragments();
        }
    }

    @After
    public void tearDown() {
        // Undoes the global state the tests change: login, scanner flag, URL parameter of tapp
        // 1001, and the tapp list with its auth header.
        LoginManager.Companion.getInstance().logout();
        SlitteApp.Companion.setEnableSlidingQrScanner(false);
        SlitteApp.Companion.removeTappURLParam(1001);
        setTapps(false);
    }

    private static void setTapps(boolean sendAuthenticationHeader) {
        // The anonymous TypeToken subclass keeps the generic list type that Gson needs.
        ArrayList<TabGroup> groups = new Gson().fromJson(String.format(TAPPS, sendAuthenticationHeader), new TypeToken<ArrayList<TabGroup>>() { }.getType());
        TabManager.getINSTANCE().setTabGroups(groups);
    }

    private ChaynsWebView page() {
        return ((NewURLFragment) activity.getNavigationManager().getCurrentFragment()).getWebView();
    }

    private static void call(WebView webView, String json) {
        ((GeneralCallsInterface) shadowOf(webView).getJavascriptInterface("chaynsCalls")).jsonCall(json);
        // Runs the answers the call posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(WebView webView, int action, String value) {
        call(webView, "{\"action\":" + action + ",\"value\":" + value + "}");
    }

    /**
     * Does not idle. The callers have already idled through call or the looper.
     */
    private static String js(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Scans text with the app's scanner screen as a camera frame and hands the result back to SlitteActivity. */
    private void scan(String text) throws Exception {
        // Needs the scanner start that the preceding action 2 call requested. Without it this
        // returns null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            // A 4:2:0 frame is 200 × 200 = 40000 luma bytes plus 20000 for chroma. Only the luma
            // plane is written, and chroma stays 0.
            byte[] frame = new byte[200 * 200 * 3 / 2];
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    // A dark module of the code becomes black (0), and everything else white
                    // (255).
                    frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
            scanner.onFrame(frame, 200, 200);
        } else {
            // A null text stands for the user leaving without a scan. finish() leaves the default
            // cancelled result.
            scanner.finish();
        }
        assertTrue(scanner.isFinishing());
        // The scanner's result is handed to SlitteActivity by hand, because Robolectric does not
        // route results between activities.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrScanAnswersTheCodesPageInOrder() throws Exception {
        // Set before the start, so the codes web view exists.
        SlitteApp.Companion.setEnableSlidingQrScanner(true);
        activity = AppTestSupport.start();
        ChaynsCodesWebView codes = activity.getNavigationManager().getChaynsCodesWebView();

        call(codes, 2, "{\"callback\":\"window.onQr\"}");
        scan("https://code.example/42");
        assertEquals("window.onQr({\"qrCode\":\"https://code.example/42\",\"code\":0});", js(codes));

        call(codes, 2, "{\"callback\":\"window.onQr\"}");
        scan(null);
        // A cancelled scan answers null.
        assertEquals("window.onQr(null);", js(codes));

        // a tapp page's scan answers that page
        call(page(), 2, "{\"callback\":\"window.qrDone\"}");
        scan("https://code.example/7");
        assertEquals("window.qrDone({\"qrCode\":\"https://code.example/7\",\"code\":0});", js(page()));
        call(page(), 2, "{\"callback\":\"window.qrDone\"}");
        scan(null);
        assertEquals("window.qrDone(null);", js(page()));

        // an open web dialog's advanced callback first, then the page's advanced one, then the plain one
        WebDialog.getInstance().createWebDialog(activity, null, false, false, false, null, new Object(), null);
        ChaynsWebView dialog = WebDialog.getInstance().getWebViewDialog();
        call(dialog, 2, "{\"callback\":\"window.dialogQr\"}");
        call(codes, 2, "{\"callback\":\"window.onQr\"}");
        scan("first");
        assertEquals("window.dialogQr({\"qrCode\":\"first\",\"code\":0});", js(dialog));
        // The codes page's last script is still the null from the cancelled scan, so the first
        // result reached only the dialog.
        assertEquals("window.onQr(null);", js(codes));
        // The first result started the scanner again for the callback still waiting. Otherwise
        // scan() would find no started activity.
        scan("second");
        assertEquals("window.onQr({\"qrCode\":\"second\",\"code\":0});", js(codes));
        // A scan started with no pending callback goes to ChaynsCodes.handleCode, guarded by a
        // check that it exists.
        activity.startActivityForResult(new Intent(activity, QRScannerActivity.class), ChaynsQRCodeFactory.QR_SCAN_REQUEST_CODE);
        scan("third");
        assertEquals("window.ChaynsCodes&&window.ChaynsCodes.handleCode({\"qrCode\":\"third\",\"code\":0});", js(codes));
        // WebDialog is a singleton, so its dialogs are reset for the next test.
        WebDialog.getInstance().resetWebDialogs();
    }

    @Test
    public void loginAnswersThePageAndSendsTheToken() {
        setTapps(true);
        activity = AppTestSupport.start();
        ChaynsWebView page = page();
        // Added before login. After login the tapp reloads with this parameter ahead of
        // davidSiteId.
        SlitteApp.Companion.addTappURLParam(1001, "pending=1");

        call(page, 5, "{\"callback\":\"window.onLogin\"}");
        // The stub's result is set after the page's call and before the idle that lets the sign-in
        // finish. Null means a failed sign-in.
        SignInService.setNextResult(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onLogin({\"state\":\"FAILED\"});", js(page));

        call(page, 5, "{\"callback\":\"window.onLogin\"}");
        SignInService.setNextResult("tok-1", "Ann", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("window.onLogin({\"state\":\"SUCCESS\",\"webToken\":\"tok-1\"});", js(page));
        assertEquals("https://tapps.backend.example/news?pending=1&davidSiteId=12345-67890", shadowOf(page).getLastLoadedUrl());
        // Sent only because setTapps(true) marked tapp 1001 with sendAuthenticationHeader.
        assertEquals("Bearer tok-1", shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void geoLocationAnswersThePositionAndStopsInBackground() {
        activity = AppTestSupport.start();
        ChaynsWebView page = page();
        // Permission and an enabled GPS provider must be in place before the call, or the page
        // gets no position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A known location already exists, so the one-time request is answered at once.
        shadowOf(locationManager).simulateLocation(location(51.5, 7.25));

        call(page, 3, "{\"callback\":\"window.onGeo\"}");
        assertEquals("window.onGeo({\"latitude\":51.5,\"longitude\":7.25});", js(page));

        // permanent:true keeps listening and answers through its own callback.
        call(page, 3, "{\"permanent\":true,\"callback\":\"window.onLive\"}");
        shadowOf(locationManager).simulateLocation(location(52.0, 8.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onLive({\"latitude\":52.0,\"longitude\":8.0});", js(page));

        activity.getNavigationManager().onBackground();
        assertFalse(page.getChaynsCalls().isGPSScanning());
        shadowOf(locationManager).simulateLocation(location(53.0, 9.0));
        shadowOf(Looper.getMainLooper()).idle();
        // After onBackground, a new location leaves the last answer unchanged.
        assertEquals("window.onLive({\"latitude\":52.0,\"longitude\":8.0});", js(page));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void tappActionGoesToThePageInsteadOfReload() {
        activity = AppTestSupport.start();
        ChaynsWebView page = page();
        String loaded = shadowOf(page).getLastLoadedUrl();
        call(page, 4, "{\"callback\":\"window.onAction\"}");
        // The MAIL request is stored apart from the plain tapp-action callback registered above.
        call(page, 4, "{\"type\":\"MAIL\",\"callback\":\"window.onMail\"}");

        activity.getNavigationManager().selectTapp(TabManager.getINSTANCE().getTapp(1001), "tappAction=open", false);
        assertEquals("window.onAction({\"tappAction\":\"open\"});", js(page));
        // The tappAction goes to the page's callback instead of a reload, so the loaded URL is the
        // same.
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getMailActionCallback() != null);
    }

    @Test
    public void watchdogErrorListenerAndDesign() {
        activity = AppTestSupport.start();
        ChaynsWebView page = page();
        IChaynsWebView calls = page.getChaynsCalls();

        // a new page in the tapp's web view keeps only an ongoing watchdog and what its own URL asks for
        call(page, 6, "{\"options\":{\"ongoing\":true},\"callback\":\"window.wd\"}");
        // An ongoing watchdog survives a new page in this web view.
        page.loadUrl("https://tapps.backend.example/next");
        assertTrue(calls.hasCallback(ChaynsWebViewCallback.WATCHDOG));
        call(page, 6, "{\"options\":{\"ongoing\":false},\"callback\":\"window.wd\"}");
        call(page, 1, "{\"type\":\"BACK_BUTTON\",\"callback\":\"window.onBack\"}");
        // The ##onactivate=...## part of the URL registers the visibility callback. A non-ongoing
        // watchdog and BACK_BUTTON do not survive the load.
        page.loadUrl("https://tapps.backend.example/next##onactivate=window.vis()##");
        assertFalse(calls.hasCallback(ChaynsWebViewCallback.WATCHDOG) || calls.hasCallback(ChaynsWebViewCallback.BACK_BUTTON));
        assertTrue(calls.hasCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED));
        assertNull(calls.getWatchDogOptions());

        call(page, 7, "{\"text\":\"boom\",\"callback\":\"window.onErr\"}");
        shadowOf(page).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("Uncaught boom", "https://tapps.backend.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        // The console message is passed on with column 0, since ConsoleMessage carries no column.
        assertEquals("window.onErr({\"lineNumber\":12,\"column\":0,\"sourceId\":\"https://tapps.backend.example/app.js\",\"message\":\"Uncaught boom\"});", js(page));

        call(page, 8, "{\"callback\":\"window.onDesign\"}");
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Keeps the normal UI type bits alongside night mode.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity.getResources().updateConfiguration(night, activity.getResources().getDisplayMetrics());
        activity.onConfigurationChanged(night);
        // Night mode reaches the page as colorMode 1.
        assertEquals("window.onDesign({\"colorMode\":1});", js(page));
    }

    @Test
    public void pageLifecycleCallbacks() {
        activity = AppTestSupport.start();
        ChaynsWebView page = page();

        call(page, 1, "{\"type\":\"ON_TAPP_VISIBILITY_CHANGED\",\"callback\":\"window.onVis\"}");
        activity.getNavigationManager().onStop();
        assertEquals("window.onVis(\"onLeave\");", js(page));
        // Works without a closing ##. This callback's answer carries no trailing semicolon.
        page.loadUrl("https://tapps.backend.example/news##onactivate=window.activated()");
        activity.getNavigationManager().onRestart();
        assertEquals("window.activated(\"onFocus\")", js(page));

        call(page, 1, "{\"type\":\"BACK_BUTTON\",\"callback\":\"window.onBack\"}");
        // goBack needs history, which the load above provides.
        assertTrue(page.canGoBack());
        page.goBack();
        assertEquals("window.onBack(null);", js(page));

        call(page, 1, "{\"type\":\"REFRESH_REQUESTED\",\"callback\":\"window.onRefresh\"}");
        page.checkReload();
        assertEquals("window.onRefresh(null);", js(page));

        EventBus.getInstance().post(new OnPushArrivedEvent("{\"text\":\"hi\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Push data is delivered as a script that dispatches a 'chaynsPush' CustomEvent carrying
        // the JSON.
        assertTrue(js(page).contains("new CustomEvent('chaynsPush'") && js(page).contains("chaynsEventPush.chaynsData = {\"text\":\"hi\"};"));
    }

    @Test
    public void callRulesAndUrlRules() {
        activity = AppTestSupport.start();
        ChaynsWebView page = page();
        String before = js(page);
        call(page, 999, "{\"callback\":\"window.x\"}");
        call(page, 3, "\"not an object\"");
        call(page, "{\"action\":\"three\"}");
        call(page, "not json");
        // An unknown action, a non-object value, a non-number action and text that is not JSON all
        // evaluate nothing. "before" may be null.
        assertEquals(before, js(page));

        Uri uri = Uri.parse("https://h.example/p?a=1&TappAction=x#frag");
        // The parameter name matches regardless of case, while other parameters and the fragment
        // are kept.
        assertEquals("https://h.example/p?a=1#frag", page.removeQueryParameter(uri, "tappAction").toString());
        // == checks identity: the same Uri object comes back when nothing is removed.
        assertTrue(uri == page.removeQueryParameter(uri, "other"));
        assertTrue(uri == page.removeQueryParameter(uri));

        page.loadUrl("https://h.example/doc.pdf");
        // PDF links open through the embedded viewer with the original URL, and davidSiteId is
        // appended after it.
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://h.example/doc.pdf&davidSiteId=12345-67890", shadowOf(page).getLastLoadedUrl());
        page.loadUrl("https://h.example/p?mode=##colormode##");
        // ##colormode## becomes 0 in day mode.
        assertEquals("https://h.example/p?mode=0&davidSiteId=12345-67890", shadowOf(page).getLastLoadedUrl());
        page.loadUrl("javascript:void(0)");
        // javascript: URLs load unchanged and get no site id.
        assertEquals("javascript:void(0)", shadowOf(page).getLastLoadedUrl());
    }
}

