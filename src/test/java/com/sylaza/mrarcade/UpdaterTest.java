/*
 * Runs the update panel against the host folder: setUp writes a random 300,000-byte APK under
 * updates/, takes its SHA-256 and launches the app; each test publishes quest-arcade.json, presses
 * buttons through updAction (0 check, 1 download, 2 install) and reads the entry line of updState.
 * The tests cover each bad manifest, hash checking and reuse of the cached APK, the
 * unknown-sources step, the content URI handed to the installer, the PackageInstaller session
 * fallback, and the status after returning from the installer.
 */
package com.sylaza.mrarcade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import com.sylaza.mrarcade.stubs.Headset;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    static final String APK_URL = "https://updates-host.example/updates/quest-arcade-1.1.apk";
    final Application app = RuntimeEnvironment.getApplication();
    Path updates;
    byte[] apk = new byte[300_000];
    String sha;
    ActivityController<MainActivity> launched;
    MainActivity a;

    @Before public void setUp() throws Exception {
        updates = Files.createDirectories(Arcade.host().resolve("updates"));
        // The host folder lasts for the whole process, so an earlier test's manifest is deleted
        // first.
        Files.deleteIfExists(updates.resolve("quest-arcade.json"));
        // A fixed seed gives the same APK bytes on every run.
        new Random(7).nextBytes(apk);
        Files.write(updates.resolve("quest-arcade-1.1.apk"), apk);
        sha = Updater.sha256(updates.resolve("quest-arcade-1.1.apk").toFile());
        // Robolectric keeps this setting from one test to the next.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        launched = Arcade.launch();
        a = launched.get();
        // Drops what the launch itself started, so later reads see only what the updater opens.
        shadowOf(app).clearNextStartedActivities();
    }

    void publish(String json) throws Exception {
        Files.write(updates.resolve("quest-arcade.json"), json.getBytes("UTF-8"));
    }

    void publish(String version, String url, String sha) throws Exception {
        publish("{\"version\":\"" + version + "\",\"url\":\"" + url + "\",\"sha256\":\"" + sha
                + "\",\"notes\":\"Two new games\"}");
    }

    /** Runs one of the panel's buttons as the native UI does and returns the entry's fields. */
    String[] press(int op) throws Exception {
        a.updAction(op);
        Headset.settle();
        // The entry's fields are state, progress, name, installed version, new version, status and
        // notes, as the full line at the end of installFallsBackToAPackageInstallerSession shows.
        return a.updState().split("\n")[1].split("\t", -1);
    }

    @Test public void checkFindsANewerVersion() throws Exception {
        publish("1.1", APK_URL, sha);
        String[] e = press(0);
        assertEquals("UPDATE AVAILABLE: v1.1", e[5]);
        assertEquals("Two new games", e[6]);
        assertTrue(a.updState().startsWith("0\t0\t1\t"));
    }

    @Test public void checkReportsEachBadAnswer() throws Exception {
        publish("1.0", APK_URL, sha);
        assertEquals("UP TO DATE", press(0)[5]);
        Files.delete(updates.resolve("quest-arcade.json"));
        // A missing manifest yields a 404 from the host, and the status carries that code.
        assertEquals("NO UPDATE INFO (HTTP 404)", press(0)[5]);
        publish("<html>not json</html>");
        assertEquals("NO UPDATE INFO YET", press(0)[5]);
        // Each row breaks one field: an empty version, a plain-http URL, and a hash with its first
        // character dropped.
        for (String[] m : new String[][] {{"", APK_URL, sha}, {"1.1", "http://updates-host.example/a.apk", sha},
                {"1.1", APK_URL, sha.substring(1)}}) {
            publish(m[0], m[1], m[2]);
            assertEquals("UPDATE INFO INCOMPLETE", press(0)[5]);
        }
    }

    @Test public void downloadVerifiesThenOpensTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        publish("1.1", APK_URL, sha);
        press(0);
        String[] e = press(1);
        assertEquals("100", e[1]);
        assertEquals("CONFIRM THE INSTALL PROMPT ON THE HEADSET", e[5]);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, it.getAction());
        // The installer's URI serves exactly the bytes the host published.
        assertArrayEquals(apk, readAll(it.getData()));
    }

    @Test public void downloadRefusesAWrongHashAndReusesAVerifiedFile() throws Exception {
        File cached = new File(app.getCacheDir(), "updates/quest-arcade-1.1.apk");
        // This hash cannot match the APK, and the refused download must leave neither the file nor
        // its .part in the cache.
        publish("1.1", APK_URL, "ab".repeat(32));
        press(0);
        assertEquals("CHECKSUM MISMATCH - NOT INSTALLED", press(1)[5]);
        assertFalse(cached.exists() || new File(cached.getPath() + ".part").exists());

        publish("1.1", APK_URL, sha);
        press(0);
        press(1);
        // With the published APK gone, the second download can only succeed from the copy verified
        // the first time; install permission is still off, so the status asks for it.
        Files.delete(updates.resolve("quest-arcade-1.1.apk"));
        press(0);
        assertEquals("TURN ON 'ALLOW FROM THIS SOURCE', GO BACK, PRESS INSTALL AGAIN", press(1)[5]);
        assertTrue(cached.exists());
    }

    @Test public void installAsksForThePermissionThenHandsOverTheApk() throws Exception {
        publish("1.1", APK_URL, sha);
        press(0);
        // Without install permission the download ends in NEEDPERM and opens unknown-sources
        // settings for this package.
        assertEquals(String.valueOf(Updater.NEEDPERM), press(1)[0]);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.sylaza.mrarcade", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(String.valueOf(Updater.INSTALLING), press(2)[0]);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, it.getAction());
        assertEquals("content://com.sylaza.mrarcade.updates/quest-arcade-1.1.apk", it.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, readAll(it.getData()));
        Files.write(new File(app.getCacheDir(), "other.apk").toPath(), apk);
        try {
            // An encoded ../ that would reach cacheDir/other.apk must be refused, so only files
            // inside cacheDir/updates are served.
            readAll(Uri.parse("content://com.sylaza.mrarcade.updates/..%2Fother.apk"));
            fail("a name outside cacheDir/updates is served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test public void installFallsBackToAPackageInstallerSession() throws Exception {
        publish("1.1", APK_URL, sha);
        press(0);
        press(1);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With activity checking on, the install intent has no handler, so the updater opens a
        // PackageInstaller session instead.
        shadowOf(app).checkActivities(true);
        press(2);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        // Failing the session and settling delivers the result, which puts the entry in ERROR.
        shadowOf(installer).setSessionFails(session);
        Headset.settle();
        assertTrue(a.updState().endsWith("\n" + Updater.ERROR + "\t100\tQUEST ARCADE\t1.0\t1.1\tINSTALL NOT COMPLETED\tTwo new games"));
    }

    @Test public void backFromTheInstallerShowsWhatHappened() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        publish("1.1", APK_URL, sha);
        press(0);
        press(1);
        // Pause and resume act as coming back from the installer; the version is still 1.0, so the
        // panel asks to install again.
        launched.pause().resume();
        assertTrue(a.updState().contains("\tNOT INSTALLED YET - PRESS INSTALL AGAIN\t"));

        press(2);
        // Reporting versionName 1.1 before the resume lets the panel see the update as done.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        launched.pause().resume();
        assertTrue(a.updState().contains("\tUPDATED TO v1.1\t"));
    }

    byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
