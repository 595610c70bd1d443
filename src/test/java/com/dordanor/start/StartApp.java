/*
 * Drives a launch by hand and saves screenshots. The server is started and API.TEST_ADDRESS points
 * at it; then the manifest's launcher activity is built with setup. Up to 100 steps follow: each
 * builds every activity a live one has started, returns results from finished activities to the
 * newest survivor, and runs one started service and the main looper. Whatever is still alive
 * afterward is drawn from its decor view to a PNG in start.dir, which defaults to target.
 */
package com.dordanor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.dordanor.core.util.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The host's part of the start command (see README): starts the stand-in server, lets Robolectric
 * create the manifest's application and launch its launcher activity as a device would, runs the
 * services and activities the app starts, and writes what each open window shows to target/start-N-Activity.png (N=1 is the bottom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        API.TEST_ADDRESS = server.testAddress();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // First use of native graphics on this thread, not the image loader's, or the JVM may die in JniConstants.
        Bitmap warm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new Canvas(warm).drawColor(Color.RED);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        warm.compress(Bitmap.CompressFormat.PNG, 100, encoded);
        // A 4×4 ARGB_8888 bitmap holds 64 bytes, exactly the size of each buffer, so the decode
        // and both pixel copies succeed on both heap and direct buffers.
        BitmapFactory.decodeByteArray(encoded.toByteArray(), 0, encoded.size()).copyPixelsToBuffer(ByteBuffer.allocate(64));
        warm.copyPixelsToBuffer(ByteBuffer.allocateDirect(64));
        List<Activity> alive = new ArrayList<>();
        // setup takes the activity through create, start, resume and making its window visible.
        alive.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
        Map<Activity, Intent> waitingFor = new HashMap<>();
        for (int step = 0; step < 100; step++) {
            // The loop walks a copy because activities are added to alive inside it.
            for (Activity activity : new ArrayList<>(alive)) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The for-result record is only peeked at here, and is taken below only when
                // filterEquals matches it to the started intent; filterEquals ignores extras.
                ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
                // Implicit intents, which have no component, are dropped; their record has already
                // been consumed above.
                if (next == null || next.getComponent() == null) {
                    continue;
                }
                Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                alive.add(started);
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(activity).getNextStartedActivityForResult();
                    waitingFor.put(started, next);
                }
            }
            for (Activity activity : new ArrayList<>(alive)) {
                if (activity.isFinishing()) {
                    alive.remove(activity);
                    Intent request = waitingFor.remove(activity);
                    if (request != null) {
                        // The result goes to the last activity still alive, which is taken to be
                        // the caller; the request intent it started is passed back with the
                        // finished activity's code and data.
                        Activity parent = alive.get(alive.size() - 1);
                        shadowOf(parent).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                }
            }
            runServicesAndLooper(app);
        }
        String folder = System.getProperty("start.dir", "target");
        for (int i = 0; i < alive.size(); i++) {
            View root = alive.get(i).getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size, which the qualifiers fix at 800
            // by 480 dp.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, "start-" + (i + 1) + "-" + alive.get(i).getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window of " + alive.get(i).getClass().getName() + " written to " + png.getAbsolutePath());
        }
        server.stop();
    }

    /**
     * At most one recorded service runs per step, so several starts are spread over later steps.
     * The 100 ms looper idle and the 20 ms real sleep let background work progress between steps.
     */
    private void runServicesAndLooper(Application app) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}
