/*
 * Wraps a spinner wheel whose rows are the JSONObjects in datas, each read for its name, id and
 * code. createSelect binds the wheel, installs the adapter and listeners, and must run before
 * updateOptions or setTextByCode, which use select and selectAdapter. Subclasses get optionChanged
 * only for changes made while no drag is in progress, and optionScrollingFinished when a drag
 * ends. setTextByCode positions up to three linked wheels (parent, middle, this) from one
 * hierarchical code and writes their names into a TextView.
 */
package com.torvevio.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.torvevio.myapp.base.ObriMexActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectUtils {

	/**
	 * Supplies findViewById and the adapter's context; it is null when the no-argument constructor
	 * is used, so createSelect then fails.
	 */
	private ObriMexActivity content;

	private JSONArray datas;

	/** 选择项 */
	public AbstractWheel select;

	/**
	 * Set while the user drags the wheel, so the intermediate onChanged calls are suppressed.
	 */
	private boolean scrolling = false;

	public SelectAdapter selectAdapter;

	public SelectUtils() {
	}

	public SelectUtils(ObriMexActivity content, JSONArray datas) {
		this.content = content;
		this.datas = datas;
	}

	/**
	 * 添加adapter
	 * 
	 * @param selectId
	 * @param showNum
	 * @param defaultValue
	 */
	public void createSelect(int selectId, int showNum, int defaultValue) {
		// This local shadows the field, which stays null until the assignment at the end of the
		// method.
		AbstractWheel select = (AbstractWheel) content.findViewById(selectId);
		// 选择项可见数
		select.setVisibleItems(showNum);
		selectAdapter = new SelectAdapter(content);
		select.setViewAdapter(selectAdapter);
		// 默认值
		select.setCurrentItem(defaultValue);
		// 监听
		select.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				// Changes during a drag are skipped; the final position arrives through
				// optionScrollingFinished instead.
				if (!scrolling) {
					optionChanged(wheel, oldValue, newValue);
				}
			}
		});
		select.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
				optionScrollingFinished(wheel);
				LogUtils.e("test", "optionScrollingFinished");
			}
		});
		this.select = select;
	}

	/**
	 * 更新选项
	 * 
	 * @param options
	 */
	public void updateOptions(JSONArray options) {
		// The adapter reads datas on every call, so resetting the same adapter shows the new rows.
		// The selection is reset to the first row.
		this.datas = options;
		select.setViewAdapter(selectAdapter);
		select.setCurrentItem(0);
	}

	/**
	 * 滚轮点击change
	 * <br>名称：optionChanged
	 * @param wheel
	 * @param oldValue
	 * @param newValue
	 */
	protected abstract void optionChanged(AbstractWheel wheel, int oldValue,
			int newValue);

	/**
	 * 滚轮滚动结束change
	 * <br>名称：optionScrollingFinished
	 * @param wheel
	 */
	protected abstract void optionScrollingFinished(AbstractWheel wheel);

	/**
	 * <p>
	 * 显示文字：当前选中（parent parent + middle sonAll）
	 * 
	 * @param showBtn
	 * @param parent
	 * @param middle
	 * @param code
	 * @param sonPlaceDatas
	 * @throws JSONException
	 */
	public void setTextByCode(TextView showBtn, SelectUtils parent,
			SelectUtils middle, String code,
			Map<String, JSONArray> sonPlaceDatas) throws JSONException {
		// 判断选择框隐藏
		if (code.length() > 4 && middle != null) {
			// 省
			String code_1 = code.substring(0, code.length() - 4);
			// Each code level is two characters: "110105" gives province "11" and city "1101".
			// Each wheel's index is looked up in sonPlaceDatas under its parent's code, or under
			// "0" for the top level.
			parent.select.setCurrentItem(getIndexByCode(sonPlaceDatas.get("0"),
					code_1));
			// 市－县
			String code_2 = code.substring(0, code.length() - 2);
			middle.select.setCurrentItem(getIndexByCode(
					sonPlaceDatas.get(code_1), code_2));
			// 县
			select.setCurrentItem(getIndexByCode(sonPlaceDatas.get(code_2),
					code));

		} else if (code.length() > 2) {
			// 省
			String code_1 = code.substring(0, code.length() - 2);
			// A code of three or four characters (or a longer one without a middle wheel) sets
			// only parent and this wheel, e.g. "1101" gives province "11".
			parent.select.setCurrentItem(getIndexByCode(sonPlaceDatas.get("0"),
					code_1));
			// 县
			select.setCurrentItem(getIndexByCode(sonPlaceDatas.get(code_1),
					code));

		} else {
			// A code of two characters or fewer selects only the parent, and this wheel goes back
			// to its first row.
			parent.select.setCurrentItem(getIndexByCode(sonPlaceDatas.get("0"),
					code));
			select.setCurrentItem(0);
		}
		// 显示
		StringBuilder showText = new StringBuilder();
		showText.append(parent.selectAdapter.getItemText(parent.select
				.getCurrentItem()) + " ");
		if (middle != null) {
			showText.append(middle.selectAdapter.getItemText(middle.select
					.getCurrentItem()) + " ");
		}
		// This wheel's name is added only for codes longer than four characters, so shorter codes
		// show only the parent and middle names.
		if (parent != null && code.length() > 4) {
			showText.append(selectAdapter.getItemText(select.getCurrentItem()));
		}
		showBtn.setText(showText.toString());
	}

	/**
	 * 返回位置
	 * 
	 * @param options
	 * @param code
	 * @return
	 * @throws JSONException
	 */
	private int getIndexByCode(JSONArray options, String code)
			throws JSONException {
		// Stays -1 when options is empty or no entry has a matching "code".
		int index = -1;
		for (int i = 0; i < options.length(); i++) {
			if (code.equals(options.getJSONObject(i).getString("code"))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 
	 * 
	 * @ClassName: SelectAdapter
	 */
	public class SelectAdapter extends AbstractWheelTextAdapter {

		/**
		 * Constructor
		 * 
		 * @param context
		 */
		protected SelectAdapter(Context context) {
			super(context);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		/**
		 * 選択肢の個数を返す
		 */
		@Override
		public int getItemsCount() {
			// A null datas shows zero rows instead of failing.
			return datas == null ? 0 : datas.length();
		}

		@Override
		public CharSequence getItemText(int i) {
			String value = "";
			try {
				// A missing index or "name" key prints the exception and yields an empty label.
				// getItemId and getItemCode below behave the same way for "id" and "code".
				value = ((JSONObject) datas.get(i)).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value;
		}

		public CharSequence getItemId(int i) {
			String value = "";
			try {
				value = ((JSONObject) datas.get(i)).getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value;
		}

		public CharSequence getItemCode(int i) {
			String value = "";
			try {
				value = ((JSONObject) datas.get(i)).getString("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value;
		}
	}
}
