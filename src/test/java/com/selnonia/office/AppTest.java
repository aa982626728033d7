package com.selnonia.office;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Launches the app as a phone would, with WorkManager started by its provider, and calls the
// page's bridge as the WebView does. The platform host's https requests go to the stand-in
// office server (stubs/) on 127.0.0.1; any other https request fails, so nothing leaves the machine.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PLATFORM = "workhub.example";
    ActivityController<MainActivity> ctl;
    MainActivity app;
    SharedPreferences prefs;
    HttpServer stub;

    @Before public void startWork() {
        // a new app each test: forget the last test's WorkManager and file roots, as a new process would
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyan", 0);
        if (System.getProperty("stub.port") != null) return;
        System.setProperty("stub.port", "0");
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws java.io.IOException {
                if (!u.getHost().equals(PLATFORM) && !u.getHost().endsWith("." + PLATFORM))
                    throw new java.io.IOException("no network in tests: " + u);
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), u.getFile()).openConnection();
            }
        });
    }

    @After public void stopStub() { if (stub != null) stub.stop(0); }

    // The stand-in office server on a free port; returns its address
    String startStub(String... companies) throws Exception {
        stub = stubs.OfficeStub.start(0, companies);
        System.setProperty("stub.port", "" + stub.getAddress().getPort());
        return "http://127.0.0.1:" + stub.getAddress().getPort();
    }

    MainActivity launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return app = ctl.get();
    }

    MainActivity launchOn(String server) {
        prefs.edit().putString("server", server).commit();
        return launch();
    }

    View screen() { return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0); }
    WebView web() { return (WebView) screen(); }
    String lastJs() { return String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    // Answer the last permission dialog: granted or denied
    void answer(boolean grant) {
        String[] p = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        int[] r = new int[p.length];
        Arrays.fill(r, grant ? 0 : -1);
        if (grant) shadowOf(app).grantPermissions(p);
        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode, p, r);
    }

    // Call a bridge method on the object the WebView holds, off the main thread as the WebView does
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("CyanApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            FutureTask<Object> t = new FutureTask<>(() -> m.invoke(bridge, args));
            new Thread(t).start();
            Object r = t.get(15, TimeUnit.SECONDS);
            idle();
            return r;
        }
        throw new NoSuchMethodException(name);
    }
}
