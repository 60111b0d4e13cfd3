/*
 * Vertical container that wraps an AdapterView between a hidden header and a hidden footer.
 * onInterceptTouchEvent takes over a drag only when it pulls down with the list at its top or up
 * with the list at its bottom. onTouchEvent then shows the matching label and, on release beyond
 * PULL_DISTANCE raw pixels, calls the listener. The listener must call onHeaderRefreshComplete or
 * onFooterRefreshComplete to hide the view again.
 */
package com.torvevio.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrimex.R;

/**
 * 列表容器：在列表顶部下拉刷新，在列表底部上拉加载更多
 */
public class PullToRefreshView extends LinearLayout {

	/** 触发刷新的拉动距离 */
	private static final int PULL_DISTANCE = 60;

	private View headerView;
	private View footerView;
	private TextView headerText;
	private TextView footerText;
	private AdapterView<?> adapterView;
	private float downY;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// If several AdapterView children exist, the last one is the one tracked.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		headerView = inflater.inflate(R.layout.refresh_header, this, false);
		footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		headerView.setVisibility(GONE);
		footerView.setVisibility(GONE);
		// The header is inserted at index 0, above the list, and the footer is added after every
		// child.
		addView(headerView, 0);
		addView(footerView);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// The down position is kept for both methods, since onTouchEvent measures its drag
			// from it.
			downY = e.getRawY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = e.getRawY() - downY;
			// An empty list, or no list at all, counts as both top and bottom, so a drag either
			// way is taken.
			return dy > 0 && atTop() || dy < 0 && atBottom();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A move of 0 falls into the footer branch and shows the footer with its "pull" label.
		float dy = e.getRawY() - downY;
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (dy > 0) {
				headerView.setVisibility(VISIBLE);
				headerText.setText(dy > PULL_DISTANCE ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			} else {
				footerView.setVisibility(VISIBLE);
				footerText.setText(-dy > PULL_DISTANCE ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			// Past 60 pixels with a listener, the view stays visible with the refreshing label.
			// Without a listener, or short of the distance, both views are hidden.
			if (dy > PULL_DISTANCE && headerListener != null) {
				headerText.setText(R.string.pull_to_refresh_refreshing_label);
				headerListener.onHeaderRefresh(this);
			} else if (-dy > PULL_DISTANCE && footerListener != null) {
				footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
				footerListener.onFooterRefresh(this);
			} else {
				headerView.setVisibility(GONE);
				footerView.setVisibility(GONE);
			}
		}
		// Consumes every event so that the rest of a taken drag, including ACTION_UP, keeps
		// arriving here.
		return true;
	}

	private boolean atTop() {
		// At the top when the first item is visible and its top edge is not scrolled above the
		// list.
		return adapterView == null || adapterView.getChildCount() == 0
				|| adapterView.getFirstVisiblePosition() == 0 && adapterView.getChildAt(0).getTop() >= 0;
	}

	private boolean atBottom() {
		return adapterView == null || adapterView.getChildCount() == 0
				|| adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
				&& adapterView.getChildAt(adapterView.getChildCount() - 1).getBottom() <= adapterView.getHeight();
	}

	/**
	 * Only hides the header; the label text is reset on the next drag.
	 */
	public void onHeaderRefreshComplete() {
		headerView.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		footerView.setVisibility(GONE);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
