/*
 * ListView adapter for the dish list of an ordering screen. getView inflates a small or big row
 * layout depending on type. bindFood then fills in the name, price, unit, picture, add button and
 * discount fields, taking pictures from the activity's SoftReference cache or loading them through
 * an ImageLoadTask. Clicks on a row's picture go to FoodImageClickListener and clicks on its add
 * button go to AddFoodClickListener. flyToCart animates a view from its start position toward the
 * activity's lblNumber on a transparent layer added to the window's decor view, and
 * FlyAnimationListener takes over when the animation ends.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderingActivity;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.util.ImageLoadTask;
import cn.zaldalio.hezhen.util.NumberFormatUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 菜品列表adapter
 */
public class OrderingFoodAdapter extends BaseAdapter {
    /**
     * Must be an OrderingActivity, since it is cast to one in bindFood, flyToCart and the click
     * listeners.
     */
    Context context;
    ImageView animImage;

    /**
     * A raw list of DishItem, cast entry by entry in getView. A null list given to the constructor
     * becomes a new empty list, so the methods below never see null.
     */
    private List items;
    /**
     * Picks both the row layout and the placeholder. Changing it after rows exist would reuse rows
     * inflated from the other layout.
     */
    private int type = 1;// 1为小图列表，其他为大图列表


    /**
     * The list passed in is stored as it is, so clear and addItems change the caller's list too.
     */
    public OrderingFoodAdapter(Context context, List items, int type) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList();
        } else {
            this.items = items;
        }
        this.type = type;
    }

    /**
     * 把动画层中view的边距根据实际位置设定
     */
    private View applyMargins(ViewGroup ag, View v, int[] location) {
        // The location is in window coordinates. As margins in the full-window layer, they place
        // the view where it started.
        int leftMargin = location[0];
        int topMargin = location[1];

        // LinearLayout params match the layer that createAnimLayer builds, which is the parent of
        // v.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        v.setLayoutParams(lp);

        return v;
    }

    /**
     * Runs on every getView call, for new and recycled rows alike. Every text and visibility is
     * therefore set on each call; a branch that left one unset would show the previous dish's
     * value.
     */
    private void bindFood(View view, final DishItem food) {
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        txtName.setText(food.getDishName());

        TextView txtPrice = (TextView) view.findViewById(R.id.txtPrice);
        txtPrice.setText(food.getPrice());

        TextView lblUnit = (TextView) view.findViewById(R.id.lblUnit);
        lblUnit.setText("元/" + food.getUnit());

        // A cache shared with the activity, keyed by photo URL, holding SoftReference<Bitmap>
        // values.
        final Map mMap = ((OrderingActivity) context).mMap;
        final ImageView imgFood = (ImageView) view.findViewById(R.id.imgFood);
        // The placeholder is set first, so a recycled row never shows the previous dish's picture
        // while loading. An empty photo keeps the placeholder.
        if (type == 1) {
            imgFood.setImageResource(R.drawable.mrpic_smenu);
        } else {
            imgFood.setImageResource(R.drawable.mrpic_bmenu);
        }
        // The tag records which photo URL the row currently expects, and it is set even when the
        // photo is empty.
        imgFood.setTag(food.getPhoto());
        if (!TextUtils.isEmpty(food.getPhoto())) {
            imgFood.setVisibility(View.VISIBLE);
            // 使用缓存的图片
            if (mMap.get(food.getPhoto()) != null
                    && ((SoftReference) mMap.get(food.getPhoto())).get() != null) {
                // Both checks are needed: the map entry may be absent, or present with its bitmap
                // already collected.
                imgFood.setImageBitmap(((SoftReference<Bitmap>) mMap.get(food
                        .getPhoto())).get());
            } else {
                // 异步加载图片
                ImageLoadTask ilt = new ImageLoadTask(mMap);
                // The URL and target view are set as fields before execute; the string passed to
                // execute is not the URL.
                ilt.url = food.getPhoto();
                ilt.imageView = imgFood;
                ilt.execute(new String[] { "" });
            }
        }

        // New listeners are created on every bind, so a recycled row's listeners always point at
        // its current dish.
        imgFood.setOnClickListener(new FoodImageClickListener(this, imgFood));

        final ImageView imgSelect = (ImageView) view
                .findViewById(R.id.imgSelect);

        imgSelect.setOnClickListener(new AddFoodClickListener(this, food));
        // The add button is hidden only when the context's class name is exactly this string.
        if (context.getClass().getName().equals("cn.zaldalio.lhoba.activity.BusinessFoodsActivity")) {
            imgSelect.setVisibility(View.GONE);
        }

        TextView couponInfo = (TextView) view.findViewById(R.id.couponInfo);
        TextView couponAmount = (TextView) view.findViewById(R.id.couponAmount);
        View couponAmountArea = view.findViewById(R.id.couponAmountArea);
        // A discount that rounds to 1.0 is treated as none, and the area is hidden. Otherwise the
        // value times ten is shown to one decimal, e.g. 0.78 shows "7.8".
        if (String.valueOf(NumberFormatUtil.roundOneDecimal(Double.valueOf(food.getDiscount()))).equals("1.0")) {
            couponAmountArea.setVisibility(View.GONE);
        } else {
            couponAmountArea.setVisibility(View.VISIBLE);
            couponAmount.setText(String.valueOf(NumberFormatUtil.roundOneDecimal(food.getDiscount() * 10.0)));
        }

        // isEmpty covers both null and "", so either hides the prompt.
        if (TextUtils.isEmpty(food.getDiscountPrompt())) {
            couponInfo.setVisibility(View.GONE);
        } else {
            couponInfo.setVisibility(View.VISIBLE);
            couponInfo.setText(food.getDiscountPrompt());
        }
    }

    /**
     * Holds only the most recent layer; each flyToCart call replaces it.
     */
    private ViewGroup animLayer;

    /**
     * 实现飞入动画
     *
     * @param v        动画图片
     * @param startLoc 图片现实位置[x,y]
     */
    void flyToCart(final View v, int[] startLoc) {
        animLayer = null;
        animLayer = createAnimLayer();

        // Each call adds a fresh full-window layer to the decor view and puts v in it.
        animLayer.addView(v);
        // The margins are applied after addView and replace the params that addView assigned.
        final View view = applyMargins(animLayer, v, startLoc);
        // 得到购物车位置
        int[] endLoc = new int[2];
        ((OrderingActivity) context).lblNumber.getLocationInWindow(endLoc);

        // Example: a start of (100, 400) and a cart at (600, 80) give endX 530 and endY -320. The
        // +30 lands right of the label's left edge.
        int endX = endLoc[0] - startLoc[0] + 30;// 动画在X方向上的移动距离
        int endY = endLoc[1] - startLoc[1];// 动画在Y方向上的移动距离

        // 实现动画
        TranslateAnimation animationX = new TranslateAnimation(0, endX, 0, 0);
        animationX.setInterpolator(new LinearInterpolator());
        animationX.setRepeatCount(0);
        animationX.setFillAfter(true);

        TranslateAnimation animationY = new TranslateAnimation(0, 0, 0, endY);
        animationY.setInterpolator(new AccelerateInterpolator());
        animationY.setRepeatCount(0);
        animationX.setFillAfter(true);

        // false lets each child keep its own interpolator. X moves linearly while Y speeds up, so
        // the path curves.
        AnimationSet setAnim = new AnimationSet(false);
        // The set does not hold its end state. The end listener hides the view instead.
        setAnim.setFillAfter(false);
        // The order of adding does not matter: the two translations act on different axes and
        // start together.
        setAnim.addAnimation(animationY);
        setAnim.addAnimation(animationX);
        // The set pushes its duration down to both children, so both last 800 ms and arrive
        // together.
        setAnim.setDuration(800L);
        view.startAnimation(setAnim);
        // The end handler receives v, the same view that was animated.
        setAnim.setAnimationListener(new FlyAnimationListener(this, v));
    }

    /**
     * 创建动画层
     */
    private ViewGroup createAnimLayer() {
        // context must be an Activity. The layer goes straight onto the decor view, so it covers
        // the whole window above the content.
        ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow()
                .getDecorView();
        LinearLayout animLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        // A transparent layer, so the screen beneath stays visible during the flight.
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setBackgroundResource(android.R.color.transparent);
        // Added last, so it is drawn above the window's other children.
        rootView.addView(animLayout);
        return animLayout;
    }

    /**
     * Empties the list in place. The adapter never calls notifyDataSetChanged itself, so callers
     * must call it.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Appends to the same list; list must not be null, because addAll throws on null.
     */
    public void addItems(List list) {
        items.addAll(list);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int index, View rowView, ViewGroup parent) {
        DishItem food = (DishItem) items.get(index);

        // A recycled row is reused as it is. It was inflated for the same type, because type is
        // set only in the constructor.
        if (rowView == null) {
            // Type 1 uses the small layout, and any other value uses the big one.
            if (type == 1) {
                rowView = View.inflate(context, R.layout.item_food_small, null);
            } else {
                rowView = View.inflate(context, R.layout.item_food_big, null);
            }
        }

        bindFood(rowView, food);
        return rowView;
    }
}
