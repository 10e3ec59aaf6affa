/*
 * Lists cash coupons, inflating a fresh item_cash_coupon row on every getView call and filling it
 * from a CashCoupon. mode 1 adds the choice-box wiring. choiceMode then either hides the box and
 * sends a row tap to the merchant detail listener, or shows the box with a checked-change listener
 * and a row tap listener. bindItem must run after inflateItem, because it reads the holder views
 * and the box visibility that inflation set up.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.CashCoupon;

import java.util.List;

public class CouponAdapter extends BaseAdapter {
    Activity activity;
    List items;
    /**
     * Only the value 1 makes inflateItem call bindCheckBox; any other value leaves the row without
     * box wiring.
     */
    private int mode;
    /**
     * Read only when mode is 1: 0 hides the box and opens merchant detail on a row tap, and any
     * other value shows the box.
     */
    private int choiceMode;

    public CouponAdapter(Context context, List items, int mode, int choiceMode) {
        activity = (Activity) context;
        this.items = items;
        this.mode = mode;
        this.choiceMode = choiceMode;
    }

    public void clear() {
        items.clear();
    }

    public void addItems(List items) {
        this.items.addAll(items);
    }

    public List getItems() {
        return this.items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new holder and view on each call; both branches use the same layout and differ only
     * in the box wiring. The holder is set as the view's tag so that getView can hand it to
     * bindItem.
     */
    private View inflateItem(int position) {
        ItemViewHolder itemViewHolder = new ItemViewHolder(this);
        View view;
        LayoutInflater inflater = activity.getLayoutInflater();
        // 仅在 mode 为 1 时绑定选择框
        if (mode == 1) {
            view = inflater.inflate(R.layout.item_cash_coupon, null);

            bindCheckBox(itemViewHolder, view, position);
        } else {
            view = inflater.inflate(R.layout.item_cash_coupon, null);
        }

        itemViewHolder.titleView = (TextView) view
                .findViewById(R.id.shop_name);
        itemViewHolder.subtitleView = (TextView) view
                .findViewById(R.id.coupon_info);
        itemViewHolder.validityView = (TextView) view
                .findViewById(R.id.validity);
        itemViewHolder.faceValueView = (TextView) view
                .findViewById(R.id.coupon_cash_content);
        itemViewHolder.layout = (RelativeLayout) view
                .findViewById(R.id.rootView);
        view.setTag(itemViewHolder);
        return view;
    }

    private void bindItem(ItemViewHolder viewHolder, int position) {
        CashCoupon coupon = (CashCoupon) items.get(position);

        // 店名
        viewHolder.titleView.setText(coupon.getShopName());

        // 如果minAmount为“”或者0或0.0代表差额不退，可以使用
        boolean isDirectDeduction = (TextUtils.isEmpty(coupon.getMinAmount())
                || coupon.getMinAmount().equals("0") || coupon
                .getMinAmount().equals("0.0"));

        // For minAmount "50" the text starts "·满50元使用，差额不退"; for "", "0" or "0.0" it is just
        // "·差额不退". A non-empty disp adds a second line prefixed with "·".
        String info = "";
        info += (isDirectDeduction ? "·差额不退\n" : "·满"
                + coupon.getMinAmount() + "元使用，差额不退"
                + "\n");
        info += (TextUtils.isEmpty(coupon.getDisp()) ? "" : ("·" + coupon.getDisp()));
        viewHolder.subtitleView.setText(info);

        // 有效期
        String timeStr = String.valueOf(viewHolder.validityView.getText());
        // The layout's validity text serves as a template: the first # takes the begin date and
        // the next # the end date. Each row is freshly inflated, so both # marks are still present
        // here.
        timeStr = timeStr.replaceFirst("#",
                coupon.getBeginDate());
        timeStr = timeStr.replaceFirst("#",
                coupon.getEndDate());
        viewHolder.validityView.setText(timeStr);

        // 代金券面值
        viewHolder.faceValueView.setText(coupon.getFaceValue());

        // A row tap toggles the box only where bindCheckBox shows one; otherwise the listener it set
        // (the merchant detail, or none) stays.
        if (viewHolder.checkBox != null && viewHolder.checkBox.getVisibility() == View.VISIBLE) {
            viewHolder.layout
                    .setOnClickListener(new CheckToggleListener(this,
                            viewHolder));
        }
    }

    /**
     * Sets layout from the same rootView that inflateItem assigns again afterwards.
     */
    private void bindCheckBox(ItemViewHolder viewHolder, View v, int position) {
        viewHolder.checkBox = (CheckBox) v.findViewById(R.id.choose_btn);
        viewHolder.layout = (RelativeLayout) v.findViewById(R.id.rootView);

        if (choiceMode == 0) {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.layout
                    .setOnClickListener(new MerchantDetailClickListener(this));
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox
                    .setOnCheckedChangeListener(new CashCheckedListener(
                            this, position, viewHolder));
            viewHolder.layout
                    .setOnClickListener(new ChoiceItemClickListener(this,
                            viewHolder));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates and binds a new row along with new
        // listeners.
        View view = inflateItem(position);
        bindItem((ItemViewHolder) view.getTag(), position);
        return view;
    }
}
