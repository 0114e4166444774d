/*
 * One layout serves both pages. The message extra, which is false when absent, picks the title and
 * the text.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.os.Bundle;
import android.widget.TextView;

import com.taltanix.daijia.consumer.lyrenanclient.R;

/**
 * "message"为true时是通知页，显示最新的通知；为false时是活动页
 */
public class MessageNotifiActionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // notiMessage holds the notice text that is stored when a NEW_NOTICE push arrives. Until
        // such a push arrives, the text is empty.
        boolean message = getIntent().getBooleanExtra("message", false);
        ((TextView) findViewById(R.id.title)).setText(message ? R.string.notice : R.string.active);
        ((TextView) findViewById(R.id.content)).setText(message
                ? getMyPreferences().getString("notiMessage", "") : getString(R.string.no_active));
    }
}
