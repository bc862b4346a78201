/*
 * Tests RunnerServer and SiteStore together over real HTTP on loopback, with the stub tools in
 * stubs/. Before each test, a store is made in a temporary folder and a server is started on port
 * 0; the port that start() returns goes into base, and after each test the server is stopped. Most
 * tests build a site with write(), then drive it through request() or submit(), which scrapes the
 * launcher's form for its token. They check the status, headers and body, and also the store's
 * state on disk. The last two tests call SiteStore.bootstrap and installFromZip directly, and one
 * test starts the desktop main() on its own thread.
 */
package ai.oblevia.icpprunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server and its site store as the desktop start joins them, with the tools in stubs/. */
public class RunnerServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute paths, so the launcher's "Interpreter: kcpp in …" line can be compared with
     * tools.kcpp.getParent().
     */
    private final RunnerServer.Tools tools = new RunnerServer.Tools(
            new File("stubs/kcpp").getAbsoluteFile(), new File("stubs/icpptpl").getAbsoluteFile(),
            new File("stubs").getAbsoluteFile(), null, null, null);
    private SiteStore sites;
    private RunnerServer server;
    private String base;

    @Before
    public void start() throws IOException {
        sites = new SiteStore(tmp.newFolder("sites"));
        // Port 0 lets the system choose a free port; start() returns the one actually bound.
        server = new RunnerServer(sites, tools, tmp.newFolder("scratch"), 0, null);
        base = "http://127.0.0.1:" + server.start();
    }

    @After
    public void stop() {
        // Stopping after every test frees the port and the server's threads before the next test.
        server.stop();
    }

    /** A shop: one table, a page that lists and adds its rows, and pages for headers and errors. */
    private File shop() throws IOException {
        // Four .icpp.html pages (index, thanks, feed and broken) and one SQL file: this is where
        // the launcher's "4 ICPP pages, 1 SQL file" comes from.
        File site = sites.dir("shop");
        write(site, "db/01-items.sql", "CREATE TABLE items (name TEXT);\nINSERT INTO items VALUES ('apple');\n");
        // ${SITE} expands to the site's folder, as the expected greeting shows.
        write(site, "env.txt", "GREETING=hi from ${SITE}\n");
        // Connects to the database under ICPP_DB_HOME and, on a POST, inserts the body as a row.
        // It then prints each name in brackets, followed by the query string and GREETING.
        write(site, "public/index.icpp.html", "<% int db; int r; int i;\n"
                + "db = icpp_sql_connect(getenv(\"ICPP_DB_HOME\"), \"default\");\n"
                + "if (getenv(\"REQUEST_METHOD\") == \"POST\")\n"
                + "  icpp_sql_query(db, \"INSERT INTO items VALUES ('\" + getenv(\"POST_DATA\") + \"');\");\n"
                + "r = icpp_sql_query(db, \"SELECT name FROM items;\");\n"
                + "i = 0; while (i < icpp_sql_rows(r)) { %>[<%= icpp_sql_value(r, i, 0) %>]<% i = i + 1; } %>\n"
                + "q=<%= getenv(\"QUERY_STRING\") %> greeting=<%= getenv(\"GREETING\") %>\n");
        // Header lines printed before the first blank line become response headers, and the
        // Location line turns the status into 303.
        write(site, "public/thanks.icpp.html",
                "<% iprint(\"Location: /\"); iprint(\"Set-Cookie: seen=1\"); %>\nmoved");
        write(site, "public/feed.icpp.html", "<% icpp_header(\"Content-Type: application/json\"); %>{\"ok\":1}");
        // "a = ;" is a syntax error, so this page never compiles.
        write(site, "public/broken.icpp.html", "<p><% int a; a = ; %></p>");
        write(site, "public/style.css", "p { color: red }");
        return site;
    }

    @Test
    public void launcherListsTheSitesTheOpenOneAndTheMessage() throws Exception {
        shop();
        write(sites.dir("blog"), "public/index.html", "<p>blog</p>");
        sites.setActive("blog");
        // The message is shown decoded: "Hello+there" becomes "Hello there".
        String page = request("GET", "/_runner/?msg=Hello+there", null).body;
        assertTrue(page.contains("<p class=msg>Hello there</p>"));
        assertTrue(page.contains("<b>blog</b> <span class=tag>open</span>"));
        assertTrue(page.contains("<b>shop</b><br><small>4 ICPP pages, 1 SQL file, database not built yet"));
        assertTrue(page.contains("href=\"runner://install\""));
        assertTrue(page.contains("Interpreter: kcpp in " + tools.kcpp.getParent() + " &middot; port "
                + server.port()));
    }

    @Test
    public void openMakesTheSiteActiveAndBuildsItsDatabase() throws Exception {
        shop();
        // Opening is a plain GET that answers 303 to the site root and builds the database on the
        // way.
        Reply r = request("GET", "/_runner/open?site=shop", null);
        assertEquals(303, r.status);
        assertEquals("/", r.connection.getHeaderField("Location"));
        assertEquals("shop", sites.active());
        assertTrue(sites.describe("shop").endsWith("database built"));
        assertTrue(request("GET", "/", null).body.startsWith("[apple]"));
    }

    @Test
    public void resetRebuildsTheDatabaseFromItsSql() throws Exception {
        shop();
        request("GET", "/_runner/open?site=shop", null);
        // The POST body "pear" becomes a second row.
        assertTrue(request("POST", "/", "pear").body.startsWith("[apple][pear]"));
        Reply r = submit("reset", "shop");
        assertEquals("/_runner/?msg=Database+of+shop+rebuilt", r.connection.getHeaderField("Location"));
        // Ends with "[apple]\n", so the pear row inserted earlier is gone after the rebuild.
        assertTrue(request("GET", "/", null).body.startsWith("[apple]\n"));
    }

    @Test
    public void removeTakesOnlyThePostOfTheLaunchersForm() throws Exception {
        shop();
        request("GET", "/_runner/open?site=shop", null);
        // Neither a GET nor a POST without the form's token removes anything; the exists check
        // below proves it.
        request("GET", "/_runner/delete?site=shop", null);
        request("POST", "/_runner/delete?site=shop", "");
        assertTrue(sites.exists("shop"));
        Reply r = submit("delete", "shop");
        assertEquals("/_runner/?msg=Removed+shop", r.connection.getHeaderField("Location"));
        assertFalse(sites.dir("shop").exists());
        // Removing the open site also clears the open site.
        assertNull(sites.active());
    }

    @Test
    public void staticFilesWithTheirTypeAndNotFound() throws Exception {
        // Named like the sources the tool generates (compare the log line below); it must not be
        // served even though it lies in public/.
        write(shop(), "public/old.icpptpl.icpp", "int main() { return 0; }");
        sites.setActive("shop");
        Reply css = request("GET", "/style.css", null);
        assertEquals("text/css; charset=utf-8", css.connection.getContentType());
        assertEquals("p { color: red }", css.body);
        assertEquals(404, request("GET", "/missing.html", null).status);
        // A path that climbs out of public/ is answered with 404 rather than the file.
        assertEquals(404, request("GET", "/../env.txt", null).status);
        assertEquals(404, request("GET", "/old.icpptpl.icpp", null).status);
    }

    @Test
    public void rootRedirectsToTheLauncherWithNoSiteOpenElseServesIndexHtml() throws Exception {
        // With no site open, "/" redirects to the launcher.
        Reply r = request("GET", "/", null);
        assertEquals(303, r.status);
        assertEquals("/_runner/", r.connection.getHeaderField("Location"));
        write(sites.dir("blog"), "public/index.html", "<p>blog</p>");
        sites.setActive("blog");
        assertEquals("<p>blog</p>", request("GET", "/", null).body);
    }

    @Test
    public void pageSeesTheQueryTheBodyTheSiteEnvAndTheDatabase() throws Exception {
        File site = shop();
        request("GET", "/_runner/open?site=shop", null);
        Reply r = request("POST", "/?color=red", "pear");
        assertEquals(200, r.status);
        assertEquals("text/html; charset=utf-8", r.connection.getContentType());
        // Traced: rows apple and pear, then "q=color=red", then GREETING with ${SITE} replaced by
        // the site's folder.
        assertEquals("[apple][pear]\nq=color=red greeting=hi from " + site.getPath() + "\n", r.body);
        // A body containing a NUL byte must still be answered with 200.
        assertEquals(200, request("POST", "/", "a\0b").status);
    }

    @Test
    public void pageHeaderLinesBecomeResponseHeaders() throws Exception {
        shop();
        sites.setActive("shop");
        Reply r = request("GET", "/thanks.icpp.html", null);
        assertEquals(303, r.status);
        assertEquals("/", r.connection.getHeaderField("Location"));
        assertEquals("seen=1", r.connection.getHeaderField("Set-Cookie"));
        assertEquals("moved", r.body);
        Reply feed = request("GET", "/feed.icpp.html", null);
        assertEquals("application/json", feed.connection.getContentType());
        assertEquals("{\"ok\":1}", feed.body);
    }

    @Test
    public void brokenPageIsAPageErrorAndTheLogListsIt() throws Exception {
        shop();
        sites.setActive("shop");
        Reply r = request("GET", "/broken.icpp.html", null);
        assertEquals(500, r.status);
        assertTrue(r.body.contains("<h1>Page error</h1><p><code>/broken.icpp.html</code> did not compile"));
        assertTrue(request("GET", "/_runner/log", null).body
                .matches("(?s).*<pre>/broken.icpp.html: \\S*/broken.icpp.html.icpptpl.icpp:\\d+: Error .*"));
    }

    @Test
    public void desktopStartServesTheDemoFromRelativeFolders() throws Exception {
        File dir = tmp.newFolder("desktop");
        SiteStore.copyTree(new File("src/main/assets/sites/demo"), new File(dir, "demo"));
        int port;
        // Binds port 0 to learn a free port, then releases it for main() to use.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Passes a site folder relative to the working directory, "stubs" and the port, to check
        // that relative paths are accepted.
        String[] args = {new File("").getAbsoluteFile().toPath().relativize(dir.toPath()).toString(),
                "stubs", Integer.toString(port)};
        Thread desktop = new Thread(() -> {
            // Exceptions are swallowed; the daemon flag lets the JVM exit while main() still runs.
            try { RunnerServer.main(args); } catch (Exception e) { }
        });
        desktop.setDaemon(true);
        desktop.start();
        base = "http://127.0.0.1:" + port;
        // Polls up to 100 times at 50 ms (5 s in all) until the thread is WAITING, and only then
        // sends requests.
        for (int i = 0; i < 100 && !desktop.getState().equals(Thread.State.WAITING); i++) Thread.sleep(50);
        assertEquals(303, request("GET", "/_runner/open?site=demo", null).status);
        assertTrue(request("GET", "/", null).body.contains("<li>Its rows come from db/01-notes.sql.</li>"));
    }

    /* ---- the rules the jobs rest on ---- */

    @Test
    public void bootstrapAppliesSqlInNameOrderOnceEachAndStopsAtTheFirstFailure() throws Exception {
        // The files are written out of order; the name order 01, 02, 03, 04 decides. 03 fails, so
        // 04 is never applied and applied.txt lists only 01 and 02.
        File site = sites.dir("notes");
        write(site, "public/index.html", "");
        write(site, "db/02-fill.sql", "INSERT INTO a VALUES (1);\n");
        write(site, "db/01-make.sql", "CREATE TABLE a (v INT);\n");
        write(site, "db/03-bad.sql", "INSERT INTO missing VALUES (1);\n");
        write(site, "db/04-late.sql", "CREATE TABLE late (v INT);\n");
        String report = sites.bootstrap("notes", tools);
        assertTrue(report, report.startsWith("03-bad.sql: "));
        assertTrue(report, report.contains("no such table: missing"));
        assertTrue(report, report.contains("failed: INSERT INTO missing VALUES (1)"));
        assertEquals("01-make.sql\n02-fill.sql\n",
                new String(Files.readAllBytes(new File(site, "dbhome/applied.txt").toPath()), "UTF-8"));
        // A second run skips the files already applied and stops at 03 again.
        assertTrue(sites.bootstrap("notes", tools).startsWith("03-bad.sql: "));
        String back = submit("reset", "notes").connection.getHeaderField("Location");
        // The bootstrap report is appended to the reset message, URL-encoded: ": " becomes "%3A+".
        assertTrue(back, back.startsWith("/_runner/?msg=Database+of+notes+rebuilt%3A+03-bad.sql%3A+"));
    }

    @Test
    public void installFromZipFindsPublicInOneFolderRefusesAZipWithNoneAndNumbersAnOddNameFreshly() throws Exception {
        // public/ sits inside a single top folder, and that folder's name, garden, becomes the
        // site name.
        String name = sites.installFromZip(zip("garden/public/index.html", "garden/db/01.sql", "garden/env.txt"),
                "download.zip");
        assertEquals("garden", name);
        for (String part : new String[] {"public/index.html", "db/01.sql", "env.txt"})
            assertTrue(part, new File(sites.dir("garden"), part).isFile());
        try {
            sites.installFromZip(zip("notes/readme.txt"), "notes.zip");
            fail("installed a zip with no public/");
        } catch (IOException e) {
            assertEquals("the zip has no public/ folder", e.getMessage());
        }
        // The refused zip leaves nothing behind; only garden remains.
        assertEquals(1, sites.root().list().length);
        write(sites.dir("site-3"), "public/index.html", "kept");
        // With site-3 present and an unusable zip name, the new site is named site-4 and site-3 is
        // left untouched.
        assertEquals("site-4", sites.installFromZip(zip("public/index.html"), "_.zip"));
        assertEquals("kept", new String(Files.readAllBytes(
                new File(sites.dir("site-3"), "public/index.html").toPath()), "UTF-8"));
    }

    private static InputStream zip(String... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // Every entry holds the single byte "x"; only the paths matter to these tests.
                z.write("x".getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(b.toByteArray());
    }

    private static void write(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        HttpURLConnection connection;
        int status;
        String body;
    }

    /** Submits the launcher's form for this action and site, as the user does. */
    private Reply submit(String action, String site) throws IOException {
        // The action carries a per-form token, which is why the launcher page is fetched first;
        // &amp; is unescaped before the POST.
        Matcher m = Pattern.compile("action=\"(/_runner/" + action + "\\?site=" + site + "&amp;token=\\w+)\"")
                .matcher(request("GET", "/_runner/", null).body);
        assertTrue(m.find());
        return request("POST", m.group(1).replace("&amp;", "&"), "");
    }

    private Reply request(String method, String path, String body) throws IOException {
        Reply r = new Reply();
        r.connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the 303 status and its Location header stay visible.
        r.connection.setInstanceFollowRedirects(false);
        r.connection.setRequestMethod(method);
        if (body != null) {
            r.connection.setDoOutput(true);
            try (OutputStream o = r.connection.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        r.status = r.connection.getResponseCode();
        // For statuses of 400 and above the body is read from getErrorStream, because
        // getInputStream throws for them.
        InputStream in = r.status < 400 ? r.connection.getInputStream() : r.connection.getErrorStream();
        try (InputStream i = in) {
            r.body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
    }
}
