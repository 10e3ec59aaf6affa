/*
 * Declares an empty, final class with no fields or methods.
 */
package cn.zaldalio.hezhen;

public final class Holder {
}
