/*
 * Holds one cash coupon as filled by CashCouponListHandler from the wsCashCouponList reply, with
 * every value kept as text. The handler sets the thirteen string fields from JSON, while used is
 * set only through setUsed and starts false.
 */
package cn.zaldalio.hezhen.model;

public class CashCoupon {

	/**
	 * city, shopId, cashCouponName, cashCouponType, noUseStatus and created can be set but have no
	 * getters in this class.
	 */
	private String city;
	private String shopId;
	private String passCode;
	private String shopName;
	private String cashCouponName;
	private String cashCouponType;
	/**
	 * Stored with any trailing .0 removed, so 20.0 is kept as 20.
	 */
	private String faceValue;
	private String minAmount;
	private String disp;
	private String beginDate;
	private String endDate;
	/**
	 * Set to "1" by the handler when the reply lacks nousestatus.
	 */
	private String noUseStatus;
	private String created;

	/**
	 * Not filled from JSON: it stays false until setUsed is called.
	 */
	private boolean used;

	public CashCoupon() {
		super();
	}

	public String getPassCode() {
		return passCode;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getFaceValue() {
		return faceValue;
	}

	public void setPassCode(String passCode) {
		this.passCode = passCode;
	}

	public String getMinAmount() {
		return minAmount;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getDisp() {
		return disp;
	}

	public void setCashCouponName(String cashCouponName) {
		this.cashCouponName = cashCouponName;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setCashCouponType(String cashCouponType) {
		this.cashCouponType = cashCouponType;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setFaceValue(String faceValue) {
		this.faceValue = faceValue;
	}

	public void setMinAmount(String minAmount) {
		this.minAmount = minAmount;
	}

	public void setDisp(String disp) {
		this.disp = disp;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setNoUseStatus(String noUseStatus) {
		this.noUseStatus = noUseStatus;
	}

	public void setCreated(String created) {
		this.created = created;
	}

}
