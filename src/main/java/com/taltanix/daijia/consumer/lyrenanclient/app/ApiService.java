/*
 * Declares the Retrofit 1 calls the app makes. Each call takes a Callback that Retrofit invokes
 * once the request completes, and the server address comes from RetrofitUtils.create.
 */
package com.taltanix.daijia.consumer.lyrenanclient.app;

import com.taltanix.daijia.consumer.lyrenanclient.data.ShenBuOrder;
import com.taltanix.daijia.consumer.lyrenanclient.params.ApiResult;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiService {
    /**
     * Sends all six values as form fields and reads the reply as an ApiResult, with its code and
     * message.
     */
    @FormUrlEncoded
    @POST("/api/member/bindDevice")
    void bindDevice(@Field("phone") String phone, @Field("deviceType") String deviceType, @Field("cid") String cid,
                    @Field("appKey") String appKey, @Field("timestamp") String timestamp, @Field("token") String token,
                    Callback<ApiResult> callback);

    /**
     * The reply must be a JSON array of order objects.
     */
    @GET("/api/member/orders")
    void findOrders(@Query("phone") String phone, Callback<List<ShenBuOrder>> callback);
}
