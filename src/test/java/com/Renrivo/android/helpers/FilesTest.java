package com.Renrivo.android.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.Renrivo.android.slitte.AppTestSupport;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A tapp page's downloads through its web view's DownloadListener, and FileViewHelper's open, share and refusal. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Body every download serves and the bytes every saved file must hold.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private SlitteActivity activity;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per authority for the JVM; each test has new directories
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Points external storage at the public root, so Downloads lies inside it and is fresh for
        // each test.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Port 0 lets the system pick a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting with /missing fail with status 500 and no body (-1), which drives the
            // download-error path.
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.sendResponseHeaders(missing ? 500 : 200, missing ? -1 : PDF.length);
            if (!missing) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(PDF);
                }
            }
            exchange.close();
        });
        server.start();
        activity = AppTestSupport.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void pageDownloadsAnAttachmentIntoDownloadsWithBanner() throws Exception {
        addPdfViewer();
        // An attachment disposition saves into Downloads under the given name and shows the
        // banner.
        download(url("report.pdf"), "attachment; filename=\"report.pdf\"", "application/pdf");
        waitFor(() -> banner() != null && banner().getVisibility() == View.VISIBLE);

        File file = new File(downloads, "report.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        View banner = banner();
        assertEquals("report.pdf", ((TextView) banner.findViewById(R.id.bottom_download_info_fileName)).getText().toString());
        // Dismissing only hides the banner; its open button still starts the viewer afterwards.
        banner.findViewById(R.id.bottom_download_info_dismiss).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        banner.findViewById(R.id.bottom_download_info_open).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(providerUri(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void pageOpensAFileFromTheCacheOrShowsTheError() throws Exception {
        addPdfViewer();
        // Without a disposition the file goes to the external cache and is opened directly, not
        // saved to Downloads.
        download(url("a1.pdf"), null, "application/pdf");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The cached file's name is the last segment of the provider URI.
        File cached = new File(activity.getExternalCacheDir(), view.getData().getLastPathSegment());
        assertEquals(providerUri(cached), view.getData());
        assertArrayEquals(PDF, Files.readAllBytes(cached.toPath()));

        // A failing server response shows the error toast and opens nothing.
        download(url("missing.pdf"), null, "application/pdf");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.fileViewer_download_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unpaddedDataUrlIsSavedByteForByte() throws Exception {
        // The payload has no base64 padding; the saved bytes must still match exactly.
        download("data:application/pdf;base64,QUJDRA", "attachment; filename=\"abcd.pdf\"", "application/pdf");
        // No network is involved, so one idle of the main looper is enough.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals("ABCD".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(downloads, "abcd.pdf").toPath()));
    }

    @Test
    public void unknownTypeTakesThePagesMimeAndWithoutViewerIsSent() throws Exception {
        // An extension with no known type takes the page's MIME type. With no viewer for it, the
        // file is sent instead.
        download(url("notes.zzq"), null, "application/x-notes");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("application/x-notes", intent.getType());
    }

    @Test
    public void shareStartsChooserWithProviderUri() throws Exception {
        File file = new File(downloads, "share.pdf");
        Files.write(file.toPath(), PDF);

        // Passed as octet-stream, yet the share carries application/pdf, taken from the .pdf name.
        new FileViewHelper(activity, container()).shareFile(file, "application/octet-stream");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(providerUri(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void nameLeavingItsFolderIsRefused() throws Exception {
        FileViewHelper helper = new FileViewHelper(activity, container());
        // "../x.pdf" would land outside Downloads. All three paths must refuse it with no dialog,
        // no file and no started activity.
        helper.downloadFile(url("x.pdf"), "../x.pdf", "application/pdf");
        helper.downloadAndOpenFile(url("x.pdf"), "../x.pdf", "application/pdf");
        helper.downloadFile("data:application/pdf;base64,QUJDRA", "../x.pdf", "application/pdf");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        // Where the traversing name would have written.
        assertFalse(new File(downloads.getParentFile(), "x.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void download(String url, String contentDisposition, String mimeType) {
        NewURLFragment fragment = (NewURLFragment) activity.getNavigationManager().getCurrentFragment();
        // Calls the fragment web view's DownloadListener directly, as a page download would, with
        // user agent "test" and the body length.
        shadowOf(fragment.getWebView()).getDownloadListener().onDownloadStart(url, "test", contentDisposition, mimeType, PDF.length);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private ViewGroup container() {
        return activity.findViewById(R.id.downloadInfoContainer);
    }

    private View banner() {
        return container().findViewById(R.id.bottom_download_info);
    }

    private Uri providerUri(File file) {
        // The package name plus ".provider" is the authority the helper's URIs are expected to
        // carry.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    private void addPdfViewer() throws Exception {
        // Without this viewer, ACTION_VIEW for PDFs resolves to nothing, and the file is sent
        // instead of opened.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Polls up to 20 s in 10 ms steps, idling the main looper each round, because the HTTP
     * download completes in its own time. On timeout it returns silently, and the assertions that
     * follow report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
