/*
 * Runs the app against a local StubServer whose address is placed in API.TEST_ADDRESS, where the
 * app's handlers read it. Activities opened through open are recorded as controllers. After each
 * test, the loader and AsyncTask pools and the main looper are drained, the controllers are closed
 * newest first, everything is drained again, and the server is stopped. waitFor polls a condition
 * while running the main looper, and until also moves the looper's clock on each poll.
 */
package com.dordanor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.dordanor.core.util.API;
import com.dordanor.data.api.LoginApiHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Starts a fresh stand-in server for every test and points the app at it through API.TEST_ADDRESS.
 * The activities a test opens through {@link #open} are ended with their background work before
 * the next test begins, so no load of one test is delivered in another.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    /**
     * Kept in the order open created them; controller() searches this list and teardown closes
     * from it.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        API.TEST_ADDRESS = server.testAddress();
    }

    @After
    public void endWhatTheTestStarted() throws Exception {
        try {
            // Draining first lets loads still in flight be delivered while their activities are
            // still alive.
            settle();
            // Newest first, the order in which a back stack would end them.
            for (int i = controllers.size() - 1; i >= 0; i--) {
                controllers.get(i).close();
            }
            // Closing can start or post more work, so the pools and looper are drained again
            // before the server goes away.
            settle();
        } finally {
            // In finally, so the server stops even when draining times out or a close throws.
            server.stop();
        }
    }

    protected Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a new user up through the app's own handler, which stores the access token. */
    protected void signUp(String email, String password) throws Exception {
        LoginApiHandler.signup(email, password, context());
    }

    /** Creates, starts and resumes the activity as Android would; it is ended after the test. */
    protected <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() creates, starts, resumes and shows the activity; idling the looper afterwards
        // runs what those callbacks posted.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        controllers.add(ac);
        ShadowLooper.idleMainLooper();
        return ac.get();
    }

    /** The controller of an activity that {@link #open} opened. */
    protected ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> ac : controllers) {
            // Matched by identity, so only the exact instance that open returned is found.
            if (ac.get() == a) {
                return ac;
            }
        }
        throw new IllegalArgumentException(a + " was not opened by the test");
    }

    /** Runs the main looper and background work until the condition holds, or fails after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        // Each miss idles the looper and sleeps 20 ms so background threads can progress.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** As waitFor, but moves the main looper's clock on 50 ms before each check, for timers and delays. */
    protected void until(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves looper time on by 50 ms. With the 20 ms sleep, the ten real seconds
            // allow up to about 500 polls, or roughly 25 seconds of looper time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Waits until no loader or AsyncTask runs or waits in the background, and their results are delivered. */
    private void settle() throws Exception {
        // The support library's loader pool is reached through reflection; AsyncTask's pool is
        // read directly below.
        Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) f.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            // Settled only when both pools have nothing running or queued and the main looper has
            // nothing due, so posted results have been delivered.
            return idle(loaders) && idle(tasks) && ShadowLooper.shadowMainLooper().isIdle();
        });
    }

    private static boolean idle(ThreadPoolExecutor e) {
        // Both running and queued tasks count; either being nonzero means work is still pending.
        return e.getActiveCount() == 0 && e.getQueue().isEmpty();
    }
}
