/*
 * Plants a consent marker and a pending crash report in the files dir before launching, then
 * checks that the launch sends that report to the log host as a crash body and deletes the file.
 */
package com.sylaza.mrarcade;

import static org.junit.Assert.*;

import com.sylaza.mrarcade.stubs.Headset;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch after a crash, in a process of its own as on a device. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test public void launchSendsThePendingCrashWithConsent() throws Exception {
        Path host = Arcade.host();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File crash = new File(files, "crash-last.txt");
        // Both files exist before the launch, so the app finds consent and a crash already on disk
        // when it starts.
        Files.write(new File(files, "log_consent").toPath(), new byte[0]);
        Files.write(crash.toPath(), "CRASH thread=main java.lang.IllegalStateException: boom".getBytes());

        Arcade.launch();
        Headset.settle();
        File[] sent = host.toFile().listFiles();
        // The host folder lives for the whole process, so exactly one file here means this launch
        // posted once.
        assertEquals(1, sent.length);
        JSONObject body = new JSONObject(Arcade.read(sent[0]));
        assertEquals("crash", body.getString("kind"));
        assertEquals("CRASH thread=main java.lang.IllegalStateException: boom", body.getString("crash"));
        assertFalse(crash.exists());
    }
}
