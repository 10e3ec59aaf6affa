package cn.zaldalio.hezhen.model;

/**
 * One reservation from the order list: twelve strings with no defaults and no JSON output. Every getter returns null until the
 * matching setter has run.
 */
public class ItemRecord {

	private String orderId;
	private String ownerId;
	private String regCity;
	private String name;
	private String dinner;

	private String room;
	private String notes;
	private String seat;
	private String date;
	private String time;

	private String status;
	private String waiter;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getRegCity() {
		return regCity;
	}

	public void setRegCity(String regCity) {
		this.regCity = regCity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDinner() {
		return dinner;
	}

	public void setDinner(String dinner) {
		this.dinner = dinner;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getSeat() {
		return seat;
	}

	/**
	 * There is no getNotes, so this class offers no way to read the value back.
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDate() {
		return date;
	}

	public void setSeat(String seat) {
		this.seat = seat;
	}

	public String getTime() {
		return time;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getStatus() {
		return status;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getWaiter() {
		return waiter;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

}
