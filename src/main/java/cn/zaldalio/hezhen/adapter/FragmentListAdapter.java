/*
 * Pages over a caller-supplied list of Fragments with FragmentPagerAdapter, reading the count and
 * each page straight from that list. destroyItem does not call super, so it only opens a
 * transaction lazily and never detaches the page's fragment.
 */
package cn.zaldalio.hezhen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment列表
 */

public class FragmentListAdapter extends FragmentPagerAdapter {
	private FragmentTransaction transaction;// 事务
	private List fragments = new ArrayList();
	private FragmentManager fragmentManager;// fragment管理器

	public FragmentListAdapter(FragmentManager fm, List frag) {
		super(fm);
		this.fragmentManager = fm;
		// The constructor argument replaces the initial empty list, so a null argument makes
		// getCount throw.
		this.fragments = frag;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return (Fragment) fragments.get(position);
	}

}
