/*
 * Holds one coupon exchange record from the wsMgrHistoryExchange reply. ExchangeHistoryHandler
 * fills all five fields from required JSON keys.
 */
package cn.zaldalio.hezhen.model;

public class ExchangeHistory {

	private String ownerId;
	private String couponNo;
	private String dateTime;
	private String notes;
	private String waiter;

	public ExchangeHistory() {
		super();
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getCouponNo() {
		return couponNo;
	}

	public void setCouponNo(String couponNo) {
		this.couponNo = couponNo;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * waiter has no getter in this class, so it can be set but not read back here.
	 */
	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

}
