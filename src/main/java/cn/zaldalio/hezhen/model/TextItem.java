package cn.zaldalio.hezhen.model;

/**
 * The logged-in staff member's session (App.Global). City, user id and user name start as empty
 * strings, so they can be read without a null check. shopId starts as null.
 */
public class TextItem {
	private String city = "";
	private String userId = "";
	private String userName = "";

	private String shopId;

	public TextItem() {
		super();
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
