package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.widgets.CustomBottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

/** Tapps driven through SlitteActivity as a user and the pages would. */
@RunWith(RobolectricTestRunner.class)
public class TappsTest {

    private static final String URL = "https://tapps.backend.example/";
    /**
     * One group whose children are the given tapps. Gson reads the single quotes leniently;
     * anything sent as real JSON swaps them for double quotes first.
     */
    private static final String TAPPS = "[{'children':[%s]}]";
    private static final String NEWS = "{'tappID':1001,'name':'News','url':'" + URL + "news','groupId':1}";
    private static final String CONTACT = "{'tappID':1003,'name':'Contact','url':'" + URL + "contact','groupId':1}";
    /**
     * Same tappID as Events but a different url, so an update holding it counts as a changed tapp
     * and must rebuild its fragment.
     */
    private static final String EVENTS2 = "{'tappID':1002,'name':'Events','url':'" + URL + "events2','groupId':1}";
    private static final String GALLERY = "{'tappID':1005,'name':'Gallery','url':'" + URL + "gallery','groupId':1}";

    /**
     * Every activity started here is kept so tearDown can destroy the ones a test left alive.
     */
    private final List<ActivityController<SlitteActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<SlitteActivity> c : controllers) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // TabManager outlives each test, so the default list is put back: News, Events at
        // "events", Contact. Tests rely on that order; tap(1) is Events and tap(2) is Contact.
        TabManager.getINSTANCE().setTabGroups(groups(NEWS + "," + EVENTS2.replace("events2", "events") + "," + CONTACT));
    }

    private ActivityController<SlitteActivity> start() {
        // The navigation singleton is cleared first, or a new activity would pick up fragments
        // from the previous one.
        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        controllers.add(Robolectric.buildActivity(SlitteActivity.class, AppTestSupport.launcherIntent()).setup());
        idle();
        return controllers.get(controllers.size() - 1);
    }

    private static ArrayList<TabGroup> groups(String tapps) {
        return new Gson().fromJson(String.format(TAPPS, tapps), new TypeToken<ArrayList<TabGroup>>() { }.getType());
    }

    /**
     * The main looper is paused, so posted work runs only here. Nearly every step needs it before
     * its result can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaseNavigationManager nav() {
        return SlitteActivity.getInstance().getNavigationManager();
    }

    /**
     * Throws unless a NewURLFragment for tappId already exists.
     */
    private static ChaynsWebView web(int tappId) {
        return ((NewURLFragment) nav().getFragmentById(tappId)).getWebView();
    }

    /**
     * The index is the position in the bottom bar; its child views are clicked directly.
     */
    private static void tap(int index) {
        SlitteActivity.getInstance().getCustomBottomNavigationView().getChildAt(index).performClick();
        idle();
    }

    /**
     * Acts as the page calling chaynsCalls.jsonCall. Every apostrophe becomes a double quote, so
     * values cannot contain one. For example, page(w, 11, "{'enabled':false}") sends
     * {"action":11,"value":{"enabled":false}}.
     */
    private static void page(WebView webView, int action, String value) {
        ((GeneralCallsInterface) shadowOf(webView).getJavascriptInterface("chaynsCalls"))
                .jsonCall("{\"action\":" + action + ",\"value\":" + value.replace('\'', '"') + "}");
        idle();
    }

    /**
     * Action 1 subscribes the named JavaScript function to an event type.
     */
    private static void register(WebView webView, String type, String function) {
        page(webView, 1, "{'type':'" + type + "','callback':'" + function + "'}");
    }

    /**
     * The activity's only content view is expected to be its WebView.
     */
    private static WebView content(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only the most recent script is kept, so each check follows straight after the step that
     * causes it.
     */
    private static String js(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void tappingABottomTappShowsItsPageAndHidesTheOthers() {
        start();
        NewURLFragment news = (NewURLFragment) nav().getCurrentFragment();
        // The page registers before leaving, so the switch to Events must call back with
        // "onLeave".
        register(web(1001), "ON_TAPP_VISIBILITY_CHANGED", "window.vis");
        tap(1);
        NewURLFragment events = (NewURLFragment) nav().getCurrentFragment();
        assertEquals(URL + "events", shadowOf(events.getWebView()).getLastLoadedUrl());
        assertEquals("window.vis(\"onLeave\");", js(web(1001)));
        assertTrue(news.isHidden() && !events.isHidden());
        assertEquals(1, SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex());

        register(web(1002), "ON_TAPP_VISIBILITY_CHANGED", "window.vis");
        tap(0);
        assertSame(news, nav().getCurrentFragment());
        assertEquals("window.vis(\"onFocus\");", js(web(1001)));
        assertEquals("window.vis(\"onLeave\");", js(web(1002)));

        // An unknown tapp id leaves the current tapp in place.
        nav().selectTapp(new Gson().fromJson("{'tappID':999}", Tab.class), null, false);
        assertEquals(1001, nav().getCurrentTappId());

        // Action 4 registers a tapp-action callback. Selecting the current tapp with
        // "?tappAction=open" passes the parameters to that callback as a JSON object.
        page(web(1001), 4, "{'callback':'window.act'}");
        nav().selectTapp(TabManager.getINSTANCE().getTapp(1001), "?tappAction=open", false);
        assertEquals("window.act({\"tappAction\":\"open\"});", js(web(1001)));
        // For another tapp the parameters are appended to its url behind "?".
        nav().selectTapp(TabManager.getINSTANCE().getTapp(1002), "x=1", false);
        assertEquals(URL + "events?x=1", shadowOf(web(1002)).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageBeforeTheActivity() {
        SlitteActivity activity = start().get();
        WebView news = web(1001);
        // While the page has history, back goes there and the activity stays.
        shadowOf(news).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(news).getGoBackInvocations());
        shadowOf(news).setCanGoBack(false);

        // The page can take over back with its own script and give it up again with
        // hidebackbutton.
        shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "slitte://showbackbutton,window.back()");
        activity.onBackPressed();
        assertEquals("window.back()", js(news));
        shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "slitte://hidebackbutton");
        // A BACK_BUTTON subscriber is called with null, and the activity still does not finish.
        register(news, "BACK_BUTTON", "window.onBack");
        activity.onBackPressed();
        idle();
        assertEquals("window.onBack(null);", js(news));
        assertFalse(activity.isFinishing());

        // Contact has no history and no handler, so back finishes the activity.
        tap(2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewTappListFromTheBackendRebuildsOnlyChangedTappsAndFillsTheBar() throws Exception {
        BackendServer server = new BackendServer().start();
        try {
            // The backend list changes Events' url, adds Gallery and drops Contact.
            server.put("tapps", String.format(TAPPS, NEWS + "," + EVENTS2 + "," + GALLERY).replace('\'', '"'));
            Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_BACKEND_URL", server.baseUrl());
            start();
            // Starting the activity only queues a Tapps request; the service is run by hand
            // further down.
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("Tapps", request.getStringExtra(SlitteDataService.EXTRA_DATA_TYPE));
            // After these taps the Events and Contact fragments exist and Contact is current.
            tap(1);
            tap(2);
            NewURLFragment news = (NewURLFragment) nav().getFragmentById(1001);
            // Null and empty lists are ignored: existing fragments stay.
            nav().update(null);
            nav().update(new ArrayList<>());
            assertSame(news, nav().getFragmentById(1001));
            assertTrue(nav().getFragmentById(1002) != null);

            // the current tapp (Contact) is dropped: the first one is shown, the bar reads the new list
            Robolectric.buildService(SlitteDataService.class, request).create().startCommand(0, 1);
            // The service loads on another thread, so this polls up to 100 × 50 ms = 5 s for the
            // old Events fragment to go.
            for (int i = 0; i < 100 && nav().getFragmentById(1002) != null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertSame(news, nav().getCurrentFragment());
            assertFalse(news.isHidden());
            CustomBottomNavigationView bar = SlitteActivity.getInstance().getCustomBottomNavigationView();
            assertEquals("Gallery", ((TextView) bar.getChildAt(2)).getText().toString());
            assertEquals(0, bar.getCurrentTabIndex());
            tap(1);
            // The rebuilt Events fragment loads the new url.
            assertEquals(URL + "events2", shadowOf(web(1002)).getLastLoadedUrl());
            tap(2);
            assertEquals(URL + "gallery", shadowOf(web(1005)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void exclusiveTappsAndNewWindowsOpenTheirOwnScreens() {
        // An EXCLUSIVE tapp opens in ExclusiveActivity instead of the bar, so the current tapp
        // stays 1001.
        TabManager.getINSTANCE().setTabGroups(groups(NEWS + ",{'tappID':1004,'name':'Shop','url':'" + URL + "shop','groupId':1,'layoutOptions':{'viewMode':'EXCLUSIVE'}}"));
        SlitteActivity activity = start().get();
        tap(1);
        assertEquals(1001, nav().getCurrentTappId());
        Intent exclusive = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExclusiveActivity.class.getName(), exclusive.getComponent().getClassName());
        Activity shop = Robolectric.buildActivity(ExclusiveActivity.class, exclusive).setup().get();
        assertEquals("Shop", shop.getTitle());
        assertEquals(URL + "shop", shadowOf(content(shop)).getLastLoadedUrl());

        WebView news = web(1001);
        // The page asks for a new window; the app hands back a WebView through the transport. The
        // first page start there opens WebActivity with that url.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = news.new WebViewTransport();
        shadowOf(news).getWebChromeClient().onCreateWindow(news, false, true, message);
        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(window).getWebViewClient().onPageStarted(window, URL + "ticket", null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        assertEquals(activity.getString(R.string.location_name), web.getTitle());
        assertEquals(URL + "ticket", shadowOf(content(web)).getLastLoadedUrl());
    }

    @Test
    public void aShortcutOfTheCurrentTappOpensIt() {
        ActivityController<SlitteActivity> controller = start();
        tap(1);
        MenuItem item = shadowOf(controller.get()).getOptionsMenu().getItem(0);
        assertEquals(controller.get().getString(R.string.add_shortcut), item.getTitle().toString());
        controller.get().onOptionsItemSelected(item);
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Events", pinned.get(0).getShortLabel());
        // Events is left before the shortcut fires, so the intent itself has to bring it back.
        tap(0);
        page(web(1002), 4, "{'callback':'window.act'}");
        // Android pauses the activity before onNewIntent
        controller.pause().newIntent(pinned.get(0).getIntent().putExtra("INTENT_ADDITION_PARAM", "tappAction=open")).resume();
        idle();
        assertEquals(1002, nav().getCurrentTappId());
        assertFalse(nav().getFragmentById(1002).isHidden());
        assertEquals("window.act({\"tappAction\":\"open\"});", js(web(1002)));
    }

    @Test
    public void pullToRefreshReloadsTheTappAndThePageCanSwitchItOff() throws Exception {
        start();
        NewURLFragment news = (NewURLFragment) nav().getCurrentFragment();
        // SwipeRefreshLayout has no getter for its listener, so the private field is read. This
        // breaks if androidx renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(news.getRefreshableView());
        pull.onRefresh();
        // A pull reloads without cache and adds a davidSiteId query.
        assertEquals(WebSettings.LOAD_NO_CACHE, web(1001).getSettings().getCacheMode());
        assertEquals(URL + "news?davidSiteId=12345-67890", shadowOf(web(1001)).getLastLoadedUrl());
        // Once the page subscribes to REFRESH_REQUESTED, its callback is called with null.
        register(web(1001), "REFRESH_REQUESTED", "window.refresh");
        pull.onRefresh();
        idle();
        assertEquals("window.refresh(null);", js(web(1001)));

        // Action 11 switches pull-to-refresh on both the view and the navigation manager.
        page(web(1001), 11, "{'enabled':false}");
        assertFalse(news.getRefreshableView().isEnabled() || nav().isPTREnabled());
        page(web(1001), 11, "{'enabled':true}");
        assertTrue(nav().isPTREnabled());
    }

    @Test
    public void lifecycleReachesThePageAndTheNextStartOpensTheLastTapp() {
        ActivityController<SlitteActivity> controller = start();
        tap(1);
        register(web(1002), "ON_TAPP_VISIBILITY_CHANGED", "window.vis");
        // Stopping tells the page "onLeave" and stores the current tapp for the next start.
        controller.pause().stop();
        idle();
        assertEquals("window.vis(\"onLeave\");", js(web(1002)));
        assertEquals(1002, Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_LAST_SELECTED_TAPP", 0));
        controller.restart().resume();
        idle();
        assertEquals("window.vis(\"onFocus\");", js(web(1002)));
        controller.pause().stop().destroy();
        // Destroying clears the static instance, so the next start builds a new one.
        assertNull(SlitteActivity.getInstance());

        start();
        // The stored tapp, not the first one, opens on the new start.
        assertEquals(1002, nav().getCurrentTappId());
        assertEquals(URL + "events", shadowOf(web(1002)).getLastLoadedUrl());
    }

    @Test
    public void tappPagesBlockMixedContentAndAVideoWithoutContainerLeavesNoFullscreen() {
        ActivityController<SlitteActivity> controller = start();
        WebView news = web(1001);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, news.getSettings().getMixedContentMode());
        // SlitteActivity has no video container: the fullscreen video is refused, back and pause go on
        boolean[] hidden = {false};
        shadowOf(news).getWebChromeClient().onShowCustomView(new View(controller.get()), () -> hidden[0] = true);
        assertTrue(hidden[0]);
        assertFalse(news.canGoBack());
        controller.pause().resume();
        idle();
        assertSame(news, web(1001));
    }

    @Test
    public void aTappOpenedWhileTheActivityIsPausedIsAddedAndShownWhenOpenedAgain() {
        ActivityController<SlitteActivity> controller = start();
        controller.pause();
        // Opened while paused, the fragment is still added at once.
        controller.get().openTapp(TabManager.getINSTANCE().getTapp(1002), null);
        assertTrue(nav().getFragmentById(1002).isAdded());
        controller.resume();
        idle();
        tap(0);
        tap(1);
        assertTrue(nav().getFragmentById(1002).isAdded() && !nav().getFragmentById(1002).isHidden());
        assertTrue(nav().getFragmentById(1001).isHidden());
    }

    @Test
    public void aChangedTappDroppedWhileTheActivityIsPausedLeavesTheContainer() {
        ActivityController<SlitteActivity> controller = start();
        tap(1);
        NewURLFragment old = (NewURLFragment) nav().getFragmentById(1002);
        controller.pause();
        // The update holds a changed Events, so its old fragment leaves while paused. After resume
        // exactly one fragment is tagged "1002".
        nav().update(groups(NEWS + "," + EVENTS2 + "," + CONTACT));
        assertFalse(old.isAdded());
        controller.resume();
        idle();
        tap(0);
        tap(1);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> "1002".equals(f.getTag())).count());
    }
}
