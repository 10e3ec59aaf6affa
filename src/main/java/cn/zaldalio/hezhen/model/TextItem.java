package cn.zaldalio.hezhen.model;

/**
 * Title, subtitle and remark start as empty strings, so they can be read without a null check. id
 * starts as null.
 */
public class TextItem {
	private String title = "";
	private String subtitle = "";
	private String remark = "";

	private String id;

	public TextItem() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
