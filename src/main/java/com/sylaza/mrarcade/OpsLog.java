/*
 * Keeps an append-only, UTC-timestamped event log under the app's files directory and uploads
 * redacted excerpts of it as JSON POSTs. init must run first. It sets the directory the other
 * methods rely on and writes a START line. It also chains a crash handler that saves the stack
 * trace to crash-last.txt, then starts a background thread that sends any saved crash when the
 * consent file exists. sendNow uploads the log tail on request. Both senders share one per-day
 * counter file, build their payload through body, and attach one persisted install id.
 */
package com.sylaza.mrarcade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Ops log. Persists a timestamped app-event log to <filesDir>/ops.log,
 *  installs an uncaught-exception handler that CRASH-stamps the trace, POSTs
 *  the pending crash on the next launch when the user opted in, and can
 *  upload the recent log on demand. Uploads are always redacted and capped
 *  to 5 POSTs/day. */
public final class OpsLog {
    static final String APP = "quest-arcade";
    static final String URL_LOGS = "https://logs.example/api/logs";
    static final int DAILY_MAX = 5;
    /**
     * TAIL is the number of bytes read from the end of ops.log. MAX_LOG is the size in bytes that
     * triggers rotation. MAX_BODY caps the UTF-8 size of the request body.
     */
    static final int TAIL = 200_000, MAX_LOG = 400_000, MAX_BODY = 300_000;
    private static File dir;
    private static boolean inited;
    /**
     * redact applies these in order and replaces each whole match with [redacted]. For example,
     * "/Users/name/x" becomes "[redacted]/x", and "password: abc" becomes "[redacted]" because the
     * key is part of the match.
     */
    private static final Pattern[] REDACT = new Pattern[] {
        Pattern.compile("/(home|Users)/[^/\\s]+"),
        Pattern.compile("(?i)(api[_-]?key|token|secret|password|authorization)(\\s*[=:]\\s*|\\s+bearer\\s+)[^\\s\"']+"),
        Pattern.compile("sk-[A-Za-z0-9_\\-]{16,}"),
        Pattern.compile("AIza[0-9A-Za-z_\\-]{20,}"),
        Pattern.compile("gh[pousr]_[A-Za-z0-9]{20,}"),
    };

    public static synchronized void init(final Context c) {
        // Later calls return at once, so dir, the crash handler and the sync thread are each set
        // up only once per process.
        if (inited) return; inited = true;
        dir = c.getFilesDir();
        write("START " + c.getPackageName() + " " + version(c)
              + " sdk=" + Build.VERSION.SDK_INT + " " + Build.MODEL);
        // The previous handler is captured and called afterwards, so the platform's normal crash
        // handling still runs after the trace is saved.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, final Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // The stamp goes both into ops.log and into crash-last.txt. Each crash
                    // overwrites the file, so only the latest unsent crash waits for syncPending.
                    String stamp = "CRASH thread=" + t.getName() + " " + sw;
                    write(stamp);
                    FileOutputStream fo = new FileOutputStream(new File(dir, "crash-last.txt"));
                    fo.write(stamp.getBytes(Charset.forName("UTF-8"))); fo.close();
                } catch (Throwable ignore) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
        final String ver = version(c);
        // syncPending does network I/O, so it runs on its own thread and may overlap the app's
        // startup.
        new Thread(new Runnable() { public void run() { syncPending(ver); } }, "ops-sync").start();
    }

    static String version(Context c) {
        try { PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
              // Produces something like "1.2(12)", or "?" if the package lookup fails.
              return p.versionName + "(" + p.versionCode + ")"; }
        catch (Throwable t) { return "?"; }
    }

    public static synchronized void write(String msg) {
        if (dir == null) return;
        try {
            File f = new File(dir, "ops.log");
            // Once ops.log is over 400,000 bytes it is renamed to ops.log.1 before this append, so
            // a new file starts. tail and the senders read only the current file.
            if (f.length() > MAX_LOG) f.renameTo(new File(dir, "ops.log.1"));
            FileOutputStream fo = new FileOutputStream(f, true);
            fo.write((stamp() + " " + msg + "\n").getBytes(Charset.forName("UTF-8")));
            fo.close();
        } catch (Throwable ignore) {}
    }

    static String stamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on several threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public static String redact(String s) {
        for (Pattern p : REDACT) s = p.matcher(s).replaceAll("[redacted]");
        return s;
    }

    static String tail(File f, int n) {
        try {
            RandomAccessFile ra = new RandomAccessFile(f, "r");
            // Reads the last min(n, len) bytes. For example, a 250,000-byte file with n = 200,000
            // is read from offset 50,000. The cut can fall mid-line or inside a multibyte
            // character. Any error gives "".
            long len = ra.length(); int read = (int) Math.min(n, len);
            byte[] b = new byte[read]; ra.seek(len - read); ra.readFully(b); ra.close();
            return new String(b, Charset.forName("UTF-8"));
        } catch (Throwable t) { return ""; }
    }

    static String body(String kind, String note, String crash, String log,
                       String ver, String iid) throws Exception {
        // Log and crash text are redacted once, before the size loop. The note is redacted inside
        // it.
        log = redact(log); crash = redact(crash);
        for (;;) {
            JSONObject o = new JSONObject();
            o.put("app", APP);
            // The version is cut to 32 characters and the crash text to 100,000.
            o.put("version", ver.length() > 32 ? ver.substring(0, 32) : ver);
            o.put("kind", kind); o.put("sent_at", stamp()); o.put("install_id", iid);
            o.put("os", "Android " + Build.VERSION.RELEASE);
            o.put("note", redact(note));
            if (crash.length() > 0)
                o.put("crash", crash.length() > 100_000 ? crash.substring(0, 100_000) : crash);
            o.put("log", log);
            String body = o.toString();
            // Stops once the body fits in 300,000 UTF-8 bytes or the log is under 1,000
            // characters. Otherwise it drops the oldest quarter of the log and rebuilds. For
            // example, 200,000 characters become 150,000, then 112,500. A short log can therefore
            // still leave an oversize body.
            if (body.getBytes(Charset.forName("UTF-8")).length <= MAX_BODY || log.length() < 1000)
                return body;
            log = log.substring(log.length() / 4);
        }
    }

    static String installId() {
        try {
            File f = new File(dir, "install_id");
            // Reuses a stored id of 8–64 letters, digits or dashes. Otherwise it stores the first
            // 16 hex digits of a random UUID. On failure it returns "unknown00", which is not
            // saved.
            if (f.exists()) { String s = tail(f, 64).trim(); if (s.matches("[A-Za-z0-9-]{8,64}")) return s; }
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            FileOutputStream fo = new FileOutputStream(f); fo.write(id.getBytes()); fo.close(); return id;
        } catch (Throwable t) { return "unknown00"; }
    }

    static boolean underDailyCap() {
        try {
            File f = new File(dir, "sent_day");
            // The day key uses the device's default time zone, so the count restarts at local
            // midnight.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            int count = 0;
            if (f.exists()) {
                String[] p = tail(f, 64).trim().split(" ");
                // The file holds "yyyy-MM-dd N". Any other day or shape counts as 0. A bad number
                // throws, which returns false and blocks sending.
                if (p.length == 2 && p[0].equals(today)) count = Integer.parseInt(p[1]);
            }
            // The slot is used before the upload, so failed sends still count. For example, a
            // stored "… 4" is rewritten as 5 and allowed, and the next call is refused.
            if (count >= DAILY_MAX) return false;
            FileOutputStream fo = new FileOutputStream(f);
            fo.write((today + " " + (count + 1)).getBytes()); fo.close();
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Consent is just whether the empty log_consent file exists.
     */
    public static boolean consent() { return dir != null && new File(dir, "log_consent").exists(); }
    public static synchronized void setConsent(boolean on) {
        if (dir == null) return;
        File f = new File(dir, "log_consent");
        try { if (on) new FileOutputStream(f).close(); else f.delete(); } catch (Throwable ignore) {}
        write("CONSENT " + on);
    }

    /** Status line the native UI shows: "", "LOGS NOT READY", "SENDING LOGS...",
     *  "LOGS SENT. THANK YOU", "LOG SERVER NOT READY (<code>)",
     *  "LOG LIMIT REACHED TODAY", "LOG SEND FAILED". */
    public static volatile String lastStatus = "";

    /** Upload the recent ops log now. Does not check consent, but honors the
     *  shared 5/day cap and always redacts, with a status for the UI. */
    public static void sendNow(final Context c) {
        new Thread(new Runnable() { public void run() {
            try {
                // dir is null until init has run.
                if (dir == null) { lastStatus = "LOGS NOT READY"; return; }
                if (!underDailyCap()) { lastStatus = "LOG LIMIT REACHED TODAY"; return; }
                lastStatus = "SENDING LOGS...";
                // The crash argument is empty, so body leaves out the crash key.
                String b = body("manual", "manual send from headset", "",
                                tail(new File(dir, "ops.log"), TAIL), version(c), installId());
                HttpURLConnection x = (HttpURLConnection) new URL(URL_LOGS).openConnection();
                x.setConnectTimeout(30000); x.setReadTimeout(30000);
                x.setRequestMethod("POST"); x.setDoOutput(true);
                x.setRequestProperty("Content-Type", "application/json");
                OutputStream os = x.getOutputStream();
                os.write(b.getBytes(Charset.forName("UTF-8"))); os.close();
                int code = x.getResponseCode();
                write("LOG_SEND manual http=" + code);
                // Any code other than 200 is shown with its number. Exceptions set the failure
                // status instead. lastStatus is volatile so the UI thread sees updates from this
                // thread.
                lastStatus = (code == 200) ? "LOGS SENT. THANK YOU"
                             : ("LOG SERVER NOT READY (" + code + ")");
            } catch (Throwable t) { lastStatus = "LOG SEND FAILED"; }
        } }, "ops-send").start();
    }

    static void syncPending(String ver) {
        try {
            File consent = new File(dir, "log_consent");
            File crash = new File(dir, "crash-last.txt");
            // The cap is checked last, so a missing consent file or crash file never uses up a
            // daily slot.
            if (!consent.exists() || !crash.exists() || !underDailyCap()) return;
            String b = body("crash", "previous session crashed", tail(crash, 100_000),
                            tail(new File(dir, "ops.log"), TAIL), ver, installId());
            HttpURLConnection x = (HttpURLConnection) new URL(URL_LOGS).openConnection();
            x.setConnectTimeout(30000); x.setReadTimeout(30000);
            x.setRequestMethod("POST"); x.setDoOutput(true);
            x.setRequestProperty("Content-Type", "application/json");
            OutputStream os = x.getOutputStream();
            os.write(b.getBytes(Charset.forName("UTF-8"))); os.close();
            int code = x.getResponseCode();
            write("LOG_SEND crash http=" + code);
            // The crash file is deleted only after a 200 response, so a failed upload is retried
            // on the next launch and uses up another slot.
            if (code == 200) crash.delete();
        } catch (Throwable t) { write("LOG_SEND failed " + t.getClass().getSimpleName()); }
    }
}
