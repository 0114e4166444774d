/*
 * Stores the typed phone and the login flag in the preferences, then moves to MyOrderActivity,
 * whose onRefresh sends this phone to findOrders.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltanix.daijia.consumer.lyrenanclient.R;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText phoneEdit = findViewById(R.id.phone);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so a phone made only of spaces counts as empty and shows
                // phone_empty without leaving the screen.
                String phone = phoneEdit.getText().toString().trim();
                if (phone.isEmpty()) {
                    showMessage(LoginActivity.this, getString(R.string.phone_empty));
                    return;
                }
                getPreferencesEditor().putString("phone", phone).putBoolean("login", true).apply();
                startActivity(new Intent(LoginActivity.this, MyOrderActivity.class));
                // Finishing takes the login screen off the back stack.
                finish();
            }
        });
    }
}
