/*
 * Turns push broadcasts into app state, in-app broadcasts and system notifications, and registers
 * the device's client id with the server. onReceive reads an integer "action" extra. For 10001 it
 * parses a JSON payload with Gson into a PushMessage, and handlePushMessage dispatches on its type
 * string; for 10002 it passes the client id to bindDevice. Every dispatch path needs the "em"
 * preferences to say the user is logged in. It then either posts a notification through one of the
 * show*Notify helpers, when Utils.isRunningInBackground reports true, or sends an app broadcast
 * that a screen in the foreground can handle. The "em" preferences file is the state shared
 * throughout: it supplies the login, agreement and bind flags and receives the blacklist, notice
 * and bind results.
 */
package com.taltanix.daijia.consumer.lyrenanclient.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.SharedPreferencesCompat;

import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.app.ApiService;
import com.taltanix.daijia.consumer.lyrenanclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.lyrenanclient.params.ApiResult;
import com.taltanix.daijia.consumer.lyrenanclient.params.PushMessage;
import com.taltanix.daijia.consumer.lyrenanclient.utils.LogUtil;
import com.taltanix.daijia.consumer.lyrenanclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.lyrenanclient.utils.Utils;
import com.taltanix.daijia.consumer.lyrenanclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.LoginActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.lyrenanclient.view.PostPaid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Silences lint's check that every SharedPreferences.Editor ends in commit() or apply(). The
 * editor in bindDevice is handed to SharedPreferencesCompat.EditorCompat to apply, and that check does
 * not follow it there.
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {
    /**
     * Public action-style name, in the same view.activity namespace as the actions this receiver
     * broadcasts.
     */
    public static final String ACTIVCE_MESSAGE = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ACTIVCE_MESSAGE";
    /**
     * The failure callback schedules a new attempt while bindRetries is below this limit. With 3,
     * the bind call runs at most four times: the first attempt plus three retries.
     */
    private static final int BIND_RETRIES = 3;
    /**
     * Counts failed bind attempts on this receiver instance. Nothing here resets it, so neither a
     * later success nor a new client id restores the retry budget on the same instance.
     */
    private int bindRetries;

    /**
     * Entry point for every push broadcast. A missing extras bundle, or an action other than the
     * two codes handled below, ends the call with no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when "action" is absent, and 0 falls into the default
            // branch, so such a broadcast is ignored.
            switch (bundle.getInt("action")) {
                case 10001:
                    // 获取透传数据
                    byte[] payload = bundle.getByteArray("payload");

                    // new String(byte[]) names no charset, so the bytes are decoded with the
                    // platform default before Gson maps the JSON onto PushMessage.
                    if (payload != null) {
                        String data = new String(payload);
                        Gson gson = new Gson();
                        PushMessage pushMessage = gson.fromJson(data,PushMessage.class);
                        LogUtil.e("datadata", "推送数据:" + pushMessage.type);
                        handlePushMessage(context, pushMessage);
                    }else{
                        // A 10001 broadcast without a payload array is only logged; no state
                        // changes and nothing is shown.
                        LogUtil.e("datadata", "推送数据:" + "为空");
                    }
                    break;

                case 10002:
                    // 获取ClientID(CID)，并与当前用户帐号绑定
                    String cid = bundle.getString("clientid");
                    // Only a non-null client id reaches bindDevice. bindDevice then decides from
                    // the stored bindDevice flag whether a server request is still needed.
                    if (cid != null) {
                        bindDevice(context, cid);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 处理推送来的消息
     * @param context 应用上下文
     * @param pushMessage 推送消息
     */
    private void handlePushMessage(Context context, PushMessage pushMessage) {

        // Every branch below depends on this single login read. A logged-out user gets no
        // preference writes, broadcasts or notifications from any push type, and a type not listed
        // in the chain falls through every else-if with no effect.
        SharedPreferences mSp = context.getSharedPreferences("em", context.MODE_PRIVATE);
        boolean mIsLogin = mSp.getBoolean("login", false);

        if (mIsLogin) {  // 如果已经登录
            // The blacklist state is kept in the same "em" file under memberInBlackList, where
            // other screens can read it.
            if ("BLACK_LIST".equals(pushMessage.type)) { // 黑名单推送
                SharedPreferences.Editor editor = context.getSharedPreferences("em", context.MODE_PRIVATE).edit();

                try {
                    // Any exception while reading data as a boolean, including a null data field,
                    // is caught below. The flag is then stored as false, so a malformed message
                    // clears the blacklist state instead of keeping the previous value.
                    boolean isBlack = pushMessage.data.getAsBoolean();
                    editor.putBoolean("memberInBlackList", isBlack);
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                    editor.putBoolean("memberInBlackList", false);
                    editor.apply();
                }

            } else if ("NEW_NOTICE".equals(pushMessage.type)) { // 新通知

                // The flag and the description are stored before the branch below, so they are in
                // place whether a notification or a broadcast follows. A later notice overwrites
                // the stored text.
                SharedPreferences.Editor editor = context.getSharedPreferences("em", context.MODE_PRIVATE).edit();
                editor.putBoolean("haveNewNotice", true);
                editor.putString("notiMessage", pushMessage.description);
                editor.apply();
                // This split recurs in every branch. When the app is reported as running in the
                // background, the user gets a system notification. Otherwise NEW_NOTICE_ARRIVED,
                // carrying title and description, goes to whichever foreground screen listens for
                // it.
                if (Utils.isRunningInBackground(context)) {
                    showNewMessageNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.new_msg),
                            R.mipmap.lg_launcher);
                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.NEW_NOTICE_ARRIVED");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_ACCEPT".equals(pushMessage.type)) { // 代驾-司机接单

                // data must hold a number here, because getAsLong is called with no guard. The
                // boxed Long is unboxed to long when it is passed to showOrderNotify.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->" + orderID);

                // The login flag is read again here, and only a true value lets this branch post
                // or broadcast anything.
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        // Order type 0 is put into the notification's PendingIntent, so tapping it
                        // opens OrderDetailRunning for this order with the matching type.
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 0);
                    } else {
                        // Several branches share the ORDER_ACCEPT action, so a receiver tells them
                        // apart only by the orderType extra, which is 0 here.
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 0);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("ORDER_ACCEPT_ZHUANXIAN".equals(pushMessage.type)) { // 专线-司机接单

                // Same flow as the branch above, but with order type 4 in both the notification
                // and the ORDER_ACCEPT broadcast.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->" + orderID);

                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 4);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 4);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("ARRIVE_PLACE".equals(pushMessage.type)) { // 代驾-司机到达指定位置

                // Arrival messages use the ORDER_ARRIVE action in the foreground path and the
                // driver_arrived text in the notification, both with order type 0.
                Long orderID = pushMessage.data.getAsLong();
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_arrived),
                                R.mipmap.lg_launcher, orderID, 0);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ARRIVE");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 0);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("WAIT_ORDER_FREIGHT".equals(pushMessage.type)) { // 运货-等待调度

                // This type reuses the driver_arrived text and the ORDER_ARRIVE action. Only order
                // type 2 separates it from the arrival branch above.
                Long orderID = pushMessage.data.getAsLong();
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_arrived),
                                R.mipmap.lg_launcher, orderID, 2);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ARRIVE");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 2);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("WAIT_ORDER_ZHUANXIAN".equals(pushMessage.type) || "RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)) { // 专线-等待调度/开始服务
                // Two types share this branch. Both use order type 4 and the ORDER_ARRIVE action,
                // and only the notification text differs: RUN_ORDER_ZHUANXIAN shows service_begin
                // and WAIT_ORDER_ZHUANXIAN shows driver_arrived. The foreground broadcast carries
                // nothing else that says which of the two arrived, apart from its title and
                // description.
                Long orderID = pushMessage.data.getAsLong();
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                "RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)
                                        ? context.getResources().getString(R.string.service_begin)
                                        : context.getResources().getString(R.string.driver_arrived),
                                R.mipmap.lg_launcher, orderID, 4);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ARRIVE");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 4);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("ORDER_ACCEPT_FREIGHT".equals(pushMessage.type)) { // 运货-司机接单
                // Freight accepts show the look_driver text and carry order type 2, through the
                // same ORDER_ACCEPT action used by the other accept branches.
                Long orderID = pushMessage.data.getAsLong();
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.look_driver),
                                R.mipmap.lg_launcher, orderID, 2);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 2);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("NEW_ACTIVITY".equals(pushMessage.type)) { // 新营销活动

                // Only haveNewNotice is set. Unlike NEW_NOTICE, notiMessage keeps whatever text an
                // earlier notice stored.
                SharedPreferences.Editor editor = context.getSharedPreferences("em", context.MODE_PRIVATE).edit();
                editor.putBoolean("haveNewNotice", true);
                editor.apply();
                // In the background a marketing notification is posted. In the foreground
                // NEW_ACTIVITY_ARRIVED is broadcast with title and description.
                if (Utils.isRunningInBackground(context)) {
                    showActiveNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.new_active_msg),
                            R.mipmap.lg_launcher);
                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.NEW_ACTIVITY_ARRIVED");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_CONFIRM_ZHUAN".equals(pushMessage.type)) { // 客户端进行确认 - 专车

                // The confirm branches do not read the login flag a second time; they rely on the
                // outer check alone. Each one fixes an order type, 1 here, and routes to PostPaid
                // through a notification or to the ORDER_CONFIRM broadcast.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 1;
                if (Utils.isRunningInBackground(context)) {
                    showPostPaidNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("orderId", orderId);
                    sendIntent.putExtra("orderType", orderType);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_FINISHED".equals(pushMessage.type)) { // 费用已支付
                // data here is a string of the form type_id. For example, "freight_123" splits
                // into "freight" and "123", which gives order type 2 and id 123; showReviewNotify
                // or the ORDER_FINISHED broadcast then carries them. A value with no underscore,
                // or with two like "a_b_c", does not split into exactly two parts and is dropped.
                String finishedData = pushMessage.data.getAsString(); // 订单类型_订单ID
                if (finishedData != null) {
                    String[] strs = finishedData.split("_");
                    if (strs.length == 2) {
                        int orderType = -1;
                        if ("daijia".equals(strs[0])) {
                            orderType = 0;
                        } else if ("zhuanche".equals(strs[0])) {
                            orderType = 1;
                        } else if ("errand".equals(strs[0])) {
                            orderType = 3;
                        } else if ("freight".equals(strs[0])) {
                            orderType = 2;
                        } else if ("zhuanxian".equals(strs[0])) {
                            orderType = 4;
                        }
                        // An unrecognised prefix leaves orderType at -1, so the message is dropped
                        // without a notification or broadcast.
                        if (orderType != -1) {
                            // parseLong requires the second part to be a decimal long, such as
                            // 123.
                            long orderId = Long.parseLong(strs[1]);
                            if (Utils.isRunningInBackground(context)) {
                                showReviewNotify(context,
                                        context.getResources().getString(R.string.new_notify),
                                        context.getResources().getString(R.string.tips1),
                                        context.getResources().getString(R.string.pay_complete),
                                        R.mipmap.lg_launcher, orderId, orderType);
                            } else {
                                Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_FINISHED");
                                sendIntent.putExtra("title", pushMessage.title);
                                sendIntent.putExtra("message", pushMessage.description);
                                sendIntent.putExtra("orderId", orderId);
                                sendIntent.putExtra("orderType", orderType);
                                context.sendBroadcast(sendIntent);
                            }
                        }
                    }
                }
            } else if ("ORDER_CONFIRM_ZHUANXIAN".equals(pushMessage.type)) { // 客户端进行确认 - 专线

                // Same confirm flow with order type 4. The type is fixed by the message name, not
                // read from data.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 4;
                if (Utils.isRunningInBackground(context)) {
                    showPostPaidNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("orderId", orderId);
                    sendIntent.putExtra("orderType", orderType);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_CONFIRM_FREIGHT".equals(pushMessage.type)) { // 客户端进行确认 - 货运

                // Same confirm flow with order type 2.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 2;
                if (Utils.isRunningInBackground(context)) {
                    showPostPaidNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("orderId", orderId);
                    sendIntent.putExtra("orderType", orderType);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_CONFIRM_ERRAND".equals(pushMessage.type)) { // 客户端进行确认 - 跑腿

                // Same confirm flow with order type 3.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 3;
                if (Utils.isRunningInBackground(context)) {
                    showPostPaidNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("orderId", orderId);
                    sendIntent.putExtra("orderType", orderType);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_CONFIRM".equals(pushMessage.type)) { // 客户端进行确认 - 代驾

                // Same confirm flow with order type 0, the plain ORDER_CONFIRM type.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 0;
                if (Utils.isRunningInBackground(context)) {
                    showPostPaidNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("orderId", orderId);
                    sendIntent.putExtra("orderType", orderType);
                    context.sendBroadcast(sendIntent);
                }
            } else if ("CANCEL_ORDER".equals(pushMessage.type)) { // 订单取消 - 代驾

                // Cancel branches pass a localized service label, the daijia resource here,
                // instead of an order type. The foreground ORDER_CANCEL broadcast carries title,
                // description and that label, but no order id.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) {
                    showCancelNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_daijia),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.daijia));

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CANCEL");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("serviceType", context.getResources().getString(R.string.daijia));
                    context.sendBroadcast(sendIntent);
                }
            } else if ("CANCEL_ORDER_ZHUANCHE".equals(pushMessage.type)) { // 订单取消 - 专车

                // Same cancel flow. The label and the notification text come from the zhuance
                // resources.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) {
                    showCancelNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_zhuance),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.zhuance));

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CANCEL");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("serviceType", context.getResources().getString(R.string.zhuance));
                    context.sendBroadcast(sendIntent);
                }
            } else if ("CANCEL_ORDER_FREIGHT".equals(pushMessage.type)) { // 订单取消 - 货运

                // Same cancel flow with the huoyun label and the cancel_huoyun text.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) {
                    showCancelNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_huoyun),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.huoyun));

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CANCEL");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("serviceType", context.getResources().getString(R.string.huoyun));
                    context.sendBroadcast(sendIntent);
                }
            } else if ("CANCEL_ORDER_ZHUANXIAN".equals(pushMessage.type)) { // 订单取消 - 专线

                // Same cancel flow with the special_line label and the cancel_zhuanxian text.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) {
                    showCancelNotify(context,
                            context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_zhuanxian),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.special_line));

                } else {
                    Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CANCEL");
                    sendIntent.putExtra("title", pushMessage.title);
                    sendIntent.putExtra("message", pushMessage.description);
                    sendIntent.putExtra("serviceType", context.getResources().getString(R.string.special_line));
                    context.sendBroadcast(sendIntent);
                }
            } else if ("ORDER_ACCEPT_ZHUANCHE".equals(pushMessage.type)) { // 专车-司机接单

                // Accept flow with order type 1 and the driver_accept text, matching the other
                // accept branches.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->" + orderID);
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 1);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 1);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("ORDER_ACCEPT_ERRAND".equals(pushMessage.type)) { // 跑腿-司机接单

                // Accept flow with order type 3. The notification text is service_accept rather
                // than driver_accept.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->" + orderID);
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.service_accept),
                                R.mipmap.lg_launcher, orderID, 3);
                    } else {
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", 3);
                        context.sendBroadcast(sendIntent);
                    }
                }
            } else if ("RUN_ORDER_ERRAND".equals(pushMessage.type)
                    || "RUN_ORDER_ZHUAN".equals(pushMessage.type)
                    || "RUN_ORDER".equals(pushMessage.type)) { // 专车、跑腿、代驾-开始服务
                // Three start-of-service types share this branch. The order type is worked out
                // from the type string below, after the login re-read.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->" + orderID);
                SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    int mOrderType;
                    // RUN_ORDER_ERRAND maps to 3 and RUN_ORDER_ZHUAN maps to 1. The else covers
                    // RUN_ORDER, the only other type that can reach this point, and maps it to 0.
                    if ("RUN_ORDER_ERRAND".equals(pushMessage.type)) {
                        mOrderType = 3;
                    } else if ("RUN_ORDER_ZHUAN".equals(pushMessage.type)) {
                        mOrderType = 1;
                    } else {
                        mOrderType = 0;
                    }
                    if (Utils.isRunningInBackground(context)) {
                        showOrderNotify(context,
                                context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.service_begin),
                                R.mipmap.lg_launcher, orderID, mOrderType);

                    } else {
                        // Start-of-service messages reuse the ORDER_ACCEPT action rather than
                        // ORDER_ARRIVE. Foreground receivers see them like an accept, with the
                        // type chosen above.
                        Intent sendIntent = new Intent("com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT");
                        sendIntent.putExtra("title", pushMessage.title);
                        sendIntent.putExtra("message", pushMessage.description);
                        sendIntent.putExtra("orderId", orderID);
                        sendIntent.putExtra("orderType", mOrderType);
                        context.sendBroadcast(sendIntent);
                    }
                }
            }
        }
    }

    /**
     * 弹出订单状态通知
     */
    private void showOrderNotify(Context context, String tips, String title, String content, int logoID, long orderID, int orderType) {
        // Builds a notification that opens OrderDetailRunning when tapped. tips becomes the ticker
        // text, and title and content become the two visible lines.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, OrderDetailRunning.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        LogUtil.e("showOrderNotify", "orderType-->" + orderType);
        // FLAG_ACTIVITY_CLEAR_TOP makes an OrderDetailRunning already in the task come to the top,
        // with the activities above it finished, instead of a second copy being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means that a matching PendingIntent already held
        // by the system gets its extras replaced. An older order notification therefore opens with
        // the newest order id and type.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        // The large-icon bitmap is decoded from the lg_launcher resource on every call.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification from the shade once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every helper in this class posts with id 1. A new notification of any kind replaces
        // whatever this app last showed under that id, instead of stacking.
        mNotificationManager.notify(1, notification);
    }

    /**
     * 弹出需要进行支付确认的订单通知
     */
    private void showPostPaidNotify(Context context, String tips, String title, String content, int logoID, long orderID, int orderType) {
        // Same layout as showOrderNotify, but the tap opens PostPaid with the order id and type.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, PostPaid.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This PendingIntent shares request code 0 with the other helpers but targets a different
        // activity. The two Intents do not match, so it never overwrites their extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * 弹出需要进行评价的订单通知
     */
    private void showReviewNotify(Context context, String tips, String title, String content, int logoID, long orderId, int orderType) {
        // Same layout again, opening OrderDetailReview for the paid order. ORDER_FINISHED is its
        // only caller, and that path has already mapped the type prefix to a code.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, OrderDetailReview.class);
        notificationIntent.putExtra("orderId", orderId);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * 弹出订单取消通知
     */
    private void showCancelNotify(Context context, String tips, String title, String content, int logoID, long orderID, String serviceType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap opens MyOrderActivity. The service-type label set below is the only extra it
        // receives.
        Intent notificationIntent = new Intent(context, MyOrderActivity.class);

        notificationIntent.putExtra("serviceType", serviceType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * 弹出一条新消息通知
     */
    private void showNewMessageNotify(Context context, String tips, String title, String content, int logoID) {

        // The destination is chosen when the notification is built, not when it is tapped. Without
        // agreement it is AgreementActivity. With agreement but no login it is LoginActivity. With
        // both it is MessageNotifiActionActivity.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                // message=true separates a notice from a marketing activity, which
                // showActiveNotify sends as false.
                notificationIntent.putExtra("message", true);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }
        // The same clear-top and update-current rules as the order helpers apply. Because each
        // target is a different activity, each has its own PendingIntent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * 弹出一条营销活动消息
     */
    private void showActiveNotify(Context context, String tips, String title, String content, int logoID) {
        // Destination rules match showNewMessageNotify. The only difference in the Intent is
        // message=false when it opens MessageNotifiActionActivity.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                notificationIntent.putExtra("message", false);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * Registers the push client id with the server, along with the stored phone and a signed
     * timestamp. It runs only until a successful reply sets the bindDevice flag. Failed requests
     * retry after one second, up to BIND_RETRIES times.
     */
    private void bindDevice(final Context context, final String clientId) {
        //调用接口绑定设备
        final SharedPreferences sp = context.getSharedPreferences("em", context.MODE_PRIVATE);
        String phone = sp.getString("phone", "");
        String appKey = "YOUR_APP_KEY";
        // The timestamp is taken fresh on each call, so every retry signs a new parameter set.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String deviceType = "ANDROID";
        // Once a bind has succeeded, the stored flag makes every later client-id broadcast and
        // every pending retry return without sending a request.
        boolean bindDevice = sp.getBoolean("bindDevice", false);
        if (!bindDevice) {
            ApiService apiService = RetrofitUtils.create(ApiService.class);
            // The same five values feed both the token computation and the request arguments.
            // Adding or changing a parameter means updating both the map and the call.
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("deviceType", deviceType);
            params.put("cid", clientId);
            params.put("appKey", appKey);
            params.put("timestamp", timestamp);
            String token = SecurityUtils.getToken(params);
            apiService.bindDevice(phone, deviceType, clientId, appKey, timestamp, token, new Callback<ApiResult>() {
                @Override
                public void success(ApiResult apiResult, Response response) {
                    // A null result or a non-zero code counts as neither success nor failure. The
                    // flag stays false and no retry is scheduled, so the next client-id broadcast
                    // tries again.
                    if (apiResult != null && apiResult.code == 0) {
                        // sp is the preferences object read at the start of bindDevice. It is
                        // declared final so this callback can write the flag through it.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bindDevice", true);
                        // The flag is written through SharedPreferencesCompat.EditorCompat rather
                        // than by calling apply() on the editor here.
                        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
                    }
                }

                // With BIND_RETRIES at 3, the post-increment lets counts 0, 1 and 2 through, so
                // three retries follow the first attempt. After the fourth failure the count
                // reaches 4 and nothing more is scheduled.
                @Override
                public void failure(RetrofitError error) {
                    // Tries again a second later without holding up the main thread, a few times
                    // for each client-id broadcast.
                    if (bindRetries++ < BIND_RETRIES) {
                        // The delayed Runnable runs on the main looper after 1000 ms, whichever
                        // thread delivered the failure.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Calling bindDevice again rereads the flag, phone and timestamp.
                                // A retry therefore does nothing if the flag was set in the
                                // meantime.
                                bindDevice(context, clientId);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }
}
