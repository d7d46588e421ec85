/*
 * Tracks each update entry through a phase state machine driven by the IDLE..ERROR constants.
 * checkOne reads a JSON manifest into the entry and compares versions, download fills in the
 * verified apk, and launchInstall or sessionInstall hands that file to the system. onResume then
 * reconciles phases after the user comes back. Worker threads started by checkAll, downloadAll and
 * downloadAndInstall share the busy flag, so a new one is refused while one is running. They
 * report only by writing the volatile Entry fields, which UI code polls through get and the
 * counters. The nested Files provider is the bridge that lets the installer read the cached APK.
 */
package com.sylaza.mrarcade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * On-headset self-updater: checks a per-entry JSON manifest, downloads the APK,
 * verifies its SHA-256 and hands it to the system installer.
 */
public class Updater {
    static final String TAG = "QuestArcade";

    /**
     * Phase values stored in Entry.phase; the counting methods below treat READY and NEEDPERM as
     * pending installs and AVAILABLE as downloadable.
     */
    public static final int IDLE = 0, CHECKING = 1, UPTODATE = 2, AVAILABLE = 3,
            DOWNLOADING = 4, READY = 5, NEEDPERM = 6, INSTALLING = 7, ERROR = 8;

    /**
     * Per-package update state; id names both the manifest file and the cached APK, pkg is what
     * PackageManager is queried with.
     */
    public static class Entry {
        public final String id, pkg, name;
        /**
         * Fields are volatile because worker threads write them while the UI thread reads them; an
         * empty string means unknown or not yet fetched.
         */
        public volatile int phase = IDLE;
        public volatile String installed = "";
        public volatile String latest = "", notes = "", url = "", sha = "";
        public volatile String msg = "";
        public volatile int progress = 0; // 0..100
        /**
         * Stays null until a download or a cached file passes the hash check; launchInstall
         * refuses to proceed without it.
         */
        public volatile File apk;          // set once verified + downloaded
        Entry(String id, String pkg, String name) {
            this.id = id; this.pkg = pkg; this.name = name;
        }
    }

    private final Activity act;
    /**
     * Filled only in the constructor and never changed afterwards, so worker threads iterate it
     * without locking.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Set by the thread-starting actions and cleared in their finally blocks, so an exception
     * inside a worker still releases it.
     */
    private volatile boolean busy = false;

    /** Manifests are fetched from BASE/<id>.json. */
    static final String BASE = "https://updates-host.example/updates/";

    public Updater(Activity act) {
        this.act = act;
        entries.add(new Entry("quest-arcade", "com.sylaza.mrarcade", "QUEST ARCADE"));
        // Reads the versions once at construction; checkOne and onResume refresh them later.
        for (Entry e : entries) e.installed = installedVersion(e.pkg);
    }

    public int count() { return entries.size(); }
    public Entry get(int i) { return entries.get(i); }
    public boolean isBusy() { return busy; }

    /* ===== whole-arcade actions ===== */

    /** Checks every entry on a worker thread; ignored while another worker runs. */
    public void checkAll() {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                for (Entry e : entries) checkOne(e);
            } finally { busy = false; }
        }, "upd-check").start();
    }

    /** Downloads every available update (and retries failed ones that have a URL). */
    public void downloadAll() {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                for (Entry e : entries) {
                    // A failed entry is retried only if an earlier check recorded a URL, which
                    // checkOne does only after the manifest validated.
                    if (e.phase == AVAILABLE
                            || (e.phase == ERROR && e.url.length() > 0)) {
                        download(e);
                    }
                }
            } finally { busy = false; }
        }, "upd-dl").start();
    }

    /** Launches the installer for the first READY or NEEDPERM entry.
     * Returns how many are still waiting to be installed. */
    public int installNext() {
        // Only the first pending entry is launched per call; the user calls again for the next
        // one.
        for (Entry e : entries) {
            if (e.phase == READY || e.phase == NEEDPERM) {
                launchInstall(e);
                break;
            }
        }
        // Counted after the launch, so an entry that moved to INSTALLING is no longer included,
        // while one sent to the permission screen (NEEDPERM) still is.
        int n = 0;
        for (Entry e : entries) if (e.phase == READY || e.phase == NEEDPERM) n++;
        return n;
    }
    public int pendingInstalls() {
        int n = 0;
        for (Entry e : entries) if (e.phase == READY || e.phase == NEEDPERM) n++;
        return n;
    }
    public int availableCount() {
        int n = 0;
        for (Entry e : entries) if (e.phase == AVAILABLE) n++;
        return n;
    }

    /* ===== version helpers ===== */

    String installedVersion(String pkg) {
        try {
            // A missing package throws and yields "", which checkOne reads as not installed.
            PackageInfo p = act.getPackageManager().getPackageInfo(pkg, 0);
            return p.versionName == null ? "" : p.versionName;
        } catch (Exception e) { return ""; }
    }

    /** Compares two versions segment by segment; returns 1 if a > b, -1 if a < b, else 0. */
    static int cmp(String a, String b) {
        // Missing trailing segments count as 0, so "1.2" and "1.2.0" compare equal, and
        // "v1.10.0-beta" against "1.9" gives [1,10,0] vs [1,9] and returns 1 at the second
        // segment.
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? x[i] : 0;
            int yi = i < y.length ? y[i] : 0;
            if (xi != yi) return xi > yi ? 1 : -1;
        }
        return 0;
    }
    /** Numeric segments of a version; a leading "v" and any "-suffix" are dropped. */
    static int[] parts(String v) {
        // A null version becomes an empty array, which compares equal to all-zero versions.
        if (v == null) return new int[0];
        String s = v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        // Everything from the first dash on is ignored, so "2.0-rc1" parses as [2,0].
        int dash = s.indexOf('-'); if (dash >= 0) s = s.substring(0, dash);
        String[] seg = s.split("\\.");
        int[] o = new int[seg.length];
        for (int i = 0; i < seg.length; i++) {
            // Non-digits are stripped before parsing; an empty or overflowing segment makes
            // parseInt throw and is stored as 0.
            try { o[i] = Integer.parseInt(seg[i].replaceAll("[^0-9]", "")); }
            catch (Exception e) { o[i] = 0; }
        }
        return o;
    }

    /* ===== network ===== */

    private static String readAll(InputStream in) throws Exception {
        // The whole body is buffered in memory, so this is used only for the small manifest, not
        // the APK.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /** GET that follows up to five redirects itself, with caching disabled. */
    private HttpURLConnection open(String url) throws Exception {
        // Each hop opens a new connection; getResponseCode sends the request, and a non-redirect
        // response, or a 3xx without Location, is returned to the caller still open.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            // Redirects are followed by hand so that each hop gets the same timeouts and headers
            // and the hop count is bounded.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "QuestArcadeUpdater/1");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            return c;
        }
        throw new Exception("too many redirects");
    }

    /** Downloaded APKs live in cacheDir/updates, where Files serves them from. */
    File apkFile(Entry e) { File d = new File(act.getCacheDir(), "updates"); d.mkdirs(); return new File(d, e.id + "-" + e.latest + ".apk"); }

    /**
     * Returns lowercase hex, 64 characters, matching the lowercased manifest value that download
     * compares against.
     */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f); byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder(); for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /* ===== per-entry steps (run on a worker thread) ===== */

    /** Check one entry's published version. Offline/missing is reported, never
     * a crash. */
    void checkOne(Entry e) {
        // The version is re-read on every check so an install made outside this class is seen.
        e.phase = CHECKING; e.msg = "CHECKING...";
        e.installed = installedVersion(e.pkg);
        if (e.installed.length() == 0) { e.phase = IDLE; e.msg = "NOT INSTALLED"; return; }
        try {
            // The timestamp query makes each request URL distinct, alongside the no-cache header,
            // so a stale manifest is not served.
            HttpURLConnection c = open(BASE + e.id + ".json?t=" + System.currentTimeMillis());
            if (c.getResponseCode() != 200) {
                e.phase = ERROR;
                e.msg = "NO UPDATE INFO (HTTP " + c.getResponseCode() + ")";
                c.disconnect();
                return;
            }
            String body = readAll(c.getInputStream());
            c.disconnect();
            JSONObject o;
            try {
                o = new JSONObject(body);
            } catch (Exception bad) {
                e.phase = ERROR;
                e.msg = "NO UPDATE INFO YET";
                return;
            }
            String version = o.optString("version", "");
            String url = o.optString("url", "");
            // Lowercasing lets an uppercase manifest hash match the lowercase output of sha256.
            String sha = o.optString("sha256", "").toLowerCase();
            // Only an https URL and a 64-character hash are accepted; on failure latest, url and
            // sha keep their earlier values.
            if (version.length() == 0 || !url.startsWith("https://") || sha.length() != 64) {
                e.phase = ERROR;
                e.msg = "UPDATE INFO INCOMPLETE";
                return;
            }
            e.latest = version;
            e.url = url;
            e.sha = sha;
            e.notes = o.optString("notes", "");
            // Only a strictly newer version is AVAILABLE; an equal or older published version
            // counts as up to date.
            if (cmp(version, e.installed) > 0) {
                e.phase = AVAILABLE;
                e.msg = "UPDATE AVAILABLE: v" + version;
            } else {
                e.phase = UPTODATE;
                e.msg = "UP TO DATE";
            }
        } catch (Exception ex) {
            Log.w(TAG, "check failed", ex);
            e.phase = ERROR;
            e.msg = "CHECK FAILED - IS WIFI ON?";
        }
    }

    /** Downloads to a .part file, checks the SHA-256 and only then moves it into
     * place. An already downloaded file with the right hash is reused. */
    void download(Entry e) {
        try {
            e.phase = DOWNLOADING; e.progress = 0; e.msg = "DOWNLOADING...";
            // The file name includes the latest version, so a cached APK for an older manifest is
            // not picked up.
            File f = apkFile(e);
            File part = new File(f.getPath() + ".part");
            // A cached APK is reused only if its hash still matches the current manifest, which
            // skips the network entirely.
            if (f.exists() && sha256(f).equals(e.sha)) {
                e.apk = f; e.phase = READY; e.progress = 100;
                e.msg = "VERIFIED. READY TO INSTALL";
                return;
            }
            HttpURLConnection c = open(e.url);
            if (c.getResponseCode() != 200) {
                e.phase = ERROR;
                e.msg = "DOWNLOAD FAILED (HTTP " + c.getResponseCode() + ")";
                c.disconnect();
                return;
            }
            // getContentLength is -1 when the server sends no length; progress then stays 0 until
            // READY sets it to 100.
            long total = c.getContentLength();
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536]; int n; long done = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // The 100L keeps the product in long range; for example 500,000 of 2,000,000
                    // bytes gives 25.
                    if (total > 0) e.progress = (int) (100L * done / total);
                }
            } finally { c.disconnect(); }
            e.msg = "VERIFYING...";
            // The hash is taken over the .part file, so an unverified download never occupies the
            // final name that the reuse check and the provider look at.
            String got = sha256(part);
            if (!got.equals(e.sha)) {
                part.delete();
                e.phase = ERROR;
                e.msg = "CHECKSUM MISMATCH - NOT INSTALLED";
                Log.w(TAG, "sha mismatch got " + got + " want " + e.sha);
                return;
            }
            // The old final file is removed first so the rename has a free target.
            f.delete();
            part.renameTo(f);
            e.apk = f; e.progress = 100; e.phase = READY;
            e.msg = "VERIFIED. READY TO INSTALL";
        } catch (Exception ex) {
            Log.w(TAG, "download failed", ex);
            e.phase = ERROR;
            e.msg = "DOWNLOAD FAILED - IS WIFI ON?";
        }
    }

    /**
     * Runs the same downloads as downloadAll, then starts at most one install without waiting for
     * the user.
     */
    public void downloadAndInstall() {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                for (Entry e : entries) {
                    if (e.phase == AVAILABLE
                            || (e.phase == ERROR && e.url.length() > 0)) {
                        download(e);
                    }
                }
            } finally { busy = false; }
            // Hand the first verified APK to the installer on the UI thread,
            // never from inside this worker.
            for (Entry e : entries) {
                // busy has already been cleared here; the launch is posted because launchInstall
                // starts activities and must run on the UI thread.
                if (e.phase == READY) {
                    act.runOnUiThread(() -> launchInstall(e));
                    break;
                }
            }
        }, "upd-dl").start();
    }

    /** Opens the system installer for a verified APK, first sending the user to
     * the install-unknown-apps setting if needed. Falls back to a
     * PackageInstaller session when the install intent cannot be started. */
    public void launchInstall(Entry e) {
        try {
            if (e.apk == null || !e.apk.exists()) {
                e.phase = ERROR; e.msg = "FILE MISSING - CHECK AGAIN"; return;
            }
            // The entry is parked in NEEDPERM and the settings screen is opened; installNext still
            // counts it as pending, so pressing install again retries.
            if (!act.getPackageManager().canRequestPackageInstalls()) {
                e.phase = NEEDPERM;
                e.msg = "TURN ON 'ALLOW FROM THIS SOURCE', GO BACK, PRESS INSTALL AGAIN";
                act.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
                return;
            }
            e.phase = INSTALLING;
            e.msg = "CONFIRM THE INSTALL PROMPT ON THE HEADSET";
            try {
                // The last path segment is the APK file name, which Files.file maps back into
                // cacheDir/updates.
                Uri uri = Uri.parse("content://com.sylaza.mrarcade.updates/" + e.apk.getName());
                Intent it = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                it.setDataAndType(uri, "application/vnd.android.package-archive");
                // Grants the installer temporary read access to the content URI, since the file
                // itself sits in private cache storage.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                it.putExtra(Intent.EXTRA_RETURN_RESULT, false);
                act.startActivity(it);
            } catch (Exception viaIntentEx) {
                Log.w(TAG, "install intent failed, trying PackageInstaller", viaIntentEx);
                // The entry stays INSTALLING during the session fallback so the result receiver
                // can find it if the install fails.
                sessionInstall(e);
            }
        } catch (Exception ex) {
            Log.w(TAG, "launchInstall failed", ex);
            e.phase = ERROR;
            e.msg = "COULD NOT OPEN INSTALLER";
        }
    }

    /**
     * Registered lazily on the first session install and kept registered for every later session.
     */
    private BroadcastReceiver receiver;
    private void sessionInstall(Entry e) throws Exception {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    // The installer asks for confirmation through a nested intent; NEW_TASK is
                    // added because the receiver's context need not be an activity.
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(confirm);
                    } else if (st != PackageInstaller.STATUS_SUCCESS) {
                        // Failure is not tied to a session id, so every entry still INSTALLING is
                        // marked failed; success changes nothing here and is picked up by
                        // onResume.
                        for (Entry x : entries) {
                            if (x.phase == INSTALLING) {
                                x.phase = ERROR;
                                x.msg = "INSTALL NOT COMPLETED";
                            }
                        }
                        Log.w(TAG, "installer status " + st + " "
                                + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    }
                }
            };
            IntentFilter f = new IntentFilter(ACTION_RESULT);
            // From API 33 a runtime receiver must declare exported or not; it is kept not exported
            // because only this app's own broadcast is expected.
            if (Build.VERSION.SDK_INT >= 33) act.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            else act.registerReceiver(receiver, f);
        }
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        int sid = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session sess = pi.openSession(sid);
        // The declared size lets the installer check the stream length; fsync makes sure the bytes
        // are on disk before commit.
        try (OutputStream out = sess.openWrite("update.apk", 0, e.apk.length());
             InputStream in = new FileInputStream(e.apk)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            sess.fsync(out);
        } catch (Exception ex) { sess.abandon(); sess.close(); throw ex; }
        // setPackage limits the result broadcast to this app, matching the not-exported receiver.
        Intent result = new Intent(ACTION_RESULT).setPackage(act.getPackageName());
        // Using the session id as request code keeps pending intents for different sessions apart;
        // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
        PendingIntent pending = PendingIntent.getBroadcast(act, sid, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        sess.commit(pending.getIntentSender());
        sess.close();
    }

    /** After returning from the installer, see whether the package version
     * changed; an install that has not happened yet goes back to READY. */
    public void onResume() {
        for (Entry e : entries) {
            String v = installedVersion(e.pkg);
            // An empty version, meaning the package query failed, never overwrites the stored one.
            if (v.length() > 0 && !v.equals(e.installed)) {
                e.installed = v;
                // For example installed 1.2, latest 1.3 and now reading 1.3 gives UPTODATE, which
                // also keeps the INSTALLING reset below from firing.
                if (e.latest.length() > 0 && cmp(v, e.latest) >= 0) {
                    e.phase = UPTODATE; e.msg = "UPDATED TO v" + v;
                }
            }
            // Returning without a version change means the prompt was cancelled or is still
            // pending, so the APK is offered again.
            if (e.phase == INSTALLING) {
                e.phase = READY; e.msg = "NOT INSTALLED YET - PRESS INSTALL AGAIN";
            }
        }
    }

    /**
     * Shared by the receiver's filter and the result intent in sessionInstall; both must use this
     * same string for status to arrive.
     */
    static final String ACTION_RESULT = "com.sylaza.mrarcade.UPDATE_RESULT";

    /** Serves downloaded APKs from cacheDir/updates to the installer by content
     * URI, read-only. */
    public static class Files extends ContentProvider {
        private File file(Uri uri) {
            String name = uri.getLastPathSegment();
            // Names holding "/" or "..", or not ending in .apk, are rejected so a URI cannot reach
            // files outside cacheDir/updates.
            if (name == null || name.contains("/") || name.contains("..") || !name.endsWith(".apk")) return null;
            return new File(new File(getContext().getCacheDir(), "updates"), name);
        }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = file(uri);
            if (f == null || !f.exists()) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // An accepted name yields one row of name and byte size, which the installer can use
            // to show the file.
            File f = file(uri); if (f == null) return null;
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
        /**
         * Writes are not supported; these return null or 0 and change nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
