/*
 * Holds one shared Float constant, tolerance, equal to 0.001.
 */
package cn.zaldalio.hezhen.util;

public final class FloatConstants {
	public static final Float tolerance = .001f;
}
