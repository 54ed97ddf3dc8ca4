package com.pelnozo.meyete;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnozo.meyete.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the stand-in server answers every host through the JVM proxy
 * setting, the user has granted storage, and MainActivity is launched and left to load.
 */
public class AppHarness {
    private static StubServer shared;
    public StubServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static AppHarness start() {
        AppHarness harness = new AppHarness();
        harness.server = server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        harness.launch();
        return harness;
    }

    /**
     * One server for the whole run, so the proxy port stays the same for the app's pooled
     * connections; each test starts from its default data and from a fresh download database.
     */
    public static StubServer server() {
        if (shared == null) {
            shared = StubServer.start();
        }
        shared.latestVersion = 1;
        shared.minimumVersion = 1;
        shared.direct = false;
        shared.failing = false;
        shared.packageName = "com.pelnozo.meyete";
        shared.feedback.clear();
        shared.requests.clear();
        try {
            java.lang.reflect.Field instance = DownloadDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return shared;
    }

    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results().getAdapter().getItemCount() > 0;
            }
        });
    }

    public RecyclerView results() {
        return (RecyclerView) activity.findViewById(R.id.list_lay);
    }

    /** Idles the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lays the list out so its rows exist as views. */
    public View row(int index) {
        RecyclerView list = results();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }
}
