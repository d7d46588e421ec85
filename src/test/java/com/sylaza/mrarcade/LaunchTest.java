/*
 * Launches MainActivity through the package's launch intent and checks the START line in ops.log,
 * a scene-permission request that is issued once and stays single until its result arrives, and
 * the route handshake: startGame queues a route, takeRoute hands it out once, and completeRoute
 * starts the target and finishes the launcher.
 */
package com.sylaza.mrarcade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String SCENE = "com.oculus.permission.USE_SCENE";
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void launchLogsStartAndAsksForSpatialDataOnce() throws Exception {
        MainActivity a = Arcade.launch().get();
        String log = Arcade.read(Arcade.opsFile("ops.log"));
        // Spaces on both sides pin the match to whole fields of the START line.
        assertTrue(log, log.contains(" START com.sylaza.mrarcade 1.0(1) sdk=35 "));

        Intent ask = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(new String[] {SCENE},
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        assertEquals(101, first.requestCode);
        a.requestScenePermission();
        // assertSame shows the second call made no new request while the first was unanswered.
        assertSame("a pending request asks nothing more", first, shadowOf(a).getLastRequestedPermission());

        // Even a denial is a result; it clears the pending flag, so the next call asks again.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {SCENE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        a.requestScenePermission();
        assertNotSame("the result clears the pending request", first, shadowOf(a).getLastRequestedPermission());
    }

    @Test public void gameRouteStartsTheGameAndFinishesTheLauncher() throws Exception {
        MainActivity a = Arcade.launch().get();
        shadowOf(app).clearNextStartedActivities();
        a.startGame(1);
        int route = a.takeRoute();
        assertEquals(1, route);
        // takeRoute consumes the route: a second call gives -1 until another request.
        assertEquals(-1, a.takeRoute());
        a.completeRoute(route);

        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(SandActivity.class.getName(), it.getComponent().getClassName());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(a.isFinishing());
        // getActivityInfo throws NameNotFoundException for any class in GAMES not declared in the
        // manifest.
        for (Class<?> game : MainActivity.GAMES) {
            app.getPackageManager().getActivityInfo(new ComponentName(app, game), 0);
        }
    }

    @Test public void droppedRequestsLeaveNoRouteAndLauncherRoutesHome() {
        MainActivity a = Arcade.launch().get();
        // -1 and GAMES.length fall just outside 0..GAMES.length-1, so both requests are dropped.
        a.startGame(-1);
        a.startGame(MainActivity.GAMES.length);
        assertEquals(-1, a.takeRoute());

        a.openLauncher();
        // After openLauncher, takeRoute returns GAMES.length, one past the last game, even though
        // startGame(3) came later; completing it restarts MainActivity.
        a.startGame(3);
        int route = a.takeRoute();
        assertEquals(MainActivity.GAMES.length, route);
        shadowOf(app).clearNextStartedActivities();
        a.completeRoute(route);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
