/*
 * On tap, records the dish with the ordering screen, then starts a flying snapshot animation
 * through the owning adapter from the tapped view's position in the window.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.ImageView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderingActivity;
import cn.zaldalio.hezhen.model.DishItem;

class AddFoodClickListener implements View.OnClickListener {
    final OrderingFoodAdapter owner;
    private final DishItem food;

    AddFoodClickListener(OrderingFoodAdapter owner, DishItem food) {
        this.owner = owner;
        this.food = food;
    }

    @Override
    public void onClick(View v) {
        ((OrderingActivity) owner.context).updateCount(food);

        // getLocationInWindow fills this two-element array with x then y, and flyToCart receives
        // it as the animation's starting point.
        int[] start_location = new int[2];
        v.getLocationInWindow(start_location);// 获取点击图片商品的坐标

        // The new snapshot overwrites the adapter's previous animImage reference.
        owner.animImage = new ImageView(owner.context);
        owner.animImage.setImageResource(R.drawable.paper1);// 这里面是设置商品动画快照背景

        // 把动画效果显示出来
        owner.flyToCart(owner.animImage, start_location);
    }
}
