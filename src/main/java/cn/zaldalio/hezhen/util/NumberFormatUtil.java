/*
 * Rounds to one decimal place in two steps, first to two decimals then to one, going through
 * formatted strings; 3.14159 becomes "3.14" and then 3.1.
 */
package cn.zaldalio.hezhen.util;

import java.text.DecimalFormat;

public class NumberFormatUtil {
	public static float roundOneDecimal(final Float value) {
		final DecimalFormat df = new DecimalFormat("0.00");
		final DecimalFormat df1 = new DecimalFormat("0.0");

		return Float.valueOf(df1.format(Float.valueOf(df.format(value))));
	}

	public static Double roundOneDecimal(final Double value) {
		final DecimalFormat df = new DecimalFormat("0.00");
		final DecimalFormat df1 = new DecimalFormat("0.0");

		return Double.valueOf(df1.format(Double.valueOf(df.format(value))));
	}
}
