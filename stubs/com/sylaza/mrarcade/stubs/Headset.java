// Stand-in for the headset: Android's part (launching the app's activities and showing what else
// the app opens) and the native UI's part (the renderer and game UI, not in this repo, that
// drive MainActivity's bridge), run under Robolectric. It reads one command a line from standard
// input and prints what follows; see the README for the commands.
package com.sylaza.mrarcade.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import com.sylaza.mrarcade.MainActivity;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Headset {
    static final String SCENE = "com.oculus.permission.USE_SCENE";
    static final String USAGE = "commands: game N | launcher | state | action N | grant | deny"
            + " | allow-install | installed V | back";

    private Application app;
    private ActivityController<? extends MainActivity> current;
    /** The permission dialog on screen, answered by grant or deny. */
    private Intent dialog;

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Headset.class);
        r.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Waits for the app's worker threads (upd-*, ops-*) to end, then runs the main looper. */
    public static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("upd-") || t.getName().startsWith("ops-")) t.join(60_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        current = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        android();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                command(w);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                System.out.println(USAGE);
            }
        }
    }

    private void command(String[] w) throws Exception {
        MainActivity a = current.get();
        switch (w[0] + " " + w.length) {
            case "game 2": a.startGame(Integer.parseInt(w[1])); route(a); break;
            case "launcher 1": a.openLauncher(); route(a); break;
            case "state 1": System.out.println(a.updState()); break;
            case "action 2":
                a.updAction(Integer.parseInt(w[1]));
                android();
                System.out.println(a.updState());
                break;
            case "grant 1":
            case "deny 1":
                if (dialog == null) {
                    System.out.println("android: no permission dialog is open");
                    break;
                }
                boolean grant = w[0].equals("grant");
                if (grant) shadowOf(app).grantPermissions(SCENE);
                shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {SCENE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant
                                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
                dialog = null;
                break;
            case "allow-install 1": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "installed 2":
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = w[1];
                break;
            case "back 1": current.pause().resume(); android(); break;
            default: throw new IllegalArgumentException(w[0]);
        }
    }

    /** The native loop: takes the pending route, completes it and shows where it led. */
    private void route(MainActivity a) throws Exception {
        int r = a.takeRoute();
        if (r >= 0) a.completeRoute(r);
        android();
        System.out.println("current: " + current.get().getClass().getSimpleName());
    }

    /** Android's part: launches the app's own activities and prints every other screen opened. */
    @SuppressWarnings("unchecked")
    private void android() throws Exception {
        settle();
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = it.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                ActivityController<? extends MainActivity> old = current;
                current = Robolectric.buildActivity(
                        (Class<? extends MainActivity>) Class.forName(c.getClassName()), it).setup();
                if (old.get().isFinishing()) old.pause().stop().destroy();
            } else {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(it.getAction())) dialog = it;
                System.out.println("android: started " + it.getAction()
                        + (it.getData() == null ? "" : " " + it.getData()));
                if (Intent.ACTION_INSTALL_PACKAGE.equals(it.getAction())) install(it.getData());
            }
        }
    }

    /** The system installer reads the APK through the content URI it was handed. */
    private void install(Uri uri) throws Exception {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(uri)) {
            c.moveToFirst();
            long size = 0;
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) size += n;
            System.out.println("android: installer read " + c.getString(0) + ", " + size + " bytes");
        }
    }
}
