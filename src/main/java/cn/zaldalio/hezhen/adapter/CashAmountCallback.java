/*
 * Lets the host activity accept or refuse adding or removing a coupon's value.
 */
package cn.zaldalio.hezhen.adapter;

public interface CashAmountCallback {
    boolean addCashAmount(String couponID, String amount);

    boolean minusCashAmount(String couponID, String amount);
}
