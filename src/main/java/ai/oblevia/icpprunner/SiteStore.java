package ai.oblevia.icpprunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sites live under one root directory, one folder per named site.  Each
 * holds its web root, library code and its own database home.
 *
 * Layout of a site folder:
 *   public/    - web root
 *   lib/       - .icpp files shared by pages (library code)
 *   db/        - *.sql scripts applied in alphabetical order
 *   dbhome/    - the live database and applied.txt
 *   env.txt    - KEY=VALUE pairs for the site's environment
 */
public final class SiteStore {

    /**
     * Parent of every site folder, of `active.txt` and of the dot-prefixed temporary folders used
     * while a zip is installed.
     */
    private final File root;

    /**
     * The result of `mkdirs` is ignored, so a root that cannot be created only shows up later,
     * when listing or writing fails.
     */
    public SiteStore(File root) {
        this.root = root;
        root.mkdirs();
    }

    public File root() { return root; }

    /**
     * A folder counts as a site only if it has a `public/` subfolder and its name does not start
     * with a dot, which hides in-progress `.install-` folders; if the root cannot be listed the
     * result is an empty list.
     */
    public List<String> list() {
        List<String> names = new ArrayList<String>();
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.isDirectory() && !d.getName().startsWith(".")
                    && new File(d, "public").isDirectory()) {
                    names.add(d.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * `okName` runs first, so a name such as `../x` is rejected before any path is built from it.
     */
    public boolean exists(String name) {
        return okName(name) && new File(new File(root, name), "public").isDirectory();
    }

    /**
     * Does no checking of its own; callers pass names they have already checked with `okName` or
     * `exists`.
     */
    public File dir(String name) { return new File(root, name); }

    public File dbHome(File site) { return new File(site, "dbhome"); }

    /**
     * A missing file, a read error, or a saved name whose site is gone or invalid all give null,
     * so callers never get a stale name.
     */
    public String active() {
        try {
            File f = new File(root, "active.txt");
            if (!f.exists()) return null;
            String n = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                                  java.nio.charset.StandardCharsets.UTF_8).trim();
            return exists(n) ? n : null;
        } catch (IOException e) { return null; }
    }

    public File activeDir() {
        String n = active();
        return n == null ? null : dir(n);
    }

    /**
     * The name is written unchecked; `active()` filters it when reading it back.
     */
    public void setActive(String name) throws IOException {
        java.nio.file.Files.write(new File(root, "active.txt").toPath(),
            name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Counts only top-level `public/` files ending in `.icpp.html`, but counts every entry in
     * `db/`, not just `.sql` files. For example, 1 page, 2 db entries and no `applied.txt` give "1
     * ICPP page, 2 SQL files, database not built yet"; with an empty or missing `db/`, the
     * database part is left off.
     */
    public String describe(String name) {
        File site = dir(name);
        int pages = 0;
        File pub = new File(site, "public");
        File[] files = pub.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".icpp.html")) pages++;
            }
        }
        int sql = 0;
        File db = new File(site, "db");
        File[] sf = db.listFiles();
        if (sf != null) sql = sf.length;
        boolean built = new File(dbHome(site), "applied.txt").exists();
        return pages + " ICPP page" + (pages == 1 ? "" : "s")
            + (sql > 0 ? ", " + sql + " SQL file" + (sql == 1 ? "" : "s")
                         + (built ? ", database built" : ", database not built yet") : "");
    }

    /** Site names become path segments: keep them boring and safe. */
    static boolean okName(String name) {
        // The first character must be a letter or digit and the name at most 64 characters; the
        // pattern alone would accept `a..b`, so the separate `..` test rejects it. Null is
        // rejected.
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}")
            && !name.contains("..");
    }

    /** KEY=VALUE pairs from the site's env.txt, with ${SITE} and ${DBHOME} expanded. */
    public Map<String, String> siteEnv(File site) {
        // Gives an empty map when `env.txt` is missing or unreadable; a key repeated later in the
        // file overwrites the earlier value.
        Map<String, String> env = new HashMap<String, String>();
        File f = new File(site, "env.txt");
        if (f.exists()) {
            try {
                String[] lines = new String(
                    java.nio.file.Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).split("\r?\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    // `eq > 0` drops lines with no `=` and lines such as `=x` whose key would be
                    // empty.
                    if (eq > 0) {
                        String k = line.substring(0, eq).trim();
                        String v = line.substring(eq + 1).trim();
                        // Keys that are not identifier-like are dropped silently; only the two
                        // placeholders are expanded, using the paths as built here, which are not
                        // made canonical.
                        if (k.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                            v = v.replace("${SITE}", site.getPath())
                                 .replace("${DBHOME}", dbHome(site).getPath());
                            env.put(k, v);
                        }
                    }
                }
            } catch (IOException ignore) { }
        }
        return env;
    }

    /**
     * Install a site from a zip.  The zip may hold public/ at its top
     * level or inside a top-level folder.  Returns the site name.
     */
    public String installFromZip(InputStream zip, String suggested)
            throws IOException {
        // The leading dot keeps this half-built folder out of `list()` while extraction runs.
        File tmp = new File(root, ".install-" + System.currentTimeMillis());
        RunnerServer.deleteTree(tmp);
        tmp.mkdirs();
        long total = 0;
        try (java.util.zip.ZipInputStream zin =
                 new java.util.zip.ZipInputStream(zip)) {
            java.util.zip.ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Backslashes become slashes so that Windows-style entry names go through the same
                // checks below.
                String nm = e.getName().replace('\\', '/');
                if (nm.startsWith("/") || nm.contains("../")
                    || nm.startsWith("__MACOSX")) continue;
                File out = new File(tmp, nm);
                // zip-slip guard
                if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath())) continue;
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Parent folders are created here because a zip may list files without separate
                // directory entries.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int k;
                    while ((k = zin.read(buf)) > 0) {
                        os.write(buf, 0, k);
                        total += k;
                        // `total` adds up the uncompressed bytes of all entries together, and the
                        // limit `512L << 20` is 536,870,912 bytes.
                        if (total > (512L << 20)) throw new IOException("zip too large");
                    }
                }
            }
        }
        // Locate the site root: the folder containing public/.
        File siteRoot = null;
        // A `public/` at the zip's top level wins; otherwise the first child folder holding
        // `public/` is used, in whatever order `listFiles` returns.
        if (new File(tmp, "public").isDirectory()) siteRoot = tmp;
        else {
            File[] kids = tmp.listFiles();
            if (kids != null)
                for (File k : kids)
                    if (k.isDirectory() && new File(k, "public").isDirectory()) {
                        siteRoot = k;
                        break;
                    }
        }
        if (siteRoot == null) {
            RunnerServer.deleteTree(tmp);
            throw new IOException("the zip has no public/ folder");
        }
        // A top-level layout takes its name from the upload name, for example `uploads/My
        // Site.zip` gives `My-Site`; a wrapped layout takes the wrapping folder's name.
        String name = siteRoot == tmp ? baseName(suggested) : siteRoot.getName();
        // Only an invalid name is replaced. Candidates `site-N` start at one past the current site
        // count and skip existing folders; for example, with 3 sites the name `-x` becomes
        // `site-4` unless that folder exists. A valid name that matches an existing site is
        // reused, so its `public`, `lib`, `db` and `env.txt` are replaced while its `dbhome`
        // stays.
        for (int n = list().size() + 1; !okName(name); n++)
            if (!dir("site-" + n).exists()) name = "site-" + n;
        File dst = dir(name);
        dst.mkdirs();
        for (String part : new String[] { "public", "lib", "db" }) {
            File from = new File(siteRoot, part);
            File to = new File(dst, part);
            RunnerServer.deleteTree(to);
            // Folders are moved rather than copied, which works because `tmp` and `dst` are both
            // under `root`; the result of `renameTo` is not checked.
            if (from.isDirectory()) from.renameTo(to);
        }
        File env = new File(siteRoot, "env.txt");
        File dstEnv = new File(dst, "env.txt");
        // The old `env.txt` is removed even when the zip has none, so earlier settings do not
        // carry over.
        dstEnv.delete();
        if (env.exists()) env.renameTo(dstEnv);
        RunnerServer.deleteTree(tmp);
        return name;
    }

    /**
     * Cuts the path at the last `/` or `\`, removes a `.zip` suffix in any letter case, and turns
     * every other disallowed character into `-`. The result can still fail `okName`, for example
     * when it is empty or starts with `-`, and the caller's loop handles that.
     */
    static String baseName(String suggested) {
        if (suggested == null) return "site";
        int slash = Math.max(suggested.lastIndexOf('/'), suggested.lastIndexOf('\\'));
        String n = slash >= 0 ? suggested.substring(slash + 1) : suggested;
        if (n.toLowerCase().endsWith(".zip")) n = n.substring(0, n.length() - 4);
        return n.replaceAll("[^A-Za-z0-9_.-]", "-");
    }

    /** Install from a folder; an existing site is only replaced when forced. */
    public void installFromDir(File srcRoot, String name, boolean force) throws IOException {
        // The name is not checked here. Unlike the zip install, an existing site is left alone
        // unless forced, `dbhome` is never touched, and an existing `env.txt` is kept when the
        // source has none.
        File dst = dir(name);
        if (dst.exists() && !force) return;
        for (String part : new String[] { "public", "lib", "db" }) {
            File to = new File(dst, part);
            RunnerServer.deleteTree(to);
            File from = new File(srcRoot, part);
            if (from.isDirectory()) copyTree(from, to);
        }
        File env = new File(srcRoot, "env.txt");
        if (env.exists())
            java.nio.file.Files.copy(env.toPath(),
                new File(dst, "env.txt").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Recursive copy; a source whose children cannot be listed still leaves an empty `dst` folder.
     */
    static void copyTree(File src, File dst) throws IOException {
        dst.mkdirs();
        File[] kids = src.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            File d = new File(dst, k.getName());
            if (k.isDirectory()) copyTree(k, d);
            else java.nio.file.Files.copy(k.toPath(), d.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void delete(String name) {
        if (exists(name)) RunnerServer.deleteTree(dir(name));
        if (name.equals(active())) new File(root, "active.txt").delete();
    }

    /** Wipe a site's live database: the next bootstrap rebuilds it. */
    public void resetDb(String name) {
        // Removes the whole `dbhome`, `applied.txt` included, so every script runs again on the
        // next bootstrap.
        if (exists(name)) RunnerServer.deleteTree(dbHome(dir(name)));
    }

    /**
     * Apply db/*.sql, alphabetically, once each (applied.txt remembers).
     * Each file runs as a generated ICPP program through kcpp; the first
     * failure stops the run and is reported.
     */
    public String bootstrap(String name, RunnerServer.Tools tools) {
        // Returns an empty string when there are no `.sql` files or all have been applied;
        // otherwise it returns one line naming the first file that failed.
        File site = dir(name);
        File[] files = new File(site, "db").listFiles(
            (d, n) -> n.toLowerCase().endsWith(".sql"));
        if (files == null || files.length == 0) return "";
        List<File> todo = new ArrayList<File>(java.util.Arrays.asList(files));
        // Plain `String` ordering puts uppercase before lowercase and `10.sql` before `2.sql`, so
        // scripts need zero-padded or same-width prefixes.
        todo.sort((a, b) -> a.getName().compareTo(b.getName()));
        File home = dbHome(site);
        new File(home, "db").mkdirs();
        File applied = new File(home, "applied.txt");
        List<String> done = new ArrayList<String>();
        // If `applied.txt` cannot be read, the code treats it as if no script had been applied.
        try {
            if (applied.exists()) {
                for (String line : new String(java.nio.file.Files.readAllBytes(applied.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8).split("\n"))
                    if (!line.trim().isEmpty()) done.add(line.trim());
            }
        } catch (IOException ignore) { }
        StringBuilder report = new StringBuilder();
        for (File f : todo) {
            // Matching is by file name only, so editing a script that has already been applied
            // does not make it run again.
            if (done.contains(f.getName())) continue;
            String err;
            try {
                err = runSql(home, f, tools);
            } catch (Exception e) {
                err = "could not run " + f.getName() + ": " + e;
            }
            if (!err.isEmpty()) {
                report.append(f.getName()).append(": ").append(err).append('\n');
                // The failed file is not added to `done`, so the next bootstrap retries it, and no
                // later file runs until it succeeds.
                break;
            }
            done.add(f.getName());
            try {
                // `applied.txt` is rewritten after each success so that progress survives a later
                // failure or crash.
                java.nio.file.Files.write(applied.toPath(),
                    (String.join("\n", done) + "\n")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException ignore) { }
        }
        return report.toString().trim();
    }

    /**
     * Returns an empty string on success, otherwise the tool's output, `exit N`, or `timed out`.
     */
    private String runSql(File dbhome, File sqlFile, RunnerServer.Tools tools)
            throws IOException, InterruptedException {
        // Split into statements ("use <db>;" becomes a reconnect).
        List<String> stmts = splitSql(new String(
            java.nio.file.Files.readAllBytes(sqlFile.toPath()),
            java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder prog = new StringBuilder();
        // The generated program first connects to the database named `default`; if that connection
        // fails it prints a message and exits with code 1.
        prog.append("int main()\n{\nint db; int r; int bad;\n")
            .append("bad = 0;\ndb = icpp_sql_connect(\"")
            .append(icppString(dbhome.getPath())).append("\", \"default\");\n")
            .append("if (db == 0) { iprint(\"cannot open the database home\"); icpp_exit(1); }\n");
        for (String s : stmts) {
            // The test is case-insensitive and needs a space after `use`; the trailing `;` has
            // already been removed by `splitSql`.
            if (s.toLowerCase().startsWith("use ")) {
                String used = s.substring(4).trim();
                prog.append("icpp_sql_disconnect(db);\ndb = icpp_sql_connect(\"")
                    .append(icppString(dbhome.getPath())).append("\", \"")
                    .append(icppString(used)).append("\");\n")
                    .append("if (db == 0) { iprint(\"cannot open database ")
                    .append(icppString(used)).append("\"); icpp_exit(1); }\n");
            } else {
                // The `;` that `splitSql` removed is added back. A failed query is counted and
                // reported with a shortened copy of its text, and the remaining queries still run.
                prog.append("r = icpp_sql_query(db, \"")
                    .append(icppString(s + ";")).append("\");\n")
                    .append("if (r == 0) { bad = bad + 1; iprint(\"failed: ")
                    .append(icppString(abbreviate(s))).append("\"); }\n")
                    .append("icpp_sql_free(r);\n");
            }
        }
        // Exit code 2 means that at least one query failed.
        prog.append("icpp_sql_disconnect(db);\n")
            .append("if (bad > 0) icpp_exit(2);\n")
            .append("return 0;\n}\n");
        // Non-alphanumeric characters are replaced, so `01-init.sql` gives
        // `bootstrap-01_init_sql.icpp`.
        File ip = new File(dbhome, "bootstrap-"
            + sqlFile.getName().replaceAll("[^A-Za-z0-9]", "_") + ".icpp");
        java.nio.file.Files.write(ip.toPath(), prog.toString()
            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ProcessBuilder pb = new ProcessBuilder(tools.kcpp.getPath(),
            "-icpp", "-icppquiet", ip.getPath());
        // The working folder, HOME and TMPDIR all point at `dbhome`, so files the tool creates
        // land there.
        pb.directory(dbhome);
        pb.redirectErrorStream(true);
        pb.environment().put("LD_LIBRARY_PATH", tools.libDir.getPath());
        pb.environment().put("TMPDIR", dbhome.getPath());
        pb.environment().put("HOME", dbhome.getPath());
        Process p = pb.start();
        // Closing stdin means the child sees end of input instead of waiting for it.
        p.getOutputStream().close();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Output is read until the child closes it, so the 120-second wait below only starts once
        // that stream has ended.
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[8192];
            int k;
            while ((k = in.read(b)) > 0) out.write(b, 0, k);
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return "timed out";
        }
        String text = out.toString("UTF-8").trim();
        ip.delete();
        if (p.exitValue() != 0 && text.isEmpty()) return "exit " + p.exitValue();
        // The output is also treated as a failure when the exit code is 0, if it contains the
        // `failed:` marker printed by the generated program.
        if (p.exitValue() != 0 || text.contains("failed:")) return text;
        return "";
    }

    /** Split SQL text into statements ending in ';' at a line's end; "--" lines are skipped. */
    static List<String> splitSql(String sql) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (String line : sql.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("--")) continue;
            if (cur.length() > 0) cur.append(' ');
            cur.append(t);
            if (t.endsWith(";")) {
                String s = cur.toString().trim();
                s = s.substring(0, s.length() - 1).trim();
                if (!s.isEmpty()) out.add(s);
                cur.setLength(0);
            }
        }
        String s = cur.toString().trim();
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled again.
     */
    static String icppString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Keeps the first 60 characters and adds `...` only when the text is longer.
     */
    static String abbreviate(String s) {
        return s.length() > 60 ? s.substring(0, 60) + "..." : s;
    }
}
