/*
 * Shows the activity's title and an order_info line built from orderId and the service name that
 * orderType indexes. PostPaid and OrderDetailReview reuse this screen unchanged.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.os.Bundle;
import android.widget.TextView;

import com.taltanix.daijia.consumer.lyrenanclient.R;

/**
 * 进行中的订单：标题取自清单，显示"orderId"的订单号与"orderType"的服务名称
 */
public class OrderDetailRunning extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.title)).setText(getTitle());
        // Missing extras default to type 0, which is the first service name, and to order id 0.
        String serviceName = getResources().getStringArray(R.array.service_names)[getIntent().getIntExtra("orderType", 0)];
        ((TextView) findViewById(R.id.content)).setText(getString(R.string.order_info,
                getIntent().getLongExtra("orderId", 0), serviceName));
    }
}
