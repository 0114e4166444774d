/*
 * Drives the app screen by screen in one Robolectric run. A Server is filled from
 * stubs/orders.json and named through the server property, the launch intent opens the first
 * screen, and clicks on agree and login move the app on. Then a client id is sent and each push
 * line is replayed. After every move, step follows the intent the current screen started, prints
 * any new notifications and saves a picture, so screen always holds the activity on top.
 */
package com.taltanix.daijia.consumer.lyrenanclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import standin.PushService;
import standin.Server;

/**
 * The start: runs the app in Robolectric, its host here, against the server stand-in, and plays
 * the push service's part. Not a test; the README's start command runs it with -Dtest=Start.
 * -Dphone: the phone to log in with; -Dpushes: a file of push messages, one JSON message a line;
 * -Dbackground=true: the app is in the background while the pushes arrive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the screen now on top. It is null only before the first open.
     */
    private ActivityController<?> screen;
    /**
     * The last notification printed, so step does not print it again at the next step.
     */
    private Notification shown;
    /**
     * Counts the steps that number the pictures: 01, 02 and so on.
     */
    private int step;

    @Test
    public void run() throws Exception {
        Server server = new Server(0);
        // Each element of the JSON array in stubs/orders.json must be an order object. The path is
        // relative to the working directory.
        for (JsonElement order : JsonParser.parseString(read("stubs/orders.json")).getAsJsonArray()) {
            server.orders.add(order.getAsJsonObject());
        }
        // Set before any screen opens, because RetrofitUtils.create reads this property on every
        // call.
        System.setProperty("server", server.url());

        // Opens the launcher activity that the package declares.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        step("launch");
        // Clicks the view with id agree on the screen on top, and step then opens whatever that
        // click started.
        screen.get().findViewById(R.id.agree).performClick();
        step("agree");
        ((EditText) screen.get().findViewById(R.id.phone)).setText(System.getProperty("phone", ""));
        // The phone typed is -Dphone, or empty when that is unset. LoginActivity refuses an empty
        // phone, so no next screen would open.
        screen.get().findViewById(R.id.login).performClick();
        // Runs the main looper for a second so work posted by the click is done before step looks
        // for a started screen.
        Wait.idleFor(1000);
        step("login");

        // The client id carries the current time, so each run sends a different id. As
        // BindDeviceTest checks, receiving it makes the app bind the device on the server.
        PushService.sendClientId(app, "cid-" + System.currentTimeMillis());
        // Binding goes over the network on another thread, and this second of idling gives it time
        // before devices is printed.
        Wait.idleFor(1000);
        System.out.println("bound devices on the server: " + server.devices);
        // Boolean.getBoolean is true only when the property equals true, ignoring case.
        if (Boolean.getBoolean("background")) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = app.getPackageName();
            // A cached process is not in the foreground, so Utils.isRunningInBackground returns
            // true and pushes become notifications rather than dialogs, as PushReceiverTest
            // checks.
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        }
        // Lines are read as UTF-8 and blank lines are skipped. Every other line must be a JSON
        // object with a type, and that type also names the step.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("pushes")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                PushService.sendPayload(app, line);
                step("push " + JsonParser.parseString(line).getAsJsonObject().get("type").getAsString());
            }
        }
        server.stop();
    }

    /** Idles, brings up the screen that the current one opened, prints what was posted and writes a PNG. */
    private void step(String name) throws Exception {
        // Idles first so the previous action's posted work, such as a startActivity call, has
        // happened before the started intent is read.
        Wait.idleFor(200);
        // Each call consumes one started intent, so a screen is not opened twice.
        Intent next = screen == null ? null : shadowOf(screen.get()).getNextStartedActivity();
        if (next != null) {
            open(next);
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications) {
            // Prints every notification other than the last one printed, together with what
            // tapping it would open. This needs a contentIntent on each notification.
            if (notification != shown) {
                shown = notification;
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens "
                        + tap.getComponent().getShortClassName() + " " + tap.getExtras());
            }
        }
        // The counter is incremented before it is formatted. For example, after launch, agree and
        // login, the first push named push NEW_NOTICE is saved as
        // target/start/04-push-NEW_NOTICE.png.
        File png = new File("target/start/" + String.format("%02d", ++step) + "-" + name.replace(' ', '-') + ".png");
        // Creates target/start on first use. A file with the same name from an earlier run is
        // overwritten.
        png.getParentFile().mkdirs();
        View decor = screen.get().getWindow().getDecorView();
        // The decor view must be laid out with a nonzero width and height, and GraphicsMode NATIVE
        // makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A showing dialog has its own window, so it is drawn centred over the dimmed screen. For
        // example, a 400-pixel-wide dialog on a 480-pixel screen is shifted 40 pixels to the
        // right.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(name + ": " + screen.get().getClass().getSimpleName() + (dialog != null && dialog.isShowing() ? " with a dialog" : "") + ", " + png);
    }

    private void open(Intent intent) throws Exception {
        // The old screen is paused and stopped, as when another screen covers it. It is destroyed
        // only if it called finish, so screens that stay open behind the new one remain alive.
        if (screen != null) {
            screen.pause().stop();
            if (screen.get().isFinishing()) {
                screen.destroy();
            }
        }
        // The intent must name a component, whose class is loaded by name and must be an Activity.
        Class<? extends android.app.Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        // setup runs create, start, resume and visible, so the new screen is ready to draw and to
        // click.
        screen = Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * The path is relative to the working directory the run starts in.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
