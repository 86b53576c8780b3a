package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.AppTestSupport;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import backendstub.BackendServer;

/** Device and system events reach the pages that registered for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    private ActivityController<SlitteActivity> controller;
    private SlitteActivity activity;
    private ChaynsWebView webView;
    private BackendServer backend;

    @Before
    public void start() {
        // The web token is stored before the activity is built, so its start already finds one.
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_WEB_TOKEN", "token-1");
        // Under Robolectric, NfcAdapter.getDefaultAdapter returns null unless the NFC feature is
        // declared, and the NFC test below needs an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The navigation manager is a static singleton that outlives a test. Clearing it gives
        // every test a fresh one.
        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        controller = Robolectric.buildActivity(SlitteActivity.class, AppTestSupport.launcherIntent()).setup();
        // Runs the work that setup posted, so the current fragment and its web view exist before
        // they are looked up.
        idle();
        activity = controller.get();
        webView = ((NewURLFragment) activity.getNavigationManager().getCurrentFragment()).getWebView();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void networkLossAndReturnReachListenerAndReloadUnloadedTapp() {
        // Takes the first network callback registered during setup. If none was registered, next()
        // throws NoSuchElementException.
        ConnectivityManager.NetworkCallback network = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        network.onLost(ShadowNetwork.newInstance(1));
        // Before any page has registered NETWORK_LISTENER, a network loss evaluates no script at
        // all.
        assertNull(js());

        register("NETWORK_LISTENER", "window.net", "");
        network.onLost(ShadowNetwork.newInstance(1));
        assertEquals("window.net({\"isConnected\":false});", js());
        network.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals("window.net({\"isConnected\":true});", js());

        // offline, a page of the tapp fails to load (no answer in time); the network's return loads the tapp again
        network.onLost(ShadowNetwork.newInstance(1));
        // The tapp's own URL is remembered, so the test can tell a reload of the tapp apart from a
        // retry of the failed page.
        String tappUrl = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl("https://tapps.backend.example/next");
        // The shadow web view fires no client callbacks on loadUrl, so the page start is reported
        // by hand.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        // Moves the main looper's clock on 31 seconds, so delayed work posted for the unanswered
        // load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        network.onAvailable(ShadowNetwork.newInstance(1));
        idle();
        // The tapp URL is loaded again, not the failed /next page.
        assertEquals(tappUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nfcCardAppearsDisappearsAndGivesItsRfid() throws Exception {
        register("NFC_RECOGNITION", "window.card", "");
        // Registering NFC_RECOGNITION turns on foreground dispatch for this activity.
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        controller.newIntent(tagIntent());
        assertEquals("window.card({\"isConnected\":true});", js());
        // A second later the card is still in the field, so the page gets no new script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("window.card({\"isConnected\":true});", js());
        // Robolectric's tag stays in the field until its connection is closed
        ((NfcA) ReflectionHelpers.getField(activity, "nfcCard")).close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("window.card({\"isConnected\":false});", js());

        register("NFC_RFID", "window.rfid", "");
        controller.newIntent(tagIntent());
        // The RFID is the tag id from tagIntent written as uppercase hex without separators: bytes
        // 4, 0xA2, 0x1F give "04A21F".
        assertEquals("window.rfid(\"04A21F\");", js());
    }

    @Test
    public void bluetoothScanReadErrorAndEnableReachPage() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled before BLUETOOTH is registered, or no scan callback exists
        // to take at the next line.
        shadowOf(adapter).setEnabled(true);
        register("BLUETOOTH", "window.ble", "");
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Lock");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        assertEquals("window.ble({\"name\":\"Lock\",\"macAddress\":\"AA:BB:CC:DD:EE:FF\",\"rssi\":-60});", js());
        // After a scan failure with code 2, later results no longer reach the page, and the
        // failure text stays the last script.
        scan.onScanFailed(2);
        assertEquals("window.ble(\"scan failed: 2\");", js());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        assertEquals("window.ble(\"scan failed: 2\");", js());

        // A callback function name starts a new scan with a new callback, so the callback is
        // fetched again. Answers then have no "window." prefix and no trailing semicolon.
        webView.setBluetoothCallbackFunction("slitteBle");
        scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        assertEquals("slitteBle({\"name\":\"Lock\",\"macAddress\":\"AA:BB:CC:DD:EE:FF\",\"rssi\":-40})", js());
        // Cleared, so the function name does not carry into the connect part below.
        webView.setBluetoothCallbackFunction(null);

        // The extra address field selects the device. The GATT taken on the next line exists only
        // because that connect was issued.
        register("BLUETOOTH_CONNECT", "window.conn", ",\"address\":\"AA:BB:CC:DD:EE:FF\"");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The characteristic's bytes reach the page as text.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, "hello".getBytes());
        assertEquals("window.conn(\"hello\");", js());
        // Status 133 with a disconnect is reported with its number. Later notifications are
        // dropped, so the failure stays the last script.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("window.conn(\"connection failed: 133\");", js());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, "late".getBytes());
        assertEquals("window.conn(\"connection failed: 133\");", js());

        register("BLUETOOTH_ENABLED", "window.on", "");
        // BLUETOOTH_ENABLED asks the user through ACTION_REQUEST_ENABLE, and RESULT_OK reaches the
        // page as true.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("window.on(true);", js());
    }

    @Test
    public void speechFileChooserAndImageResultsReachPage() throws Exception {
        backend = new BackendServer().start();
        // Uploads go to the local stub, which numbers them in order: upload/1, then upload/2.
        Preferences.setPreference(activity, "PREF_BACKEND_URL", backend.baseUrl());
        File file = new File(activity.getCacheDir(), "picked.png");
        // Only the file's existence matters. Its three bytes are arbitrary.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Intent picked = new Intent().setData(Uri.fromFile(file));

        register("SPEECH_TO_TEXT", "window.speech", "");
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hallo welt"))));
        assertEquals("window.speech([\"hallo welt\"]);", js());

        register("UPLOAD_IMAGE", "window.img", "");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // The upload runs off the main thread, so the test polls for the answer instead of reading
        // it once.
        assertEquals("window.img(\"" + backend.baseUrl() + "upload/1\");", awaitJs("window.img"));

        register("FILE_CHOOSER", "window.files", "");
        Uri[][] chosen = new Uri[1][];
        // A lambda cannot assign a local variable, so the chosen URIs go into a one-element array.
        ValueCallback<Uri[]> input = uris -> chosen[0] = uris;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
            public int getMode() {
                return MODE_OPEN;
            }
            public String[] getAcceptTypes() {
                return new String[0];
            }
            public boolean isCaptureEnabled() {
                return false;
            }
            public CharSequence getTitle() {
                return null;
            }
            public String getFilenameHint() {
                return null;
            }
        });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("window.files({\"url\":\"" + backend.baseUrl() + "upload/2\"});", awaitJs("window.files"));
        // The chosen file's Uri also goes back to the web view's file input, besides the upload
        // URL sent to the callback.
        assertEquals(Uri.fromFile(file), chosen[0][0]);
    }

    @Test
    public void permissionServerChangeAndLogoutReachPage() {
        register("REQUEST_PERMISSION", "window.perm", ",\"permission\":\"CAMERA\"");
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Grant result 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(requestCode, new String[]{android.Manifest.permission.CAMERA}, new int[]{0});
        idle();
        assertEquals("window.perm(true);", js());

        register("DAVID_SERVER_CHANGE", "window.server", "");
        SlitteApp.Companion.setDefaultServer("david2.backend.example");
        assertEquals("window.server({\"server\":\"david2.backend.example\"});", js());

        register("ACCESS_TOKEN_CHANGE", "window.token", "");
        // Action 12 with an empty value makes the access-token listener receive null.
        page("{\"action\":12,\"value\":{}}");
        assertEquals("window.token(null);", js());
    }

    @Test
    public void aPagesCameraRequestIsNotGrantedSilently() {
        // Slot 0 records grant() and slot 1 records deny().
        boolean[] grantedDenied = {false, false};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://tapps.backend.example/");
            }
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }
            public void grant(String[] resources) {
                grantedDenied[0] = true;
            }
            public void deny() {
                grantedDenied[1] = true;
            }
        });
        // Runs any posted answer first. A request for camera and microphone must be denied, never
        // granted.
        idle();
        assertFalse(grantedDenied[0]);
        assertTrue(grantedDenied[1]);
    }

    private static Intent tagIntent() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 8);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{4, (byte) 0xA2, 0x1F}),
                ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{nfcA}), ClassParameter.from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private void register(String type, String callback, String more) {
        // "more" is appended after the callback, so it must start with a comma. For example,
        // register("X", "cb", "") sends {"action":1,"value":{"type":"X","callback":"cb"}}.
        page("{\"action\":1,\"value\":{\"type\":\"" + type + "\",\"callback\":\"" + callback + "\"" + more + "}}");
    }

    private void page(String json) {
        ((GeneralCallsInterface) shadowOf(webView).getJavascriptInterface("chaynsCalls")).jsonCall(json);
        idle();
    }

    private String js() {
        idle();
        // Returns the last script evaluated so far. An unchanged value means nothing new was
        // evaluated, or the same text again.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String awaitJs(String prefix) throws InterruptedException {
        // Tries up to 250 times, 20 ms apart, about 5 seconds in all. Each js() idles the main
        // looper so posted answers run. If the prefix never arrives, the last script is returned
        // and the caller's assertion fails on it.
        for (int i = 0; i < 250 && (js() == null || !js().startsWith(prefix)); i++) {
            Thread.sleep(20);
        }
        return js();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
