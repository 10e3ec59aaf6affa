/*
 * Wraps one mutable string. The no-argument constructor leaves it null.
 */
package cn.zaldalio.hezhen.model;

public class ValueHolder {

	public ValueHolder() {
		
	}

	public ValueHolder(String value) {
		super();
		this.value = value;
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
