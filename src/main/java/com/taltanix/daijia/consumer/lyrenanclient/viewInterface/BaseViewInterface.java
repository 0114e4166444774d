/*
 * A screen contract with one call that asks the screen to close itself.
 */
package com.taltanix.daijia.consumer.lyrenanclient.viewInterface;

public interface BaseViewInterface {
    void finishActivity();
}
