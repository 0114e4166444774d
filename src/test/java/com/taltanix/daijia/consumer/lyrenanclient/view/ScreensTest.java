/*
 * Robolectric tests of whole screens: agreement, login, the order list and the notice screen, each
 * checked through the "em" preferences they write or read and the activity they start next. Only
 * the order test starts a local HTTP server. Its url reaches the app through the "server" system
 * property, and tearDown stops the server and clears the property only when one was started.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The "em" file, where the screens are expected to write isAgreed, login and phone, and to
     * read phone and notiMessage.
     */
    private SharedPreferences em;
    private Server server;

    @Before
    public void setUp() {
        em = RuntimeEnvironment.getApplication().getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
            // Clearing the property keeps a later test from picking up the url of a stopped
            // server.
            System.clearProperty("server");
        }
    }

    @Test
    public void agreeingOpensTheLogin() {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        agreement.findViewById(R.id.agree).performClick();
        assertTrue(em.getBoolean("isAgreed", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void loginNeedsAPhone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With an empty phone, the expected outcome is the phone_empty toast, no login flag and no
        // next screen.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(em.getBoolean("login", false));
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.phone)).setText("13800000000");
        login.findViewById(R.id.login).performClick();
        assertTrue(em.getBoolean("login", false));
        assertEquals("13800000000", em.getString("phone", null));
        assertEquals(MyOrderActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ordersListTheMembersOrdersAndRefresh() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the port actually bound.
        server = new Server(0);
        System.setProperty("server", server.url());
        // The reference is kept so this order's status can be changed on the server later. Type 0
        // is expected to show as 代驾 and type 4 as 专线.
        JsonObject daijia = order(1, "13800000000", 0, "已接单");
        server.orders.add(daijia);
        server.orders.add(order(2, "13800000000", 4, "已完成"));
        // A different phone, so the list for 13800000000 must leave this order out and hold 2
        // rows.
        server.orders.add(order(3, "13900000000", 0, "已接单"));
        em.edit().putString("phone", "13800000000").apply();

        MyOrderActivity all = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = all.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for the count instead of asserting at
        // once.
        Wait.until(() -> list.getCount() == 2);
        assertEquals(all.getString(R.string.order_row, 1L, "代驾", "已接单"), list.getItemAtPosition(0));
        assertEquals(all.getString(R.string.order_row, 2L, "专线", "已完成"), list.getItemAtPosition(1));

        // The server holds this same object, so the status change shows up in the next reply;
        // onRefresh must reload to display it.
        daijia.addProperty("status", "已取消");
        all.onRefresh();
        String cancelled = all.getString(R.string.order_row, 1L, "代驾", "已取消");
        Wait.until(() -> cancelled.equals(list.getItemAtPosition(0)));

        // A serviceType equal to the special_line string is expected to narrow the list to the
        // type 4 order only.
        Intent zhuanxian = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class)
                .putExtra("serviceType", all.getString(R.string.special_line));
        MyOrderActivity one = Robolectric.buildActivity(MyOrderActivity.class, zhuanxian).setup().get();
        ListView oneList = one.findViewById(R.id.list);
        Wait.until(() -> oneList.getCount() == 1);
        assertEquals(all.getString(R.string.order_row, 2L, "专线", "已完成"), oneList.getItemAtPosition(0));
    }

    @Test
    public void messagesShowTheStoredNotice() {
        em.edit().putString("notiMessage", "明天停运").apply();
        // The notice text is read from notiMessage when the message extra is true.
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), MessageNotifiActionActivity.class).putExtra("message", true);
        MessageNotifiActionActivity screen = Robolectric.buildActivity(MessageNotifiActionActivity.class, notices).setup().get();
        assertEquals("明天停运", ((TextView) screen.findViewById(R.id.content)).getText().toString());
    }

    /**
     * Builds an order with the id, phone, type and status fields; the server filters on phone and
     * returns the orders as stored.
     */
    private static JsonObject order(long id, String phone, int type, String status) {
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("phone", phone);
        order.addProperty("type", type);
        order.addProperty("status", status);
        return order;
    }
}
