/*
 * Checks text input against regular expressions limited to three integer digits; the empty string
 * passes both checks.
 */
package cn.zaldalio.hezhen.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	public static Boolean isValidDecimal(final String input) {
		Boolean valid = false;

		/*
		 * Accepts the empty string, valid integers, "123.", ".123" and numbers
		 * with one decimal digit such as 0.1 or 123.4; 0123 and -.123 are
		 * invalid
		 */
		if ("".equals(input)) {
			valid = true;
		} else if (isValidInteger(input)) {
			valid = true;
		} else {
			final String dg3guodian = "^([0-9]{1,3}\\.)$";
			final String dg3xiaodian = "^(\\.[0-9]{1,3})$";
			// Integer part 0 or 1 to 999 with exactly one decimal digit, so 999.9 passes while
			// 0.12 and 12.34 fail.
			final String dg3guoxiao1 = "^((0){1}|[1-9]{1}[0-9]{0,2})\\" + "." + "{1}[0-9]{1}$";

			valid = matchesPattern(input, dg3guodian) || matchesPattern(input, dg3xiaodian) || matchesPattern(input, dg3guoxiao1);

		}

		return valid;
	}

	public static boolean matchesPattern(final String testString, final String regex) {
		// Compiles the pattern on each call and requires the whole string to match.
		final Pattern p = Pattern.compile(regex);
		final Matcher m = p.matcher(testString);
		return m.matches();
	}

	public static Boolean isValidInteger(final String input) {
		Boolean valid = false;

		/*
		 * .123 invalid 0.123 invalid -.123 invalid 123 valid 0123 invalid
		 */

		if ("".equals(input)) {
			valid = true;
		} else {
			// Accepts 0 or 1 to 999 without a leading zero, so 1000 and 0123 fail.
			final String dg3zz = "^((0){1}|[1-9]{1}[0-9]{0,2})$";
			valid = matchesPattern(input, dg3zz);

		}
		return valid;
	}

}
