/*
 * A NativeActivity that loads the OpenXR loader and offers public methods for the native UI: game
 * routing, the scene permission request, and an update and log bridge. Routing is a handshake.
 * startGame or openLauncher stores one pending index and sets leaving. takeRoute hands that index
 * out once and resets it to -1. completeRoute then starts the chosen Activity on the UI thread and
 * finishes this one. updState flattens Updater and OpsLog state into tab-separated text, and
 * updAction runs the matching command on the UI thread.
 */
package com.sylaza.mrarcade;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MainActivity extends NativeActivity {
    static { System.loadLibrary("openxr_loader"); }

    // Pending launcher route; -1 = none. Cleared once read.
    private volatile int pendingRoute = -1;
    /**
     * Only startGame and openLauncher set this, and nothing resets it, so each Activity instance
     * accepts only the first route request.
     */
    private boolean leaving = false;
    /**
     * The array position is the launcher id, and index GAMES.length (22) is reserved for
     * MainActivity itself, so reordering or inserting entries changes which game each id opens.
     */
    static final Class<?>[] GAMES = { MrActivity.class, SandActivity.class,
            CandyActivity.class, RoomActivity.class, ReefActivity.class,
            PipActivity.class, WallActivity.class, TableActivity.class,
            LavaActivity.class, EchoActivity.class, HiveActivity.class,
            WellsActivity.class, PinballActivity.class, PotionActivity.class,
            BroomActivity.class, OrchestraActivity.class, SilkActivity.class,
            LanternActivity.class,
            CatActivity.class, CandyFactoryActivity.class,
            MirrorActivity.class, MoonGardenActivity.class };

    public synchronized void startGame(int idx) {
        // Out-of-range ids such as -1 or 22 return before leaving is set, so a later valid request
        // still goes through.
        if (leaving || idx < 0 || idx >= GAMES.length) return;
        leaving = true;
        pendingRoute = idx;
    }

    /** Takes the pending route; single-slot and cleared once read. */
    public synchronized int takeRoute() {
        int r = pendingRoute;
        pendingRoute = -1;
        return r;
    }

    /** Route back to the launcher. The index GAMES.length means "open the
     *  arcade Activity itself". */
    public synchronized void openLauncher() {
        if (leaving) return;
        leaving = true;
        pendingRoute = GAMES.length;
    }

    public void completeRoute(final int idx) {
        runOnUiThread(new Runnable() { public void run() {
            // For example, idx 22 opens MainActivity and idx 2 opens CandyActivity. finish() runs
            // after startActivity, so this instance does not stay on the back stack.
            Class<?> target = (idx == GAMES.length) ? MainActivity.class
                    : GAMES[idx];
            Intent it = new Intent(MainActivity.this, target);
            it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(it);
            finish();
        } });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process once this Activity is destroyed, along with every thread running
        // in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static final String SCENE = "com.oculus.permission.USE_SCENE";
    /**
     * Touched only on the UI thread: it is set inside the runnable below and cleared in the
     * permission result callback.
     */
    private boolean requestPending = false;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        OpsLog.init(getApplicationContext());
        android.util.Log.i("QuestArcade",
                "activity created; scene permission=" +
                checkSelfPermission(SCENE));
        requestScenePermission();
    }

    /** Runtime-request com.oculus.permission.USE_SCENE (Spatial Data) on the
     *  UI thread. No-op when already granted or a request is pending. */
    public void requestScenePermission() {
        runOnUiThread(new Runnable() { public void run() {
            if (checkSelfPermission(SCENE) == PackageManager.PERMISSION_GRANTED) {
                android.util.Log.i("QuestArcade", "scene permission already granted");
                return;
            }
            // Stops a second request while the first is unanswered. Only the result for request
            // code 101 clears it.
            if (requestPending) return;
            requestPending = true;
            android.util.Log.i("QuestArcade", "requesting Spatial Data permission at runtime");
            requestPermissions(new String[]{SCENE}, 101);
        } });
    }

    @Override public void onRequestPermissionsResult(int code,
            String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // 101 must match the request code passed to requestPermissions above.
        if (code == 101) {
            requestPending = false;
            // Logs -999 when the results array is empty.
            android.util.Log.i("QuestArcade", "Spatial Data result=" +
                    (results.length > 0 ? results[0] : -999));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Reads the field instead of calling upd(), so resuming never creates an Updater before
        // the native UI first asks for one.
        if (upd != null) upd.onResume();
    }

    // ---- Update bridge ----------------
    private Updater upd;
    /**
     * Lazily creates a single Updater for this Activity. The lock stops two threads from each
     * creating one.
     */
    private synchronized Updater upd() {
        if (upd == null) upd = new Updater(this);
        return upd;
    }

    /**
     * Tabs and newlines are the field and record separators of updState, so they become spaces,
     * and null becomes "". For example, "a\tb\nc" becomes "a b c".
     */
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** Flat-string update/log state for the native UI (busy 0/1, pending-
     *  install count, available count, consent 0/1, last-send status, then
     *  one line per entry: phase, progress, name, installed, latest,
     *  msg, notes). */
    public String updState() {
        Updater u = upd();
        StringBuilder sb = new StringBuilder();
        // An example header is "1\t0\t3\t1\tSENDING LOGS...": busy, no pending installs, 3
        // available, consent on, then the status.
        sb.append(u.isBusy() ? 1 : 0).append('\t').append(u.pendingInstalls()).append('\t')
          .append(u.availableCount()).append('\t').append(OpsLog.consent() ? 1 : 0)
          .append('\t').append(clean(OpsLog.lastStatus));
        // Each entry line begins with '\n', so the text has no trailing newline, and with zero
        // entries it is just the header.
        for (int i = 0; i < u.count(); i++) {
            Updater.Entry e = u.get(i);
            sb.append('\n').append(e.phase).append('\t').append(e.progress)
              .append('\t').append(clean(e.name)).append('\t')
              .append(clean(e.installed)).append('\t')
              .append(clean(e.latest)).append('\t').append(clean(e.msg))
              .append('\t').append(clean(e.notes));
        }
        return sb.toString();
    }

    /** 0 check-all, 1 download-all-available, 2 install-next, 3 toggle log
     *  consent, 4 send logs now. */
    public void updAction(final int op) {
        runOnUiThread(new Runnable() { public void run() {
            Updater u = upd();
            // Values outside 0–4 match no branch and do nothing.
            if (op == 0) u.checkAll();
            else if (op == 1) {
                // Several entries: download all; a single entry: download and install it.
                if (u.count() > 1) u.downloadAll();
                else u.downloadAndInstall();
            } else if (op == 2) u.installNext();
            else if (op == 3) OpsLog.setConsent(!OpsLog.consent());
            else if (op == 4) OpsLog.sendNow(getApplicationContext());
        } });
    }
}
