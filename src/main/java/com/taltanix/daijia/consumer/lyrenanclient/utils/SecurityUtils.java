/*
 * Signs request parameters. Because getToken copies them into a TreeMap, the key order is fixed
 * and callers may pass any kind of map.
 */
package com.taltanix.daijia.consumer.lyrenanclient.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtils {
    /**
     * 请求的签名：参数按键排序后拼成"键=值&"，取其MD5的十六进制
     */
    public static String getToken(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
            // The %032x format keeps leading zeros. For example, {phone=1, cid=a} signs the text
            // cid=a&phone=1&, and a digest whose first byte is zero still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
