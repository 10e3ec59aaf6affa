/*
 * Declares FragmentFriend as an empty class with no fields or methods.
 */
package cn.zaldalio.hezhen.view;

public class FragmentFriend
{
}
