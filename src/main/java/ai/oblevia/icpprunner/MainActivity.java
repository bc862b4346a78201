package ai.oblevia.icpprunner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The whole Android host is this one screen: a WebView pointed at the
 * embedded {@link RunnerServer}.  Link taps to other hosts open in the
 * system browser; the one JS→Java bridge is the site-installer zip
 * picker (a {@code runner://} navigation caught below).
 */
public class MainActivity extends Activity {
    static final String TAG = "ICPPRunner";
    /**
     * Matches the picker's result in onActivityResult; results with any other request code go to
     * the superclass.
     */
    private static final int REQ_ZIP = 2001;

    private RunnerServer server;
    private SiteStore sites;
    private WebView web;
    /**
     * Origin of the local server, built from the port that server.start returns; every in-app
     * navigation appends a path to it.
     */
    private String base;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        // The header title opens the active site's root page; the Sites
        // button next to it opens the runner's site menu.
        final TextView title = findViewById(R.id.title);
        findViewById(R.id.sites).setOnClickListener(
                v -> web.loadUrl(base + "/_runner/"));
        title.setOnClickListener(v -> web.loadUrl(base + "/"));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);         // content comes over HTTP only
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Appends to the WebView's default agent string rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " ICPPRunner/1.0");
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new Client());

        sites = new SiteStore(new File(getFilesDir(), "sites"));

        // Declared outside the try so the first-launch pick below can still use the listing; stays
        // null if listing the assets fails.
        String[] bundled = null;
        try {
            bundled = getAssets().list("sites");
            // Read once so every bundled site is compared against the same install time.
            long apkTime = apkTime();
            if (bundled != null) for (String name : bundled)
                copyAssetSite("sites/" + name, name, apkTime);
        } catch (IOException e) { Log.w(TAG, "bundled sites: " + e); }

        RunnerServer.Tools tools = tools();
        // The port argument is 0, and base takes the real port from start(); each server log line
        // is forwarded to logcat.
        server = new RunnerServer(sites, tools,
                new File(getCacheDir(), "runner"), 0,
                line -> Log.i(TAG, line));
        try {
            base = "http://127.0.0.1:" + server.start();
            Log.i(TAG, "listening on " + base);
        } catch (IOException e) {
            Toast.makeText(this, "Cannot start the local server: " + e,
                    Toast.LENGTH_LONG).show();
            return;
        }

        /* First launch: make the first bundled site other than demo
           active (demo itself if there is no other), so the page has
           something to show. */
        String pick = "demo";
        // With bundled sites demo and shop the pick is shop; with only demo, or when the listing
        // failed, it stays demo and is used only if that site exists.
        if (bundled != null) for (String name : bundled)
            if (!name.equals("demo")) { pick = name; break; }
        // Runs only while no site is active, so a site chosen later survives restarts; if
        // setActive fails nothing is active and the page opens on /_runner/.
        if (sites.active() == null && sites.exists(pick))
            try { sites.setActive(pick); } catch (IOException ignored) {}

        /* Create the active site's database before the first page loads,
           so the app opens straight on the running site. */
        String active = sites.active();
        if (active != null && sites.exists(active)) {
            long t1 = System.currentTimeMillis();
            // bootstrap returns an error text, empty on success; a failure is only logged and the
            // page still loads.
            String err = sites.bootstrap(active, tools);
            Log.i(TAG, "database of " + active + " ready in "
                    + (System.currentTimeMillis() - t1) + " ms");
            if (!err.isEmpty()) Log.w(TAG, active + " db: " + err);
        }
        // Re-reads the active site because the first-launch pick above may have just set it.
        web.loadUrl(base + (sites.active() == null ? "/_runner/" : "/"));
    }

    private RunnerServer.Tools tools() {
        // kcpp and icpptpl are passed as they stand, while kpython, kjava and kjson are passed as
        // null when their library file is absent.
        File lib = new File(getApplicationInfo().nativeLibraryDir);
        File kpython = new File(lib, "libkpython.so");
        File kjava = new File(lib, "libkjava.so");
        File kjson = new File(lib, "libkjson.so");
        return new RunnerServer.Tools(
                new File(lib, "libkcpp.so"),
                new File(lib, "libicpptpl.so"),
                lib,
                kpython.exists() ? kpython : null,
                kjava.exists() ? kjava : null,
                kjson.exists() ? kjson : null);
    }

    /** Extract a bundled site folder into its sites/<name>/ dir (forced
        install) when it is missing or when the APK's install time differs
        from the stamp written by the last extraction. */
    private void copyAssetSite(String assetDir, String name, long apkTime)
            throws IOException {
        File stamp = new File(sites.dir(name), "asset-stamp.txt");
        // Example: a stamp holding 1700 with apkTime 1700 skips the copy, while an app update
        // changes lastUpdateTime and forces re-extraction; a missing or unreadable stamp reads as
        // -1 and never matches.
        if (sites.exists(name) && apkTime == readStamp(stamp)) return;
        File tmp = new File(getCacheDir(), "asset-" + name);
        // Clears leftovers of an interrupted earlier run so stale files are not merged into the
        // fresh copy.
        RunnerServer.deleteTree(tmp);
        copyAssets(getAssets(), assetDir, tmp);
        sites.installFromDir(tmp, name, true);
        RunnerServer.deleteTree(tmp);
        Log.i(TAG, "installed the bundled site " + name
                + " (apk of " + apkTime + ")");
        // Written only after a successful install, so a failed install leaves no matching stamp
        // and the copy is retried on the next launch.
        try (OutputStream o = new FileOutputStream(stamp)) {
            o.write(Long.toString(apkTime).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static long readStamp(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64];
            // One read of up to 64 bytes is enough for a decimal long; an empty file, a bad number
            // or a missing file all give -1.
            int n = in.read(buf);
            return n <= 0 ? -1
                    : Long.parseLong(new String(buf, 0, n,
                            StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** When the APK was installed or last updated. */
    private long apkTime() {
        try {
            // Falls back to 0 when the package lookup fails.
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) { return 0; }
    }

    private static void copyAssets(AssetManager am, String path, File dst)
            throws IOException {
        String[] kids = am.list(path);
        // A path with no children is taken as a file; its parent directories are created before
        // writing.
        if (kids == null || kids.length == 0) {       // a file
            dst.getParentFile().mkdirs();
            try (InputStream in = am.open(path);
                 OutputStream o = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB chunks until read returns no more bytes.
                for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
            }
        } else {                                      // a directory
            dst.mkdirs();
            for (String k : kids)
                copyAssets(am, path + "/" + k, new File(dst, k));
        }
    }

    /* ---- site installer (zip picker) ------------------------------------ */

    private void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_ZIP);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No file picker on this phone",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req != REQ_ZIP) { super.onActivityResult(req, res, data); return; }
        // A cancelled pick or a result without a URI leaves the current page as it is.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        String name = displayName(uri);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // The stream is closed by the try block; the name returned by installFromZip is what
            // the message reports.
            String inst = sites.installFromZip(in, name);
            web.loadUrl(base + "/_runner/?msg="
                    + RunnerServer.enc("Installed " + inst));
        } catch (Exception e) {
            // Any failure, including one opening the stream, is reported through the same msg
            // parameter instead of a toast.
            web.loadUrl(base + "/_runner/?msg="
                    + RunnerServer.enc("Could not install " + name
                            + ": " + e.getMessage()));
        }
    }

    private String displayName(Uri uri) {
        // The last path segment is the fallback when the provider gives no display name or the
        // query throws.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String shown = c.getString(0);
                if (shown != null && !shown.isEmpty()) name = shown;
            }
        } catch (Exception ignored) {}
        return name;
    }

    /* ---- WebView plumbing ---------------------------------------------- */

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v,
                WebResourceRequest r) {
            Uri u = r.getUrl();
            // runner: URLs are never loaded; only the host install acts, and any other runner host
            // is swallowed.
            if ("runner".equals(u.getScheme())) {   // bridge from the page
                if ("install".equals(u.getHost())) pickZip();
                return true;
            }
            // our own origin stays in the WebView; real links leave it
            String host = u.getHost();
            if (("http".equals(u.getScheme()) || "https".equals(u.getScheme()))
                    && !"127.0.0.1".equals(host)
                    && !"localhost".equals(host)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the screen only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the local server together with the screen; server is null only if onCreate never
        // got as far as creating it.
        if (server != null) server.stop();
        super.onDestroy();
    }
}
