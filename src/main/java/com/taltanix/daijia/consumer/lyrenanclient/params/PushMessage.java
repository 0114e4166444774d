/*
 * One push payload. Gson fills its fields from the JSON keys type, data, title and description.
 */
package com.taltanix.daijia.consumer.lyrenanclient.params;

import com.google.gson.JsonElement;

public class PushMessage {
    public String type;
    /**
     * 布尔值、订单ID，或"订单类型_订单ID"
     */
    public JsonElement data;
    public String title;
    public String description;
}
