/*
 * Serves HTTP on the loopback address: an accept thread hands each connection to a pool of four
 * threads, and each pool thread parses one request, answers it and closes the socket. Paths under
 * /_runner go to a launcher page that lists the sites held by SiteStore and opens, resets or
 * removes them. Any other path is resolved inside the active site's public folder. There,
 * .icpp.html pages are run as child processes through icpptpl, and other files are sent unchanged.
 * A page's status and headers come from a headers file it may write plus a header block at the top
 * of its stdout, while a shared list of recent notes feeds the launcher's log view.
 */
package ai.oblevia.icpprunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The HTTP server that hosts the installed sites at one local address.
 *
 * <p>A page is served by running it: {@code icpptpl page.icpp.html} puts the rendered page on
 * stdout, and a leading {@code Status:} / {@code Location:} / {@code Set-Cookie:} block there is
 * lifted into response headers.</p>
 *
 * <p>Every page runs with a {@code HOME}, {@code TMPDIR} and {@code ICPP_DB_HOME} set by this
 * server.</p>
 */
public final class RunnerServer implements Runnable {
    /**
     * Caps Content-Length at 8 MiB (8*1024*1024 = 8388608 bytes). A larger or negative declared
     * length makes readRequest return null, so the connection is closed with no response.
     */
    private static final int MAX_BODY = 8 * 1024 * 1024;
    /** Past this a page is stopped. */
    private static final int PAGE_TIMEOUT_S = 90;

    /** Paths to kcpp, icpptpl, the library directory and the optional .so modules. */
    public static final class Tools {
        public final File kcpp;
        public final File icpptpl;
        public final File libDir;
        /**
         * The three module paths may be null; runPage sets their environment variables only when
         * they are not.
         */
        public final File kpython;
        public final File kjava;
        public final File kjson;

        public Tools(File kcpp, File icpptpl, File libDir,
                     File kpython, File kjava, File kjson) {
            this.kcpp = kcpp;
            this.icpptpl = icpptpl;
            this.libDir = libDir;
            this.kpython = kpython;
            this.kjava = kjava;
            this.kjson = kjson;
        }
    }

    /** Where server notes go. */
    public interface Log { void line(String s); }

    /**
     * Supplies the active site, the site folders, per-site environment, database home and the
     * launcher's site operations.
     */
    private final SiteStore sites;
    private final Tools tools;
    /**
     * Per-run headers files and temp folders are created here and deleted when each page run ends.
     */
    private final File scratch;
    /**
     * Handed straight to ServerSocket, so 0 lets the system pick a free port, which start then
     * returns.
     */
    private final int wantPort;
    private final Log log;
    /**
     * At most four requests are handled at once and the rest wait in the queue; a page run holds
     * its thread for up to the page timeout plus the join waits.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Gives each page run a distinct number, so pages running at the same time never share a
     * headers file or temp folder.
     */
    private final AtomicLong seq = new AtomicLong();
    /**
     * Written by pool threads and read by the log view, so every access synchronizes on the list
     * itself.
     */
    private final List<String> recent = new ArrayList<String>();
    /** Put in the launcher's forms, so that only they can reset or remove a site. */
    private final String token = Long.toHexString(new SecureRandom().nextLong());
    /**
     * Null until start runs; port() reports 0 until then.
     */
    private ServerSocket server;

    public RunnerServer(SiteStore sites, Tools tools, File scratch, int port, Log log) {
        this.sites = sites;
        this.tools = tools;
        this.scratch = scratch;
        this.wantPort = port;
        this.log = log;
        // Created up front so runPage can make its files there; the result of mkdirs is not
        // checked.
        scratch.mkdirs();
    }

    /** Binds 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(wantPort, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "icpp-runner-http");
        // A daemon thread does not keep the JVM alive, which is why main parks its own thread
        // after start.
        t.setDaemon(true);
        t.start();
        // The actual bound port, which differs from wantPort when wantPort is 0.
        return server.getLocalPort();
    }

    public int port() { return server == null ? 0 : server.getLocalPort(); }

    public void stop() {
        // Closing the socket makes the blocked accept throw, which ends run's loop; shutdownNow
        // interrupts pool threads, so a page waiting in waitFor ends through runPage's
        // InterruptedException branch.
        try { if (server != null) server.close(); } catch (IOException e) { }
        pool.shutdownNow();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                pool.execute(new Runnable() { public void run() { serve(s); } });
            } catch (IOException e) {
                // Once stop has closed the socket, the resulting accept failure is expected and
                // not noted.
                if (!server.isClosed()) note("accept: " + e);
            }
        }
    }

    private void note(String s) {
        synchronized (recent) {
            recent.add(s);
            // Keeps only the last 60 notes, dropping the oldest first.
            if (recent.size() > 60) recent.remove(0);
        }
        // The outside log is called after the lock is released, so a slow log does not block other
        // threads' notes.
        if (log != null) log.line(s);
    }

    /* ---------------------------------------------------------------- */
    /* Requests                                                          */
    /* ---------------------------------------------------------------- */

    static final class Request {
        /**
         * These defaults remain when the request line has only a method and a target, e.g. the
         * version stays HTTP/1.1.
         */
        String method = "GET";
        String target = "/";   // path plus query, as sent
        String path = "/";
        String query = "";
        String version = "HTTP/1.1";
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];
    }

    private void serve(Socket s) {
        try {
            // A client silent for 20 s makes a read throw a SocketTimeoutException, an
            // IOException, which is swallowed before the socket is closed.
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            Request rq = readRequest(in);
            // Null covers an empty or oversized head, a request line with fewer than two parts and
            // an out-of-range Content-Length; the socket is then closed with no reply.
            if (rq == null) return;
            try {
                handle(rq, out);
            } catch (Exception e) {
                note(rq.path + ": " + e);
                // The exception's text becomes the plain-text body of the 500 reply and is also
                // recorded as a note.
                send(out, 500, "text/plain; charset=utf-8", null,
                    ("ICPP Runner: " + e).getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        } catch (IOException e) {
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The state counts progress through the CRLF CRLF that ends the head: 1 after \r, 2 after
        // \r\n, 3 after \r\n\r, 4 at the end, with any other byte resetting it to 0. A bare \n\n
        // never matches, so reading goes on to EOF or the cap.
        int state = 0;
        while (true) {
            // Reading one byte at a time leaves every body byte unread in the stream, so the body
            // read below starts at the right place.
            int c = in.read();
            if (c < 0) break;
            head.write(c);
            if (c == '\r' && (state == 0 || state == 2)) state++;
            else if (c == '\n' && (state == 1 || state == 3)) { state++; if (state == 4) break; }
            else state = 0;
            // A head over 64 KiB is refused as a whole.
            if (head.size() > 64 * 1024) return null;
        }
        if (head.size() == 0) return null;
        // ISO-8859-1 maps each byte to one char, so decoding can never fail and header bytes come
        // back unchanged.
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] rl = lines[0].split(" ");
        if (rl.length < 2) return null;
        Request rq = new Request();
        rq.method = rl[0];
        rq.target = rl[1];
        if (rl.length > 2) rq.version = rl[2];
        int q = rq.target.indexOf('?');
        rq.path = q < 0 ? rq.target : rq.target.substring(0, q);
        rq.query = q < 0 ? "" : rq.target.substring(q + 1);
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            // Names are stored lowercased, so lookups must use lowercase keys. A repeated header
            // keeps its last value, and a line with no colon or a leading colon is skipped.
            if (k > 0) rq.headers.put(lines[i].substring(0, k).trim().toLowerCase(),
                                      lines[i].substring(k + 1).trim());
        }
        String cl = rq.headers.get("content-length");
        if (cl != null) {
            int len = Integer.parseInt(cl.trim());
            if (len < 0 || len > MAX_BODY) return null;
            byte[] b = new byte[len];
            int got = 0;
            // A single read may return fewer bytes than asked, hence the loop. If the stream ends
            // early, the rest of the array stays zero and the body keeps the declared length.
            while (got < len) {
                int n = in.read(b, got, len - got);
                if (n < 0) break;
                got += n;
            }
            rq.body = b;
        }
        return rq;
    }

    private void handle(Request rq, OutputStream out) throws IOException {
        String path;
        // Percent escapes are decoded, and URLDecoder also turns '+' into a space; a malformed
        // escape keeps the raw path instead.
        try { path = URLDecoder.decode(rq.path, "UTF-8"); }
        catch (IllegalArgumentException e) { path = rq.path; }

        // Checked before any site lookup, so the launcher works even when no site is open.
        if (path.startsWith("/_runner")) { launcher(rq, path, out); return; }

        File site = sites.activeDir();
        if (site == null) {
            redirect(out, "/_runner/");
            return;
        }
        File docroot = new File(site, "public");
        // The root maps to index.icpp.html when that file exists, else to index.html.
        if (path.equals("/")) {
            path = new File(docroot, "index.icpp.html").exists() ? "/index.icpp.html"
                                                                 : "/index.html";
        }
        // The first character, the leading slash of the path, is dropped so the rest resolves
        // relative to docroot.
        File target = new File(docroot, path.substring(1));
        // The canonical target must lie strictly below docroot. The appended separator stops a
        // sibling folder whose name starts with public, and docroot itself, from passing. Folders
        // and any name containing .icpptpl. also get 404.
        if (!target.getCanonicalPath().startsWith(docroot.getCanonicalPath() + File.separator)
                || !target.isFile() || path.contains(".icpptpl.")) {
            send(out, 404, "text/html; charset=utf-8", null,
                page("Not found", "<p>No <code>" + esc(path)
                    + "</code> in the site <b>" + esc(sites.active()) + "</b>.</p>"
                    + backLink()));
            return;
        }
        // Only .icpp.html files are run; any other file is read whole into memory and typed by its
        // extension through mime.
        if (path.endsWith(".icpp.html")) runPage(rq, site, target, path, out);
        else send(out, 200, mime(path), null, Files.readAllBytes(target.toPath()));
    }

    /* ---------------------------------------------------------------- */
    /* A page                                                            */
    /* ---------------------------------------------------------------- */

    private void runPage(Request rq, File site, File page, String scriptName, OutputStream out)
            throws IOException {
        long id = seq.incrementAndGet();
        File hdr = new File(scratch, "headers-" + id + ".txt");
        File tmp = new File(scratch, "tmp-" + id);
        // A fresh temp folder per run, handed to the page as TMPDIR, TEMP and TMP.
        tmp.mkdirs();
        try {
            /* icpptpl page.icpp.html renders and runs the page, writing the result to stdout */
            ProcessBuilder pb = new ProcessBuilder(tools.icpptpl.getPath(), page.getPath());
            // The page's own folder is the working directory, so relative paths inside the page
            // resolve next to it.
            pb.directory(page.getParentFile());
            // Stderr is merged into stdout, so compiler messages land in the captured text that
            // the error checks below inspect.
            pb.redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            env.put("KCPP_EXE", tools.kcpp.getPath());
            env.put("ICPP_HOME", tools.kcpp.getParent());
            env.put("LD_LIBRARY_PATH", tools.libDir.getPath());
            if (tools.kpython != null) env.put("KCPP_KPYTHON", tools.kpython.getPath());
            if (tools.kjava != null)   env.put("KCPP_KJAVA", tools.kjava.getPath());
            if (tools.kjson != null)   env.put("KCPP_KJSON", tools.kjson.getPath());
            env.put("TMPDIR", tmp.getPath());
            env.put("TEMP", tmp.getPath());
            env.put("TMP", tmp.getPath());
            env.put("HOME", site.getPath());
            env.put("ICPP_SITE_DIR", site.getPath());
            env.put("ICPP_DB_HOME", sites.dbHome(site).getPath());
            env.put("ICPP_HEADERS_FILE", hdr.getPath());
            /* the same headers file under a second name */
            env.put("NOUHATA_HEADERS_FILE", hdr.getPath());
            // Site variables go in after the fixed ones, so they can replace them; the CGI
            // variables come after, so a site cannot replace those.
            env.putAll(sites.siteEnv(site));
            /* the CGI/1.1 variables */
            env.put("GATEWAY_INTERFACE", "CGI/1.1");
            env.put("SERVER_SOFTWARE", "ICPP-Runner/1.0");
            env.put("SERVER_NAME", "127.0.0.1");
            env.put("SERVER_PORT", Integer.toString(port()));
            env.put("REMOTE_ADDR", "127.0.0.1");
            env.put("REQUEST_METHOD", rq.method);
            env.put("REQUEST_URI", rq.target);
            env.put("SCRIPT_NAME", scriptName);
            env.put("PATH_TRANSLATED", page.getPath());
            env.put("SCRIPT_FILENAME", page.getPath());
            env.put("DOCUMENT_ROOT", new File(site, "public").getPath());
            env.put("QUERY_STRING", rq.query);
            env.put("CONTENT_TYPE", rq.headers.getOrDefault("content-type", ""));
            // This is the number of bytes actually held in the body array, which readRequest sized
            // from Content-Length.
            env.put("CONTENT_LENGTH", Integer.toString(rq.body.length));
            /* a small body with no NUL byte is also handed over here, for pages that do not read stdin */
            String post = new String(rq.body, StandardCharsets.ISO_8859_1);
            // A body under 32000 bytes with no NUL is copied byte for byte, e.g. a 100-byte form
            // post. A 40000-byte upload, or any body holding a NUL, gives an empty value.
            env.put("POST_DATA", rq.body.length < 32000 && post.indexOf('\0') < 0 ? post : "");
            env.put("HTTP_COOKIE", rq.headers.getOrDefault("cookie", ""));
            env.put("HTTP_USER_AGENT", rq.headers.getOrDefault("user-agent", ""));
            env.put("HTTP_HOST", rq.headers.getOrDefault("host", "127.0.0.1"));
            env.put("HTTP_REFERER", rq.headers.getOrDefault("referer", ""));
            env.put("HTTP_ACCEPT_LANGUAGE", rq.headers.getOrDefault("accept-language", ""));
            // Drops an HTTPS value the child would otherwise inherit from this process's
            // environment.
            env.remove("HTTPS");

            Process p = pb.start();
            // Writing stdin on its own thread and then closing it gives the page EOF. The main
            // thread meanwhile goes on to start the reader, so a page that writes output before
            // reading input cannot stall the writer.
            Thread feed = new Thread(new Runnable() {
                public void run() {
                    try {
                        OutputStream o = p.getOutputStream();
                        try { o.write(rq.body); } finally { o.close(); }
                    } catch (IOException e) { /* a page may not read stdin */ }
                }
            });
            feed.start();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Draining stdout, which includes stderr, alongside the wait keeps the child from
            // blocking on a full pipe while waitFor runs.
            Thread take = new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream i = p.getInputStream();
                        try {
                            byte[] b = new byte[16384];
                            int n;
                            while ((n = i.read(b)) > 0) body.write(b, 0, n);
                        } finally { i.close(); }
                    } catch (IOException e) { }
                }
            });
            take.start();

            // True only when the page exits within PAGE_TIMEOUT_S seconds.
            boolean done = p.waitFor(PAGE_TIMEOUT_S, TimeUnit.SECONDS);
            if (!done) {
                p.destroyForcibly();
                note(scriptName + ": killed after " + PAGE_TIMEOUT_S + "s");
            }
            // Bounded joins let the reader finish collecting output, including after a forced
            // kill, before the buffer is copied.
            take.join(5000);
            feed.join(1000);
            byte[] output = body.toByteArray();
            // The text form is only used for inspection and header parsing; output keeps the raw
            // bytes for sending.
            String text = new String(output, StandardCharsets.UTF_8);

            /* headers the page wrote to the headers file */
            List<String> extra = new ArrayList<String>();
            int status = 200;
            String contentType = null;
            // In the headers file, Status sets the code from its first word, e.g. "Status: 404 Not
            // Found" gives 404. Content-Type replaces the default type, any other line is passed
            // on unchanged, and an unparsable code keeps the previous status.
            if (hdr.exists()) {
                for (String line : new String(Files.readAllBytes(hdr.toPath()),
                                              StandardCharsets.UTF_8).split("\r?\n")) {
                    if (line.isEmpty()) continue;
                    String low = line.toLowerCase();
                    if (low.startsWith("status:")) {
                        try {
                            // 7 is the length of "status:".
                            status = Integer.parseInt(line.substring(7).trim().split(" ")[0]);
                        } catch (NumberFormatException e) { }
                    } else if (low.startsWith("content-type:")) {
                        // 13 is the length of "content-type:".
                        contentType = line.substring(13).trim();
                    } else {
                        extra.add(line);
                    }
                }
            }
            // Handled after the headers file is read so that file is still deleted in finally; the
            // reply shows the last 4000 characters the page printed.
            if (!done) {
                send(out, 504, "text/html; charset=utf-8", null,
                    page("Page timed out", "<p><code>" + esc(scriptName)
                        + "</code> ran for more than " + PAGE_TIMEOUT_S
                        + " seconds and was stopped.</p><pre>"
                        + esc(tail(text, 4000)) + "</pre>" + backLink()));
                return;
            }
            /* a template error marker always fails the page; otherwise a short output that
               mentions "Error" fails it only together with a nonzero exit */
            boolean templateError = text.contains(".icpptpl.") && text.contains(": Error ");
            if (templateError || (p.exitValue() != 0 && output.length < 4000
                                  && text.contains("Error"))) {
                note(scriptName + ": " + firstLine(text));
                send(out, 500, "text/html; charset=utf-8", null,
                    page("Page error", "<p><code>" + esc(scriptName)
                        + "</code> did not compile or run. kcpp said:</p><pre>"
                        + esc(text) + "</pre>" + backLink()));
                return;
            }
            String ct = contentType != null ? contentType : "text/html; charset=utf-8";
            /* a header block at the top of the output is lifted into the response headers */
            String[] lines = text.replace("\r\n", "\n").split("\n", -1);
            int i = 0;
            while (i < lines.length && isPageHeader(lines[i])) i++;
            if (i > 0) {
                for (int k = 0; k < i; k++) {
                    // Each counted line holds a colon, since isPageHeader matched a name ending in
                    // one.
                    String low = lines[k].substring(0, lines[k].indexOf(':')).trim().toLowerCase();
                    String v = lines[k].substring(lines[k].indexOf(':') + 1).trim();
                    // Stdout lines are handled after the headers file, so a Status here overrides
                    // one from the file.
                    if (low.equals("status")) {
                        try { status = Integer.parseInt(v.split(" ")[0]); }
                        catch (NumberFormatException e) { }
                    } else if (low.equals("location")) {
                        // A Location with the status still at 200 switches it to 303. A Status
                        // line elsewhere in the block still decides the final code: it is applied
                        // in order, so a later one replaces the 303, while an earlier non-200 one
                        // keeps it from being set.
                        if (status == 200) status = 303;
                        extra.add(lines[k].trim());
                    } else extra.add(lines[k].trim());
                }
                // One blank separator line after the block is dropped as well.
                if (i < lines.length && lines[i].trim().isEmpty()) i++;
                StringBuilder rest = new StringBuilder();
                for (int k = i; k < lines.length; k++) {
                    if (k > i) rest.append('\n');
                    rest.append(lines[k]);
                }
                // Output is rebuilt only when a header block was found, with LF line endings;
                // otherwise the original bytes, including any CRs, are sent.
                output = rest.toString().getBytes(StandardCharsets.UTF_8);
            }
            send(out, status, ct, extra, output);
        } catch (InterruptedException e) {
            // Reached when stop's shutdownNow interrupts the wait. No reply is written, the
            // interrupt flag is restored, and serve then closes the socket.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path, including errors and timeouts, so scratch files never pile
            // up.
            hdr.delete();
            deleteTree(tmp);
        }
    }

    /* ---------------------------------------------------------------- */
    /* The launcher under /_runner/                                      */
    /* ---------------------------------------------------------------- */

    private void launcher(Request rq, String path, OutputStream out) throws IOException {
        // Site and token are read from the query string even for POST; the request body is not
        // parsed here.
        Map<String, String> q = form(rq.query);
        String site = q.getOrDefault("site", "");

        // Open works only for an installed site. It makes that site active, runs its database
        // bootstrap, notes the first line of any text the bootstrap returns, then sends the
        // browser to the site's home page.
        if (path.equals("/_runner/open") && sites.exists(site)) {
            sites.setActive(site);
            String boot = sites.bootstrap(site, tools);
            if (!boot.isEmpty()) note("db " + site + ": " + firstLine(boot));
            redirect(out, "/");
            return;
        }
        // Removal needs POST plus the per-run token printed into the launcher's forms. A missing
        // token gives null, which never equals it.
        if (path.equals("/_runner/delete") && rq.method.equals("POST")
                && token.equals(q.get("token")) && sites.exists(site)) {
            sites.delete(site);
            redirect(out, "/_runner/?msg=" + enc("Removed " + site));
            return;
        }
        if (path.equals("/_runner/reset") && rq.method.equals("POST")
                && token.equals(q.get("token")) && sites.exists(site)) {
            sites.resetDb(site);
            String boot = sites.bootstrap(site, tools);
            redirect(out, "/_runner/?msg=" + enc("Database of " + site + " rebuilt"
                + (boot.isEmpty() ? "" : ": " + firstLine(boot))));
            return;
        }
        // The notes are copied under the same lock the writers use.
        if (path.equals("/_runner/log")) {
            StringBuilder b = new StringBuilder("<h2>Recent notes</h2><pre>");
            synchronized (recent) { for (String s : recent) b.append(esc(s)).append('\n'); }
            send(out, 200, "text/html; charset=utf-8", null,
                page("Log", b.append("</pre>") + backLink()));
            return;
        }

        // Every other /_runner path lands here, including open, delete or reset requests whose
        // conditions failed.
        StringBuilder b = new StringBuilder();
        String msg = q.get("msg");
        if (msg != null) b.append("<p class=msg>").append(esc(msg)).append("</p>");
        b.append("<h2>Sites on this phone</h2>");
        List<String> names = sites.list();
        if (names.isEmpty()) b.append("<p>No site is installed yet.</p>");
        b.append("<table>");
        for (String name : names) {
            // Marks the row of the site currently open.
            boolean open = name.equals(sites.active());
            b.append("<tr><td><b>").append(esc(name)).append("</b>")
                .append(open ? " <span class=tag>open</span>" : "")
                .append("<br><small>").append(esc(sites.describe(name))).append("</small></td>")
                .append("<td class=act>")
                .append("<a class=btn href=\"/_runner/open?site=").append(enc(name))
                  .append("\">Open</a> ")
                .append("<form method=post action=\"/_runner/reset?site=").append(enc(name))
                  .append("&amp;token=").append(token)
                  .append("\" onsubmit=\"return confirm('Rebuild the database of ")
                  .append(esc(name)).append("? All its rows are lost.')\">")
                  .append("<button class=plain>Reset DB</button></form> ")
                .append("<form method=post action=\"/_runner/delete?site=").append(enc(name))
                  .append("&amp;token=").append(token)
                  .append("\" onsubmit=\"return confirm('Remove ").append(esc(name))
                  .append(" and its database?')\"><button class=plain>Remove</button></form>")
                .append("</td></tr>");
        }
        // Closes the site table, which is emitted even when no site is installed.
        b.append("</table>");
        b.append("<h2>Install a site</h2><p>A site is a folder with <code>public/</code> ")
            .append("(its pages), optionally <code>lib/</code>, <code>db/*.sql</code> (run in ")
            .append("order the first time the site opens) and <code>env.txt</code> ")
            .append("(KEY=VALUE lines the pages see). Zip the folder and pick it here.</p>")
            .append("<p><a class=btn href=\"runner://install\">Choose a .zip to install</a></p>");
        // The footer shows the interpreter location, the bound port and a link to the notes view.
        b.append("<p><small>Interpreter: ").append(esc(tools.kcpp.getName()))
         .append(" in ").append(esc(tools.kcpp.getParent()))
         .append(" &middot; port ").append(port())
         .append(" &middot; <a href=\"/_runner/log\">log</a></small></p>");
        send(out, 200, "text/html; charset=utf-8", null, page("ICPP Runner", b.toString()));
    }

    /* ---------------------------------------------------------------- */
    /* HTTP output                                                       */
    /* ---------------------------------------------------------------- */

    private static byte[] page(String title, String body) {
        // The title is escaped here, but body is inserted as given, so each caller escapes its own
        // pieces.
        String h = "<!doctype html><html><head><meta charset=utf-8>"
            + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
            + "<title>" + esc(title) + "</title>"
            + "<style>body{font-family:system-ui,sans-serif;margin:16px;color:#1d2327;"
            + "background:#f7f5f0}h1{font-size:1.4rem;margin:.2rem 0 1rem}h2{font-size:1.1rem;"
            + "margin:1.2rem 0 .5rem}table{border-collapse:collapse;width:100%}td{padding:8px 4px;"
            + "border-top:1px solid #e2ddd2;vertical-align:top}td.act{text-align:right;"
            + "white-space:nowrap}td.act form{display:inline}.btn,button{display:inline-block;"
            + "font:inherit;padding:6px 12px;border-radius:8px;border:1px solid #1b2a6b;"
            + "background:#1b2a6b;color:#fff;text-decoration:none;cursor:pointer}"
            + "button.plain,.plain{background:#fff;color:#1b2a6b}.tag{font-size:.75rem;"
            + "background:#0f6e5a;color:#fff;border-radius:6px;padding:1px 6px}.msg{background:#fff;"
            + "border:1px solid #e2ddd2;padding:8px;border-radius:8px}pre{white-space:pre-wrap;"
            + "word-break:break-word;background:#fff;padding:8px;border-radius:8px;"
            + "border:1px solid #e2ddd2;font-size:.85rem}code{background:#fff;padding:0 3px}"
            + "</style></head><body><h1>" + esc(title) + "</h1>";
        return (h + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Links back to the launcher and to the open site's home page.
     */
    private static String backLink() {
        return "<p><a href=\"/_runner/\">Sites</a> &middot; <a href=\"/\">Home page of the "
            + "open site</a></p>";
    }

    /**
     * A 303 sends the browser to loc with a GET; the small body carries a fallback link.
     */
    private static void redirect(OutputStream out, String loc) throws IOException {
        List<String> h = new ArrayList<String>();
        h.add("Location: " + loc);
        send(out, 303, "text/html; charset=utf-8", h,
            ("<a href=\"" + esc(loc) + "\">Continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every reply carries Content-Length taken from the body, no-store caching and Connection:
     * close, which matches serve handling one request per socket.
     */
    private static void send(OutputStream out, int status, String type,
                             List<String> extra, byte[] body) throws IOException {
        StringBuilder b = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
            .append(reason(status)).append("\r\nContent-Type: ").append(type)
            .append("\r\nContent-Length: ").append(body.length)
            .append("\r\nCache-Control: no-store\r\nConnection: close\r\n");
        if (extra != null) for (String h : extra) {
            // An extra header containing a newline is dropped, so no page-supplied value can add
            // lines to the header block.
            if (h.indexOf('\n') < 0) b.append(h).append("\r\n");
        }
        // Headers are written as ISO-8859-1, one byte per char.
        out.write(b.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * A code not listed gets the phrase "Status", e.g. 418 goes out as "HTTP/1.1 418 Status".
     */
    private static String reason(int s) {
        switch (s) {
            case 200: return "OK";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 504: return "Gateway Timeout";
            default: return "Status";
        }
    }

    /**
     * The type is taken from the text after the last dot, lowercased. For example, "a.tar.gz"
     * gives "gz" and a name with no dot gives "", both falling to application/octet-stream.
     */
    static String mime(String name) {
        String n = name.toLowerCase();
        int d = n.lastIndexOf('.');
        String e = d < 0 ? "" : n.substring(d + 1);
        switch (e) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css":  return "text/css; charset=utf-8";
            case "js":   return "text/javascript; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": case "md": case "c": case "sql": case "icpp": return "text/plain; charset=utf-8";
            case "svg":  return "image/svg+xml";
            case "png":  return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif":  return "image/gif";
            case "webp": return "image/webp";
            case "ico":  return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf":  return "font/ttf";
            case "pdf":  return "application/pdf";
            case "zip":  return "application/zip";
            case "mp3":  return "audio/mpeg";
            case "mp4":  return "video/mp4";
            case "csv":  return "text/csv; charset=utf-8";
            default:     return "application/octet-stream";
        }
    }

    /* ---------------------------------------------------------------- */
    /* Small helpers                                                     */
    /* ---------------------------------------------------------------- */

    static Map<String, String> form(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) return m;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                      eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (Exception e) { }
        }
        return m;
    }

    /**
     * Escapes both quote kinds, so the result fits inside either attribute quoting as well as in
     * text; null gives "".
     */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Form encoding, so a space becomes '+'; if encoding throws, the input is returned unchanged.
     */
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Returns the text before the first LF, trimmed, or the whole string trimmed when there is
     * none.
     */
    private static String firstLine(String s) {
        int i = s.indexOf('\n');
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    /** True for a line of the CGI header block above a body. */
    private static boolean isPageHeader(String l) {
        // Matching is case-insensitive and by prefix only, so the name must start the line with
        // the colon right after it.
        String low = l.toLowerCase();
        return low.startsWith("status:") || low.startsWith("location:")
            || low.startsWith("set-cookie:") || low.startsWith("x-rdrive-dbmode:");
    }

    /**
     * Keeps the last n chars, e.g. a 5000-char string with n = 4000 drops its first 1000.
     */
    private static String tail(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /**
     * Depth-first, so children are removed before their folder. listFiles gives null for a plain
     * file, ending the recursion, and delete results are ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * Command-line run.
     * {@code java -cp . ai.oblevia.icpprunner.RunnerServer <sitesDir> <kcppHome> [port]}
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the sites folder is "sites" under the working directory; paths are
        // made absolute so later child processes see full paths.
        File sites = new File(args.length > 0 ? args[0] : "sites").getAbsoluteFile();
        File kcppHome = new File(args.length > 1 ? args[1] : "/opt/kcpp").getAbsoluteFile();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8098;
        // Uses a lib subfolder when one exists, otherwise the kcpp home itself as the library
        // directory.
        File lib = new File(kcppHome, "lib").isDirectory() ? new File(kcppHome, "lib") : kcppHome;
        // The three module paths are passed whether or not the files exist.
        Tools tools = new Tools(new File(kcppHome, "kcpp"), new File(kcppHome, "icpptpl"), lib,
            new File(kcppHome, "kpython.so"), new File(kcppHome, "kjava.so"),
            new File(kcppHome, "kjson.so"));
        SiteStore store = new SiteStore(sites);
        // Scratch space sits inside the sites folder, and notes are printed to stderr.
        RunnerServer srv = new RunnerServer(store, tools, new File(sites, ".scratch"), port,
            new Log() { public void line(String s) { System.err.println(s); } });
        int p = srv.start();
        System.out.println("ICPP Runner listening on http://"
            + srv.server.getInetAddress().getHostAddress() + ":" + p + "/  sites in "
            + sites.getAbsolutePath());
        // Joining its own thread blocks forever, keeping the JVM alive while the daemon accept
        // thread serves.
        Thread.currentThread().join();
    }
}
