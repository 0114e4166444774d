package com.taltanix.daijia.consumer.lyrenanclient.utils;

import android.content.SharedPreferences;

public class ApiAdapterFactory {
    /**
     * 把接口调用带来的改动写入本地
     */
    public interface ApiAdapter {
        void applyPreferenceChanges(SharedPreferences.Editor editor);
    }

    private static final ApiAdapter apiAdapter = new ApiAdapter() {
        @Override
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            editor.apply();
        }
    };

    public static ApiAdapter getApiAdapter() {
        return apiAdapter;
    }
}
