/*
 * Click listener that shows a toast on the coupon adapter's activity announcing merchant details;
 * it opens nothing else.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

import cn.zaldalio.hezhen.util.Notifier;

class MerchantDetailClickListener implements View.OnClickListener {
    final CouponAdapter owner;

    MerchantDetailClickListener(CouponAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Notifier.showToast(owner.activity, "打开商家详情");
    }
}
