package cn.zaldalio.hezhen.model;

import com.google.gson.Gson;

/**
 * One carte (a table's bill) from the carte list: twenty strings plus the pre-carte flag. Every
 * string is null until set. regCity, amount, total and notes
 * have setters but no getters, so toString is the only way to read them here. Gson leaves
 * still-null fields out of that JSON by default.
 */
public class InfoRecord {
	private String carteId;
	private String addition;
	private String ownerId;
	private String owner;
	private String regCity;
	private String amount;
	private String room;
	private String people;
	private String total;
	private String date;
	private String time;
	private String notes;
	private String waiter;
	private String orderId;
	private String status;
	private String payMode;
	/**
	 * This sits between payMode and mealDate in the field order. Because it is a primitive, it reads 0
	 * until set and always appears in the toString output.
	 */
	private int isPreCarte;

	private String mealDate;
	private String mealTime;
	private String preMealDate;
	private String preMealTime;

	public String getCarteId() {
		return carteId;
	}

	public void setIsPreCarte(int isPreCarte) {
		this.isPreCarte = isPreCarte;
	}

	public void setCarteId(String carteId) {
		this.carteId = carteId;
	}

	public String getAddition() {
		return addition;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getRoom() {
		return room;
	}

	public void setRegCity(String regCity) {
		this.regCity = regCity;
	}

	public String getPeople() {
		return people;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDate() {
		return date;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getTime() {
		return time;
	}

	public void setPeople(String people) {
		this.people = people;
	}

	public String getWaiter() {
		return waiter;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getStatus() {
		return status;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPayMode() {
		return payMode;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getIsPreCarte() {
		return isPreCarte;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

	public String getMealDate() {
		return mealDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMealTime() {
		return mealTime;
	}

	public void setPayMode(String payMode) {
		this.payMode = payMode;
	}

	public String getPreMealDate() {
		return preMealDate;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPreMealTime() {
		return preMealTime;
	}

	public void setMealDate(String mealDate) {
		this.mealDate = mealDate;
	}

	public void setMealTime(String mealTime) {
		this.mealTime = mealTime;
	}

	public void setPreMealDate(String preMealDate) {
		this.preMealDate = preMealDate;
	}

	public void setPreMealTime(String preMealTime) {
		this.preMealTime = preMealTime;
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

}
