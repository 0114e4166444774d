package com.taltanix.daijia.consumer.lyrenanclient.view;

/**
 * 待支付的订单，与进行中的订单显示相同的内容，标题取自清单
 */
public class PostPaid extends OrderDetailRunning {
}
