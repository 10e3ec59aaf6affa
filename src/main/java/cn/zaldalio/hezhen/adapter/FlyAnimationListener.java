/*
 * Shows the animated view when the animation starts, hides it at the end, and then tells the
 * ordering activity to update its order number with true.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.view.animation.Animation;

import cn.zaldalio.hezhen.activity.OrderingActivity;

class FlyAnimationListener implements Animation.AnimationListener {
    final OrderingFoodAdapter owner;
    private final View view;

    FlyAnimationListener(OrderingFoodAdapter owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE removes the snapshot from layout as well as hiding it.
        view.setVisibility(View.GONE);
        ((OrderingActivity) owner.context).setOrderNumber(true);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }
}
