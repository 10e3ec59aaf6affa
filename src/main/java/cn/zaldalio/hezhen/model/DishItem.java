/*
 * Holds one menu dish parsed by DishesMenuHandler, plus client-side state such as the ordered
 * quantity. Prices and ids stay as text, and toString renders the whole object as JSON through
 * Gson.
 */
package cn.zaldalio.hezhen.model;

import com.google.gson.Gson;

public class DishItem {
	
	private String dishId;
	private String photo;
	private String price;
	private String unit;
	private String type;
	
	/**
	 * Separate from isCouponDish: the handler never sets it, so it keeps 0 unless setCouponDish is
	 * called.
	 */
	private Integer couponDish = 0; // 代金券商品
	
	private int isCouponDish; //是否允许现金券抵扣
	private String discountPrompt; //享受代金券折扣后的提示
	/**
	 * The handler stores 1.0 when the reply has no discount. A DishItem built elsewhere reads 0.0
	 * until set.
	 */
	private double discount; //折扣
	
	private String dishName = "";
	/**
	 * Starts at "1", so a new dish counts as one unit until setQuantity changes it.
	 */
	private String quantity = "1";

	public DishItem() {
		super();
	}

	public String getDishId() {
		return dishId;
	}
	
	public void setDiscount(double discount){
		this.discount = discount;
	}

	public void setIsCouponDish(int isCouponVoucher) {
		this.isCouponDish = isCouponVoucher;
	}

	public void setCouponDish(Integer couponVoucher) {
		this.couponDish = couponVoucher;
	}

	public void setDishId(String dishId) {
		this.dishId = dishId;
	}

	public String getDishName() {
		return dishName;
	}

	public void setDishName(String dishName) {
		this.dishName = dishName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getCouponDish() {
		return couponDish;
	}

	public void setDiscountPrompt(String discountPrompt) {
		this.discountPrompt = discountPrompt;
	}

	public int getIsCouponDish() {
		return isCouponDish;
	}

	public String getDiscountPrompt() {
		return discountPrompt;
	}
	
	public double getDiscount() {
		return discount;
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		// Gson skips null fields by default, so an unset photo or price is absent from the output,
		// while the primitive fields always appear.
		return gson.toJson(this);
	}

}
