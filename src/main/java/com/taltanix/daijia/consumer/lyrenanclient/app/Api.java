/*
 * Fetches one order on a new thread with a plain GET and parses the JSON reply with Gson. The
 * outcome goes to an ApiCallbackJson1 through a Handler on the main looper, so every callback runs
 * on the UI thread and may touch views.
 */
package com.taltanix.daijia.consumer.lyrenanclient.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class Api {
    private static final Api instance = new Api();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Api getInstance() {
        return instance;
    }

    /**
     * Receives the outcome of findOne: the data element, the server's message, or a connection
     * failure.
     */
    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }

    /**
     * 在后台线程以GET请求查询一个订单，结果{"code", "message", "data"}在主线程交给callback：
     * code为0时doSuccess(data)，否则doError(message)，连不上服务器时connErr()
     */
    public void findOne(final String urlHost, final long orderID, final ApiCallbackJson1 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonObject reply;
                try {
                    // The order id is appended straight after urlHost, so urlHost must already end
                    // where a query parameter can follow, such as with ? or &. For example, order
                    // 42 adds orderId=42.
                    Reader in = new InputStreamReader(new URL(urlHost + "orderId=" + orderID).openStream(), "UTF-8");
                    try {
                        reply = JsonParser.parseReader(in).getAsJsonObject();
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.connErr();
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reply.get("code").getAsInt() == 0) {
                            callback.doSuccess(reply.get("data"));
                        } else {
                            callback.doError(reply.get("message").getAsString());
                        }
                    }
                });
            }
        }).start();
    }
}
