/*
 * Loads the orders for the stored phone with Retrofit and lists one text row per order. When the
 * serviceType extra is set, only rows whose service name equals it are kept. onCreate loads once
 * and pulling down loads again, and the refresh spinner stays on while a request is open.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.app.ApiService;
import com.taltanix.daijia.consumer.lyrenanclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.lyrenanclient.data.ShenBuOrder;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的订单；"serviceType"给出服务名称时只列出该服务的订单
 */
public class MyOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Its spinner marks a request in progress, and both callbacks turn it off.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the formatted rows, which are cleared and refilled on every successful load.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // An empty phone is sent when none is stored.
        String phone = getMyPreferences().getString("phone", "");
        RetrofitUtils.create(ApiService.class).findOrders(phone, new Callback<List<ShenBuOrder>>() {
            @Override
            public void success(List<ShenBuOrder> orders, Response response) {
                refreshLayout.setRefreshing(false);
                // Read again on each reply, so the filter follows the activity's current intent.
                String serviceType = getIntent().getStringExtra("serviceType");
                String[] serviceNames = getResources().getStringArray(R.array.service_names);
                adapter.clear();
                for (ShenBuOrder order : orders) {
                    // type is used directly as an index: type 4 gives the fifth name in
                    // service_names, and a serviceType equal to that name keeps the row.
                    String serviceName = serviceNames[order.type];
                    if (serviceType == null || serviceType.equals(serviceName)) {
                        adapter.add(getString(R.string.order_row, order.id, serviceName, order.status));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                refreshLayout.setRefreshing(false);
                // On failure the old rows stay in the list and a conn_error message is shown.
                showMessage(MyOrderActivity.this, getString(R.string.conn_error));
            }
        });
    }
}
