/*
 * Runs the activity under Robolectric, with stub native tools placed where the package installer
 * would put them, and checks what the user sees. Each test calls start() and reads the WebView's
 * last loaded address. From that address, base() recovers the local server's root, and get() then
 * fetches pages from it over real HTTP. Taps are simulated by passing synthetic requests through
 * navigate() to the WebView's client, and zip() builds the one-entry archives handed back as
 * picked documents.
 */
package ai.oblevia.icpprunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started in its host, Robolectric, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh folder for each test, deleted afterwards; it holds the fake library folder and the
     * zips.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Does the package installer's part (the native programs in the app's library folder),
        then starts the screen. */
    private ActivityController<MainActivity> start() throws Exception {
        File lib = tmp.newFolder("lib");
        // Each stub is copied under the installer's naming, e.g. stubs/kcpp becomes
        // lib/libkcpp.so.
        for (String tool : new String[] {"kcpp", "icpptpl"}) {
            File so = new File(lib, "lib" + tool + ".so");
            Files.copy(Paths.get("stubs", tool), so.toPath());
            // Fails at once if the execute bit cannot be set, because the server runs these files
            // as programs.
            assertTrue(so.setExecutable(true));
        }
        // Must be set before the activity is built, so that it finds the tools when it creates its
        // server.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        // setup() drives the activity through create, start and resume, so the server is running
        // and a first page has been requested before this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startServesTheLauncherAndLeavingStopsIt() throws Exception {
        ActivityController<MainActivity> c = start();
        String url = lastUrl(c.get());
        assertEquals(base(c.get()) + "/_runner/", url);
        assertTrue(get(url).contains("Sites on this phone"));
        int port = Uri.parse(url).getPort();
        // After destroy, the port must refuse connections; a ConnectException is the pass, and any
        // other exception fails the test.
        c.pause().stop().destroy();
        try {
            new Socket("127.0.0.1", port).close();
            fail("the server still listens on " + port);
        } catch (ConnectException expected) { }
    }

    @Test
    public void secondLaunchBuildsTheOpenSiteAndShowsIt() throws Exception {
        // Seeds the files folder before start, so this first start in the test behaves like a
        // later launch with a site already open.
        File sites = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites");
        SiteStore.copyTree(new File("src/main/assets/sites/demo"), new File(sites, "demo"));
        Files.write(new File(sites, "active.txt").toPath(), "demo".getBytes(StandardCharsets.UTF_8));
        MainActivity a = start().get();
        // With a site open, the first page is the site's root rather than the launcher.
        assertEquals(base(a) + "/", lastUrl(a));
        assertTrue(get(base(a) + "/").contains("<li>Its rows come from db/01-notes.sql.</li>"));
    }

    @Test
    public void headerOpensTheSiteAndTheLauncher() throws Exception {
        MainActivity a = start().get();
        String base = base(a);
        a.findViewById(R.id.title).performClick();
        assertEquals(base + "/", lastUrl(a));
        a.findViewById(R.id.sites).performClick();
        assertEquals(base + "/_runner/", lastUrl(a));
    }

    @Test
    public void installsThePickedZip() throws Exception {
        MainActivity a = start().get();
        String base = base(a);
        assertTrue(navigate(a, "runner://install"));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands back the zip as if the user had picked it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip("garden.zip", "public/index.html"))));
        assertEquals(base + "/_runner/?msg=Installed+garden", lastUrl(a));
        assertTrue(get(base + "/_runner/").contains("<b>garden</b>"));

        // This zip has no public/ folder, so the install fails; only the start of the message is
        // fixed.
        navigate(a, "runner://install");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip("notes.zip", "notes/readme.txt"))));
        assertTrue(lastUrl(a).startsWith(base + "/_runner/?msg=Could+not+install+notes"));
    }

    @Test
    public void linksToOtherHostsOpenInTheBrowser() throws Exception {
        MainActivity a = start().get();
        // A host other than the local server is claimed and sent out as a VIEW intent.
        assertTrue(navigate(a, "https://example.org/help"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        // The server's own pages return false, so the WebView loads them itself.
        assertFalse(navigate(a, base(a) + "/about.html"));
    }

    @Test
    public void backWalksTheHistoryThenLeaves() throws Exception {
        MainActivity a = start().get();
        String base = base(a);
        WebView web = a.findViewById(R.id.web);
        // Two entries: the first back returns to "/", and the second finds no earlier entry and
        // finishes the activity.
        shadowOf(web).pushEntryToHistory(base + "/");
        shadowOf(web).pushEntryToHistory(base + "/about.html");
        a.onBackPressed();
        assertEquals(base + "/", web.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static String lastUrl(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl();
    }

    /** The address of the server that the activity started, from the page it loaded. */
    private static String base(MainActivity a) {
        Uri u = Uri.parse(lastUrl(a));
        return u.getScheme() + "://" + u.getAuthority();
    }

    /** Hands a link to the WebView's client, as a tap on it does; true when the app takes it. */
    private static boolean navigate(MainActivity a, String url) {
        WebView w = a.findViewById(R.id.web);
        Uri u = Uri.parse(url);
        // A minimal request: main frame, from a gesture, GET, with no headers.
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private File zip(String name, String entry) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Closing the stream writes the zip's directory, so the file is complete only after this
        // block.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Fails the test on any status but 200 before reading the body.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
