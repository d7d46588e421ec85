/*
 * Drives the log side of the panel through updAction and updState: action 3 flips consent and logs
 * it, action 4 posts the log to the host and shows the outcome as the status, and an uncaught
 * exception on a thread leaves a CRASH line and crash-last.txt.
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

@RunWith(RobolectricTestRunner.class)
public class OpsLogTest {
    /**
     * The first line of updState holds tab-separated fields; field 4 is the status, and the -1
     * limit keeps empty trailing fields so index 4 exists.
     */
    static String status(MainActivity a) { return a.updState().split("\n")[0].split("\t", -1)[4]; }

    static String send(MainActivity a) throws Exception {
        a.updAction(4);
        Headset.settle();
        return status(a);
    }

    @Test public void consentTogglesAndIsLogged() throws Exception {
        MainActivity a = Arcade.launch().get();
        a.updAction(3);
        // Field 3 of that line is the consent flag: 1 after one toggle, 0 after two.
        assertEquals("1", a.updState().split("\t")[3]);
        a.updAction(3);
        assertEquals("0", a.updState().split("\t")[3]);
        String log = Arcade.read(Arcade.opsFile("ops.log"));
        assertTrue(log, log.contains(" CONSENT true\n") && log.contains(" CONSENT false\n"));
    }

    @Test public void sendLogsRedactsAndKeepsToFiveADay() throws Exception {
        Path host = Arcade.host();
        MainActivity a = Arcade.launch().get();
        OpsLog.write("login token=abc123secret from /home/alice/arcade");
        assertEquals("LOGS SENT. THANK YOU", send(a));
        File[] sent = host.toFile().listFiles();
        assertEquals(1, sent.length);
        JSONObject body = new JSONObject(Arcade.read(sent[0]));
        assertEquals("manual", body.getString("kind"));
        String log = body.getString("log");
        // Both the token value and the home path become [redacted], leaving the /arcade tail.
        assertTrue(log, log.contains("login [redacted] from [redacted]/arcade"));

        // With the folder moved away the host cannot write the body, so it answers 500 and the
        // status carries that code.
        Path gone = Files.move(host, host.resolveSibling("gone"));
        assertEquals("LOG SERVER NOT READY (500)", send(a));
        Files.move(gone, host);
        // The failed send counts toward the day: sends 1 and 3 to 5 succeed, the sixth is refused,
        // and four files remain.
        for (int i = 3; i <= 5; i++) assertEquals("LOGS SENT. THANK YOU", send(a));
        assertEquals("LOG LIMIT REACHED TODAY", send(a));
        assertEquals(4, host.toFile().listFiles().length);
    }

    @Test public void uncaughtExceptionLeavesACrashReport() throws Exception {
        Arcade.launch();
        Thread game = new Thread(() -> { throw new IllegalStateException("boom"); }, "game");
        game.start();
        // join waits for the throw on the game thread to be handled before the files are read.
        game.join();
        String log = Arcade.read(Arcade.opsFile("ops.log"));
        assertTrue(log, log.contains(" CRASH thread=game java.lang.IllegalStateException: boom"));
        assertTrue(Arcade.read(Arcade.opsFile("crash-last.txt")).startsWith("CRASH thread=game "));
    }
}
