/*
 * Robolectric tests that drive a real LoginActivity through the helpers it inherits from
 * BaseActivity: the loading dialog, toasts, the snackbar, the permission check, the AppManager
 * screen stack and the crash handler. Each test gets a fresh activity from setUp, and the
 * `accepted` flag is set only by the callback that check() passes in. Snackbars and permission
 * results are posted to the main looper, so helpers call idle() before asserting. The permission
 * tests steer myCheckPermission into one of four branches: granted, first refusal, later refusal
 * or rationale.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.adapter.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * One camera permission, used both to make the request and to check what was requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    /**
     * JUnit creates a new instance for each test method, so this starts false in every test.
     */
    private boolean accepted;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views and content
        // root exist before any test runs.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void loadingShowsAndHidesTheHud() {
        activity.showLoading(activity);
        assertTrue(activity.dialog.isShowing());
        assertEquals(activity.getString(R.string.please_wait),
                ((TextView) activity.dialog.findViewById(R.id.message)).getText().toString());
        activity.hideLoading(activity);
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void showMessageShowsAToast() {
        activity.showMessage(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snackBarShowsAndHidesOnClick() {
        activity.snackBarShow("snack");
        // The main looper is paused until idled, so the snackbar's posted show would not have run
        // yet and isShown() would still be false.
        idle();
        assertTrue(activity.snackBar.getContainerView().isShown());
        assertEquals("snack", ((TextView) activity.findViewById(R.id.snackMessage)).getText().toString());
        // The test expects the click handler to accept a null view.
        activity.onMessageClick(null);
        idle();
        assertFalse(activity.snackBar.getContainerView().isShown());
    }

    @Test
    public void grantedPermissionsAreAccepted() {
        // Granting the permission before check() lets the callback run without any request or
        // snackbar.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        check();
        assertTrue(accepted);
    }

    @Test
    public void firstRefusalRequestsThePermissions() {
        // Nothing is granted and the preference is unset, so the first refusal must request the
        // permission at once and then set the flag.
        check();
        assertFalse(accepted);
        assertRequested();
        assertTrue(activity.getMyPreferences().getBoolean("notFirstLocPer7", false));
    }

    @Test
    public void laterRefusalOffersTheAppSettings() {
        // Setting the flag beforehand makes this a later refusal: no request, only a snackbar
        // showing the "refuse" text.
        activity.getPreferencesEditor().putBoolean("notFirstLocPer7", true).apply();
        check();
        // A null here shows that no permission request was made before the snackbar action.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent settings = clickSnackbarAction("refuse");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void rationaleRequestsThePermissionsOnItsAction() {
        // With a rationale due, the snackbar shows the "show" text, and the request may only
        // follow a click on its action.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        check();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickSnackbarAction("show");
        assertRequested();
    }

    @Test
    public void screensJoinAndLeaveTheAppManager() {
        assertSame(activity, AppManager.getAppManager().currentActivity());
        ActivityController<OrderDetailRunning> next = Robolectric.buildActivity(OrderDetailRunning.class).setup();
        assertSame(next.get(), AppManager.getAppManager().currentActivity());
        // Destroying the second screen should remove it from the stack, so the login screen is
        // current again.
        next.pause().stop().destroy();
        assertSame(activity, AppManager.getAppManager().currentActivity());
    }

    @Test
    public void crashIsSavedAndHandedOnOnce() throws Exception {
        // The default handler is global to the JVM, so it is restored in finally to keep it from
        // leaking into later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // Two screens are created so that a handler installed twice can be checked to hand a
            // crash on only once, not twice.
            Robolectric.buildActivity(OrderDetailRunning.class).setup();
            Robolectric.buildActivity(OrderDetailRunning.class).setup();
            RuntimeException crash = new RuntimeException("boom");
            // This calls whatever default handler the activities installed on top of the recording
            // lambda.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handedOn);
            // Exactly one log file starting with crash- is expected in the files directory, and it
            // must contain the exception message.
            File[] logs = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private void check() {
        // Arguments: the permissions, the rationale text, the refusal text, request code 7, the
        // content root as the snackbar anchor, and a callback that records acceptance.
        activity.myCheckPermission(PERMISSIONS, "show", "refuse", 7, activity.findViewById(android.R.id.content),
                new BaseActivity.PermissionCallback() {
                    @Override
                    public void perAccept() {
                        accepted = true;
                    }
                });
        idle();
    }

    private void assertRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    private Intent clickSnackbarAction(String text) {
        // Checking the text first makes a wrong branch fail here, before the click.
        assertEquals(text, ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        // The result is null when the action started nothing; the rationale test ignores it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
