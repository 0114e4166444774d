/*
 * Builds Retrofit 1 services. The server property is read on every create call, so setting it
 * changes the address that services built afterwards use.
 */
package com.taltanix.daijia.consumer.lyrenanclient.app;

import retrofit.RestAdapter;

public class RetrofitUtils {
    private static final String SERVER = "http://wx.service.example";

    /**
     * 服务器地址取自系统属性"server"，未设置时为SERVER
     */
    public static <T> T create(Class<T> service) {
        return new RestAdapter.Builder().setEndpoint(System.getProperty("server", SERVER)).build().create(service);
    }
}
