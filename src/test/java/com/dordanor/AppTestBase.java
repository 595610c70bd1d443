package com.dordanor;

import android.app.Application;

import com.dordanor.core.util.API;
import com.dordanor.data.api.LoginApiHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts a fresh stand-in server for every test and points the app at it through API.TEST_ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        API.TEST_ADDRESS = server.testAddress();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a new user up through the app's own handler, which stores the access token. */
    protected void signUp(String email, String password) throws Exception {
        LoginApiHandler.signup(email, password, context());
    }

    /** Runs the main looper and background work until the condition holds, or fails after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
