/*
 * A screen that is passed over once agreement is stored. Both paths go on to the orders or login
 * screen and then finish this activity, so pressing back does not return to it.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltanix.daijia.consumer.lyrenanclient.R;

/**
 * 服务协议：同意后进入登录，已登录时进入订单
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a user who has already agreed never sees the layout.
        if (getMyPreferences().getBoolean("isAgreed", false)) {
            goOn();
            return;
        }
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply writes to disk later, but getBoolean in goOn already sees the new value in
                // this process.
                getPreferencesEditor().putBoolean("isAgreed", true).apply();
                goOn();
            }
        });
    }

    private void goOn() {
        boolean isLogin = getMyPreferences().getBoolean("login", false);
        startActivity(new Intent(this, isLogin ? MyOrderActivity.class : LoginActivity.class));
        finish();
    }
}
