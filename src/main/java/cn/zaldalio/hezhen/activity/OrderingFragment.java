/*
 * Shows one page of dishes inside OrderingActivity's pager, either as a list or as a grid.
 * newInstance copies the dishes in through setData before any view exists. Later, onCreateView
 * finds both the list and the grid and calls showViewMode. That builds a new OrderingFoodAdapter
 * for the current mode and shows only the matching view. chagnedViewMode and notifyDataSetChanged
 * are safe to call before the view exists, because both check for it first.
 */
package cn.zaldalio.hezhen.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.OrderingFoodAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 点菜页面的一页菜品 ("全部" or one dish type) in OrderingActivity's pager. Mode 1 shows a list of
 * small rows, mode 2 a grid of big pictures.
 */
public class OrderingFragment extends Fragment {

	/**
	 * The fragment's own copy, so setData works whatever list the activity passes and reuses
	 * (its search list is cleared and refilled).
	 */
	private List dishes = new ArrayList();
	/**
	 * Any value other than 1 is treated as the grid in showViewMode.
	 */
	private int viewMode = 1;// 1为列表，2为大图

	ListView listFood;
	GridView gridFood;
	OrderingFoodAdapter adapter;

	/**
	 * The data is copied in at once, so the page has its dishes before the pager creates its view.
	 */
	public static OrderingFragment newInstance(String title, List dishes) {
		OrderingFragment fragment = new OrderingFragment();
		fragment.setData(dishes);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the pager's container adds the returned view itself.
		View view = inflater.inflate(R.layout.fragment_ordering, container, false);
		listFood = (ListView) view.findViewById(R.id.lstFood);
		gridFood = (GridView) view.findViewById(R.id.gridFood);
		// Applies whatever mode chagnedViewMode set while the view did not exist yet.
		showViewMode();
		return view;
	}

	public void setData(List data) {
		// Clears and refills the same list object, so an adapter already built on it sees the new
		// data after notifyDataSetChanged.
		dishes.clear();
		dishes.addAll(data);
	}

	/**
	 * Redraws after setData. Before the page has been shown there is no adapter yet, and the
	 * data is used when it is built.
	 */
	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * OrderingActivity switches every page, shown or not; a page not shown yet takes the mode when
	 * its view is made.
	 */
	public void chagnedViewMode(int mode) {
		viewMode = mode;
		// listFood is null until onCreateView, and showViewMode needs both views.
		if (listFood != null) {
			showViewMode();
		}
	}

	private void showViewMode() {
		// OrderingFoodAdapter picks its row layout from the type, so each mode gets a new adapter.
		adapter = new OrderingFoodAdapter(getActivity(), dishes, viewMode);
		if (viewMode == 1) {
			listFood.setAdapter(adapter);
			listFood.setVisibility(View.VISIBLE);
			gridFood.setVisibility(View.GONE);
		} else {
			gridFood.setAdapter(adapter);
			gridFood.setVisibility(View.VISIBLE);
			listFood.setVisibility(View.GONE);
		}
	}
}
