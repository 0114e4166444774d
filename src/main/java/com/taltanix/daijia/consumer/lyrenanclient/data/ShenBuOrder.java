/*
 * One order as parsed from findOrders. Its type indexes the service_names array in the order
 * screens.
 */
package com.taltanix.daijia.consumer.lyrenanclient.data;

public class ShenBuOrder {
    public long id;
    /**
     * 0 代驾、1 专车、2 货运、3 跑腿、4 专线
     */
    public int type;
    public String status;

    public void setType(int type) {
        this.type = type;
    }
}
