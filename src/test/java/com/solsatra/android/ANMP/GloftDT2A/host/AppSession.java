package com.solsatra.android.ANMP.GloftDT2A.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.ANMP.GloftDT2A.installer.stub.DataServer;
import com.solsatra.android.wrapper.MidletTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app under Robolectric as a device runs it (run by RunApp, not by surefire): the stand-in
 * servers on localhost, Start launched as a launcher does, each activity the app starts followed,
 * and commands read from standard input, one a line:
 *   key CODE | tap X Y | drag X1 Y1 X2 Y2 | wait MS | back | shot FILE.png | quit
 * CODE is a KeyEvent name without KEYCODE_ (DPAD_CENTER, 5, STAR...) or a number. It prints
 * "activity: NAME" each time another activity shows. Settings (system properties): app.screen
 * (Robolectric qualifiers, default w240dp-h320dp-mdpi), app.data (the folder the data server
 * serves, default src/main/assets), app.dataRate (its bytes per second, default 65536, 0 for no
 * limit), app.sdcard (the device's storage, kept between runs, default
 * target/run/sdcard), app.files (the app's own files, such as its record stores, kept between runs
 * as a device keeps them, default target/run/files), app.adOrder (the ad server stand-in's provider
 * order, default its own) and app.freeCash (the free cash it offers, default 0: none).
 */
@RunWith(MidletTestRunner.class)
public class AppSession {
    private static final long TICK_MS = 16;

    private ActivityController<? extends Activity> controller;
    /** The activities of the app's task, the one showing last. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
    private String shown = "";
    private int layout = 0;

    @Test
    public void run() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("app.screen", "w240dp-h320dp-mdpi"));
        File sdcard = new File(System.getProperty("app.sdcard", "target/run/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(System.getProperty("app.files", "target/run/files")).getAbsoluteFile();
        copy(files, RuntimeEnvironment.getApplication().getFilesDir());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        DataServer data = new DataServer(new File(System.getProperty("app.data", "src/main/assets")), 0);
        data.setRate(Integer.getInteger("app.dataRate", 65536));
        data.start();
        System.setProperty("installer.server", data.getUrl());
        System.out.println("data server: " + data.getUrl());
        AdServerStandIn ads = AdServerStandIn.start(0);
        ads.providerOrder = System.getProperty("app.adOrder", ads.providerOrder);
        ads.freeCash = Integer.getInteger("app.freeCash", 0);
        System.setProperty("ads.host", ads.address());
        System.out.println("ad server: " + ads.address());

        final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        commands.put(line.trim());
                    }
                } catch (Exception e) {
                }
                commands.add("quit");
            }
        };
        reader.setDaemon(true);
        reader.start();

        try {
            show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), Start.class.getName()));
            while (true) {
                String command = commands.poll(TICK_MS, TimeUnit.MILLISECONDS);
                tick();
                if (command == null || command.isEmpty()) {
                    continue;
                }
                String[] w = command.split("\\s+");
                if (w[0].equals("quit")) {
                    break;
                }
                try {
                    run(w);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        } finally {
            data.stop();
            ads.stop();
            copy(RuntimeEnvironment.getApplication().getFilesDir(), files);
        }
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] list = from.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            Files.copy(list[i].toPath(), new File(to, list[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Moves the clock on, runs what the main thread has due (a bounded number of tasks: a MIDlet's
     * frame loop posts itself again each frame), shows the window as a display refreshes it, and
     * follows started activities.
     */
    private void tick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(TICK_MS));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int n = 0; n < 4 && !looper.isIdle(); n++) {
            looper.runOneTask();
        }
        if (controller != null && !controller.get().isFinishing()) {
            View root = controller.get().getWindow().getDecorView();
            if (root.getWidth() > 0) {
                root.draw(new Canvas(display(root)));
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            show(next);
        } else if (controller != null && !controller.get().isFinishing()) {
            reportLayout();
        } else if (controller != null) {
            // the activity finished: the one under it in the task comes back, as Back shows it
            controller.pause().stop().destroy();
            task.remove(controller);
            controller = task.isEmpty() ? null : task.get(task.size() - 1);
            if (controller == null) {
                report("none");
            } else {
                controller.restart().resume().postResume();
                report(controller.get().getClass().getName());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) {
        if (intent.getComponent() == null) {
            // a page that the app asks the system to open (platformRequest)
            System.out.println("view: " + intent.getDataString());
            return;
        }
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type = null;
        try {
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            name += " (not in the build)";
        }
        if (controller != null) {
            controller.pause().stop();
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            if (task.get(i).get().isFinishing()) {
                task.remove(i).destroy();
            }
        }
        // CLEAR_TOP finishes the activities above one of the intent's class; one that is not of
        // the standard launch mode takes the intent and shows again, a standard one is made anew
        int at = -1;
        for (int i = 0; type != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < task.size(); i++) {
            at = task.get(i).get().getClass() == type ? i : at;
        }
        int keep = at >= 0 && launchMode(task.get(at).get()) != ActivityInfo.LAUNCH_MULTIPLE ? at + 1 : at;
        while (at >= 0 && task.size() > keep) {
            task.get(task.size() - 1).get().finish();
            task.remove(task.size() - 1).destroy();
        }
        at = keep > at ? at : -1;
        if (at >= 0) {
            controller = task.get(at);
            controller.newIntent(intent).restart().resume().postResume();
        } else if (type == null) {
            controller = null;
        } else {
            controller = Robolectric.buildActivity(type, intent);
            task.add(controller);
            controller.create().start().postCreate(null);
            // as ActivityController.visible() does, without running the main thread until it is
            // idle: a MIDlet's frame loop posts itself again each frame, so it never is
            Activity activity = controller.get();
            activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
            controller.resume().postResume();
            reportPage(activity.getWindow().getDecorView());
        }
        report(name);
    }

    /** Prints the address that a web view of the new activity loads (no page is drawn here). */
    private static void reportPage(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            reportPage(((ViewGroup) view).getChildAt(i));
        }
    }

    private static int launchMode(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
        } catch (Exception e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Prints the screen an activity that records its layout in "currentLayout" has set. */
    private void reportLayout() {
        try {
            Field field = controller.get().getClass().getDeclaredField("currentLayout");
            field.setAccessible(true);
            int id = field.getInt(controller.get());
            if (id != layout && id != 0) {
                System.out.println("screen: " + controller.get().getResources().getResourceEntryName(id));
            }
            layout = id;
        } catch (Exception e) {
        }
    }

    private Bitmap display;

    private Bitmap display(View root) {
        if (display == null || display.getWidth() != root.getWidth() || display.getHeight() != root.getHeight()) {
            display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return display;
    }

    private void report(String name) {
        if (!name.equals(shown)) {
            shown = name;
            System.out.println("activity: " + name);
        }
    }

    private void run(String[] w) throws Exception {
        Activity activity = controller == null ? null : controller.get();
        if (w[0].equals("wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(w[1]);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(TICK_MS);
                tick();
            }
        } else if (activity == null) {
            System.out.println("error: no activity is showing");
        } else if (w[0].equals("key")) {
            int code = w[1].matches("\\d+") ? Integer.parseInt(w[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
            key(activity, code);
        } else if (w[0].equals("back")) {
            key(activity, KeyEvent.KEYCODE_BACK);
        } else if (w[0].equals("tap")) {
            touch(activity, Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[1]), Float.parseFloat(w[2]));
        } else if (w[0].equals("drag")) {
            touch(activity, Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
        } else if (w[0].equals("shot")) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(w[1]);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("saved " + w[1] + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } else {
            System.out.println("error: unknown command " + w[0]);
        }
    }

    private void key(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        tick();
    }

    /** A press at the first point, moves in steps to the second and a release there. */
    private void touch(Activity activity, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        tick();
        for (int i = 1; i <= 8 && (x1 != x2 || y1 != y2); i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0));
            tick();
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        tick();
    }
}
