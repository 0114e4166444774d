/*
 * Feeds push payloads into the app through PushService and checks what follows. In the background,
 * a single notification appears and its tap intent is read. In the foreground, a dialog appears
 * over the open screen and its Ensure or negative button is pressed. Foreground and background are
 * chosen by replacing the process list that Utils.isRunningInBackground reads. Every test starts
 * logged in and agreed, and only the screen from the last open is alive.
 */
package com.taltanix.daijia.consumer.lyrenanclient.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.Wait;
import com.taltanix.daijia.consumer.lyrenanclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.BaseActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.LoginActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.lyrenanclient.view.PostPaid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.PushService;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private Application app;
    private SharedPreferences em;
    /**
     * The one screen this test keeps open. open and closeScreen replace it and clear it.
     */
    private ActivityController<? extends BaseActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        em = app.getSharedPreferences("em", Context.MODE_PRIVATE);
        // The push handling checks both flags: being logged out stops pushes, and not having
        // agreed sends taps to AgreementActivity. So every test starts with both flags set.
        em.edit().putBoolean("login", true).putBoolean("isAgreed", true).apply();
    }

    @Test
    public void blackListStoresTheFlag() {
        push("BLACK_LIST", "true");
        assertTrue(em.getBoolean("memberInBlackList", false));
        push("BLACK_LIST", "false");
        assertFalse(em.getBoolean("memberInBlackList", true));
        // Setting the flag to true first shows that non-boolean data such as {} clears it rather
        // than leaving it alone. The default of true in the assert tells a stored false apart from
        // an unset flag.
        push("BLACK_LIST", "true");
        push("BLACK_LIST", "{}");
        assertFalse(em.getBoolean("memberInBlackList", true));
    }

    @Test
    public void newNoticeIsStoredAndOpensTheNotices() {
        // The description, desc, is stored as notiMessage, which is the text
        // MessageNotifiActionActivity shows when message is true.
        checkMessagePush("NEW_NOTICE", true);
        assertTrue(em.getBoolean("haveNewNotice", false));
        assertEquals("desc", em.getString("notiMessage", null));
    }

    @Test
    public void newActivityOpensTheActivities() {
        checkMessagePush("NEW_ACTIVITY", false);
        assertTrue(em.getBoolean("haveNewNotice", false));
        // An activity push marks that something is new but stores no text.
        assertNull(em.getString("notiMessage", null));
    }

    private void checkMessagePush(String type, boolean message) {
        // In the background each push becomes a notification, and the tap target is read from it.
        inBackground();
        push(type, "0");
        Intent target = tapTarget();
        assertEquals(MessageNotifiActionActivity.class.getName(), target.getComponent().getClassName());
        // The opposite default makes a missing message extra fail.
        assertEquals(message, target.getBooleanExtra("message", !message));
        // While the agreement is not accepted, a tap goes to AgreementActivity instead.
        em.edit().putBoolean("isAgreed", false).apply();
        push(type, "0");
        assertEquals(AgreementActivity.class.getName(), tapTarget().getComponent().getClassName());

        inForeground();
        // In the foreground the push shows a dialog over the open screen, and pressing Ensure
        // still goes to AgreementActivity until the agreement is accepted.
        BaseActivity screen = open(OrderDetailRunning.class);
        push(type, "0");
        assertEquals(AgreementActivity.class.getName(), ensure(screen, "title", "desc").getComponent().getClassName());
        em.edit().putBoolean("isAgreed", true).apply();
        push(type, "0");
        Intent opened = ensure(screen, "title", "desc");
        assertEquals(MessageNotifiActionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(message, opened.getBooleanExtra("message", !message));
        // Login is turned off after the push but before Ensure is pressed. So Ensure checks the
        // login state at the moment it is pressed and opens LoginActivity.
        push(type, "0");
        em.edit().putBoolean("login", false).apply();
        assertEquals(LoginActivity.class.getName(), ensure(screen, "title", "desc").getComponent().getClassName());
    }

    @Test
    public void acceptedAndStartedOrdersOpenTheRunningOrder() {
        Map<String, Integer> types = new LinkedHashMap<>();
        types.put("ORDER_ACCEPT", 0);
        types.put("ORDER_ACCEPT_ZHUANCHE", 1);
        types.put("ORDER_ACCEPT_FREIGHT", 2);
        types.put("ORDER_ACCEPT_ERRAND", 3);
        types.put("ORDER_ACCEPT_ZHUANXIAN", 4);
        types.put("RUN_ORDER", 0);
        types.put("RUN_ORDER_ZHUAN", 1);
        types.put("RUN_ORDER_ERRAND", 3);
        checkRunningOrderPushes(types);
    }

    @Test
    public void arrivedAndWaitingOrdersOpenTheRunningOrder() {
        Map<String, Integer> types = new LinkedHashMap<>();
        types.put("ARRIVE_PLACE", 0);
        types.put("WAIT_ORDER_FREIGHT", 2);
        types.put("WAIT_ORDER_ZHUANXIAN", 4);
        types.put("RUN_ORDER_ZHUANXIAN", 4);
        checkRunningOrderPushes(types);
    }

    private void checkRunningOrderPushes(Map<String, Integer> types) {
        // Order ids count up from 101 so each type's intent can be told apart from the one before.
        // The map value is the expected orderType; in the first map, ORDER_ACCEPT_FREIGHT gets
        // data 103 and type 2.
        long orderId = 100;
        for (Map.Entry<String, Integer> type : types.entrySet()) {
            orderId++;
            inBackground();
            push(type.getKey(), String.valueOf(orderId));
            assertOrder(OrderDetailRunning.class, orderId, type.getValue(), tapTarget());

            inForeground();
            // On an unrelated screen, Ensure opens the running order and the screen stays open.
            BaseActivity screen = open(MessageNotifiActionActivity.class);
            push(type.getKey(), String.valueOf(orderId));
            assertOrder(OrderDetailRunning.class, orderId, type.getValue(), ensure(screen, "title", "desc"));
            assertFalse(screen.isFinishing());

            // On a running-order screen, Ensure opens the new order and must finish the old
            // screen.
            BaseActivity running = open(OrderDetailRunning.class);
            push(type.getKey(), String.valueOf(orderId));
            assertOrder(OrderDetailRunning.class, orderId, type.getValue(), ensure(running, "title", "desc"));
            assertTrue(running.isFinishing());
        }
    }

    @Test
    public void confirmedOrdersOpenPayment() {
        // The array index is the expected orderType, from 0 for ORDER_CONFIRM to 4 for
        // ORDER_CONFIRM_ZHUANXIAN. Every push uses order 7.
        String[] types = {"ORDER_CONFIRM", "ORDER_CONFIRM_ZHUAN", "ORDER_CONFIRM_FREIGHT", "ORDER_CONFIRM_ERRAND", "ORDER_CONFIRM_ZHUANXIAN"};
        for (int orderType = 0; orderType < types.length; orderType++) {
            inBackground();
            push(types[orderType], "7");
            assertOrder(PostPaid.class, 7, orderType, tapTarget());

            inForeground();
            BaseActivity running = open(OrderDetailRunning.class);
            push(types[orderType], "7");
            assertOrder(PostPaid.class, 7, orderType, ensure(running, "title", "desc"));
            assertTrue(running.isFinishing());

            running = open(OrderDetailRunning.class);
            push(types[orderType], "7");
            // Pressing the negative button opens nothing, yet the running-order screen still
            // finishes.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(running).getNextStartedActivity());
            assertTrue(running.isFinishing());

            // On the payment screen the dialog still shows, but Ensure opens nothing and PostPaid
            // stays open.
            BaseActivity paying = open(PostPaid.class);
            push(types[orderType], "7");
            assertNull(ensure(paying, "title", "desc"));
            assertFalse(paying.isFinishing());
        }
    }

    @Test
    public void finishedOrderOpensTheReview() {
        inBackground();
        // A finished order carries a JSON string of the form type_id, so zhuanxian_12 gives order
        // 12 of type 4.
        push("ORDER_FINISHED", "\"zhuanxian_12\"");
        assertOrder(OrderDetailReview.class, 12, 4, tapTarget());
        // Data with three parts, with no underscore, or with an unknown type name must post
        // nothing. cancelAll runs first so the empty check is about this push only.
        for (String data : new String[]{"a_b_c", "nounderscore", "taxi_5"}) {
            nm().cancelAll();
            push("ORDER_FINISHED", "\"" + data + "\"");
            assertTrue(data, shadowOf(nm()).getAllNotifications().isEmpty());
        }

        inForeground();
        BaseActivity screen = open(MessageNotifiActionActivity.class);
        push("ORDER_FINISHED", "\"zhuanxian_12\"");
        assertOrder(OrderDetailReview.class, 12, 4, ensure(screen, "title", "desc"));
        for (String data : new String[]{"a_b_c", "nounderscore", "taxi_5"}) {
            push("ORDER_FINISHED", "\"" + data + "\"");
            // No new dialog may appear. The dialog for zhuanxian_12 was closed by Ensure, so the
            // latest dialog is not showing.
            assertFalse(data, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void cancelledOrdersOpenOrRefreshTheOrderList() throws Exception {
        Map<String, Integer> types = new LinkedHashMap<>();
        // Each cancel type maps to the label sent as serviceType, which MyOrderActivity compares
        // with the names in service_names to filter its rows.
        types.put("CANCEL_ORDER", R.string.daijia);
        types.put("CANCEL_ORDER_ZHUANCHE", R.string.zhuance);
        types.put("CANCEL_ORDER_FREIGHT", R.string.huoyun);
        types.put("CANCEL_ORDER_ZHUANXIAN", R.string.special_line);
        for (Map.Entry<String, Integer> type : types.entrySet()) {
            String label = app.getString(type.getValue());
            inBackground();
            push(type.getKey(), "3");
            Intent target = tapTarget();
            assertEquals(MyOrderActivity.class.getName(), target.getComponent().getClassName());
            assertEquals(label, target.getStringExtra("serviceType"));

            inForeground();
            BaseActivity screen = open(MessageNotifiActionActivity.class);
            push(type.getKey(), "3");
            Intent opened = ensure(screen, "title", "desc");
            assertEquals(MyOrderActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(label, opened.getStringExtra("serviceType"));
        }

        Server server = new Server(0);
        try {
            System.setProperty("server", server.url());
            em.edit().putString("phone", "13800000000").apply();
            // With the orders screen itself open, a cancel push must reload the list rather than
            // open another screen.
            MyOrderActivity orders = open(MyOrderActivity.class);
            ListView list = orders.findViewById(R.id.list);
            SwipeRefreshLayout refresh = orders.findViewById(R.id.refresh);
            // The first load started by onCreate must finish before the order is added, so the new
            // row can only come from the reload the push triggers.
            Wait.until(() -> !refresh.isRefreshing());
            // The order's phone matches the stored phone that findOrders sends, and type 0 indexes
            // service_names.
            JsonObject order = new JsonObject();
            order.addProperty("id", 3);
            order.addProperty("phone", "13800000000");
            order.addProperty("type", 0);
            order.addProperty("status", "已取消");
            server.orders.add(order);
            push("CANCEL_ORDER", "3");
            // Ensure opens nothing here, and the list must then reach one row from a new
            // findOrders call.
            assertNull(ensure(orders, "title", "desc"));
            Wait.until(() -> list.getCount() == 1);
        } finally {
            server.stop();
            System.clearProperty("server");
        }
    }

    @Test
    public void nothingHappensLoggedOutForUnknownTypesOrWithoutPayload() {
        // An unknown type, a broadcast whose action extra 10001 carries no payload, and pushes
        // while logged out must all post no notification.
        inBackground();
        push("NO_SUCH_TYPE", "1");
        app.sendBroadcast(new Intent(PushService.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001));
        em.edit().putBoolean("login", false).apply();
        push("ORDER_ACCEPT", "1");
        push("NEW_NOTICE", "1");
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());

        inForeground();
        // Earlier broadcasts are cleared so only those from the next two pushes are checked. Every
        // one of them must be a PushService.ACTION broadcast, so these pushes cause no other
        // broadcast.
        shadowOf(app).clearBroadcastIntents();
        push("ORDER_ACCEPT", "1");
        em.edit().putBoolean("login", true).apply();
        push("NO_SUCH_TYPE", "1");
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(PushService.ACTION, sent.getAction());
        }
        // Even the NEW_NOTICE push that arrived while logged out wrote nothing.
        assertFalse(em.contains("haveNewNotice"));
    }

    @Test
    public void otherAppsCannotSendTheScreensAnOrder() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installs a second package so a broadcast can come from a context that belongs to another
        // app.
        shadowOf(app.getPackageManager()).installPackage(other);
        BaseActivity screen = open(MessageNotifiActionActivity.class);
        // An ORDER_CONFIRM broadcast with a title, message and orderId from that package must show
        // no dialog, while a real push right after it does.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BaseActivity.ORDER_CONFIRM)
                .putExtra("title", "title").putExtra("message", "desc").putExtra("orderId", 7L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        push("ORDER_CONFIRM", "7");
        assertOrder(PostPaid.class, 7, 0, ensure(screen, "title", "desc"));
    }

    /** Opens a screen as the current one, closing the one before it. */
    private <T extends BaseActivity> T open(Class<T> screenClass) {
        // Closing the old screen first keeps at most one screen alive, so the latest dialog and
        // the started intents belong to that screen.
        closeScreen();
        controller = Robolectric.buildActivity(screenClass).setup();
        return screenClass.cast(controller.get());
    }

    @After
    public void closeScreen() {
        // Runs after every test as well, so no screen outlives its test.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void push(String type, String data) {
        // data is inserted raw, so strings must already be quoted. For example, push of
        // ORDER_ACCEPT with 101 sends
        // {"type":"ORDER_ACCEPT","data":101,"title":"title","description":"desc"}.
        PushService.sendPayload(app, "{\"type\":\"" + type + "\",\"data\":" + data + ",\"title\":\"title\",\"description\":\"desc\"}");
        // Idling runs the work the receiver posted before the caller checks notifications or
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent tapTarget() {
        List<Notification> notifications = shadowOf(nm()).getAllNotifications();
        // Exactly one notification must exist, so repeated background pushes in one test must
        // replace the earlier notification rather than add another.
        assertEquals(1, notifications.size());
        return shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    }

    /** Checks the dialog's title and text, presses Ensure and returns the screen that opens, if any. */
    private Intent ensure(BaseActivity screen, String title, String message) {
        // The dialog must be showing and carry the push's title and description. Ensure is its
        // positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Consumes the started intent and returns null when the press opened nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The dialog must be a support AlertDialog to reach its buttons, and idling lets the click's
     * posted work run.
     */
    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOrder(Class<?> screen, long orderId, int orderType, Intent intent) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Defaults of -1 make missing extras fail.
        assertEquals(orderId, intent.getLongExtra("orderId", -1));
        assertEquals(orderType, intent.getIntExtra("orderType", -1));
    }

    private void inBackground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    private void inForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private void setImportance(int importance) {
        // Replaces the process list with one entry for this package, which
        // Utils.isRunningInBackground looks up. CACHED reads as background and FOREGROUND reads as
        // foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}
