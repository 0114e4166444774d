/*
 * The reply to bindDevice, which Gson fills by field name.
 */
package com.taltanix.daijia.consumer.lyrenanclient.params;

public class ApiResult {
    public int code;
    public String message;
}
