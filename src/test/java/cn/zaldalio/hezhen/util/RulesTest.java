/*
 * Pins the plain rules under the screens: rounding amounts to one decimal, checking typed
 * quantities, the app's Base64 codec and JSON readers with defaults. They run without an activity,
 * each assertion fixing one rule with concrete numbers.
 */
package cn.zaldalio.hezhen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that order amounts, the number dialog, requests and print jobs rest on. */
public class RulesTest {

	@Test
	public void amountsRoundToOneDecimalViaTwo() {
		// 3 × 6.8333 = 20.4999 yields 20.5, so float error just below a half is rounded away
		// before the last digit.
		assertEquals(1.2f, NumberFormatUtil.roundOneDecimal(1.249f), 0f);
		assertEquals(20.5f, NumberFormatUtil.roundOneDecimal(3 * 6.8333f), 0f);
		// The double overload returns a boxed Double; 80.96 gives 81.0.
		assertEquals(Double.valueOf(81.0), NumberFormatUtil.roundOneDecimal(80.96));
	}

	@Test
	public void countInputAcceptsUpToThreeDigitsAndOneDecimal() {
		// Empty and half-typed numbers pass; four integer digits, a leading zero, two decimals, a
		// sign or two dots fail.
		for (String ok : new String[] { "", "0", "999", "12.", ".5", "123.4" }) {
			assertTrue(ok, InputValidator.isValidDecimal(ok));
		}
		for (String bad : new String[] { "1000", "0123", "123.45", "-1", "1.2.3" }) {
			assertFalse(bad, InputValidator.isValidDecimal(bad));
		}
		assertFalse(InputValidator.isValidInteger("1.5"));
	}

	@Test
	public void base64OfTheAppsAlphabetRoundTripsAnyLength() {
		// Lengths 1, 2 and 3 cover each padding case; the JSON line adds multi-byte UTF-8.
		for (String text : new String[] { "a", "ab", "abc", "{\"carteid\":\"5010\",\"dish\":\"宫保鸡丁\"}" }) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			assertArrayEquals(text, bytes, Base64Codec.decodeBase64(Base64Codec.encodeBase64(bytes)));
		}
		// One byte encodes to two characters plus two padding characters.
		assertEquals("NJ==", Base64Codec.encodeBase64("a".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void jsonDefaultsApplyOnlyToMissingKeys() throws Exception {
		JSONObject reply = new JSONObject("{\"result\":1,\"rule\":\"0\"}");
		// A missing string key yields "" even when the default passed is null.
		assertEquals("", JsonUtils.optString(reply, "info", null));
		assertEquals(Integer.valueOf(1), JsonUtils.optInteger(reply, "usewhole", 1));
		// A present "0" string is parsed and the default ignored; a missing key returns the
		// default.
		assertEquals(Integer.valueOf(0), JsonUtils.optInteger(reply, "rule", 1));
		assertEquals(-1.0, JsonUtils.optDouble(reply, "amountDiscount", -1), 0);
	}
}
