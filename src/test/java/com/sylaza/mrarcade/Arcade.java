package com.sylaza.mrarcade;

import android.app.Application;
import android.content.Intent;
import com.sylaza.mrarcade.stubs.StubHost;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the launch as Android does it, OpsLog's files and the stub host. */
final class Arcade {
    private static File opsDir;
    private static Path hostFolder;

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).setup();
        // OpsLog keeps the files dir of the first launch in this process, as a device keeps one.
        if (opsDir == null) opsDir = c.get().getFilesDir();
        return c;
    }

    static File opsFile(String name) { return new File(opsDir, name); }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    /** The folder that the stub host, started once in this process, serves and stores into. */
    static Path host() throws Exception {
        if (hostFolder == null) {
            Path folder = Files.createTempDirectory("stub-host");
            StubHost.start(folder);
            hostFolder = folder;
        }
        return hostFolder;
    }
}
