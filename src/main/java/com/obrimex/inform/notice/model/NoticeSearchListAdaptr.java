/*
 * Feeds the notice search list from a JSONArray of notice rows, each showing an image, a title and
 * a publish time. Rows reuse recycled views through a HolderView kept in each view's tag.
 * freshListData swaps in the array that DataConvertUtils.allData builds from the current and next
 * page, then redraws. Releasing a row's detail area opens NoticeDetailActivity with that row's
 * full JSON as a string, and the detail screen parses that string rather than loading anything.
 */
package com.obrimex.inform.notice.model;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.notice.activity.NoticeDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeSearchListAdaptr extends BaseAdapter {
	
	/**
	 * 当前上下文
	 */
	ObriMexActivity context;

	/**
	 * 检索查询结果
	 */
	JSONArray noticeResult;

	/**
	 * view元素
	 */
	LayoutInflater inflater;

	/**
	 * 通知消息列表适配器
	 * @param context
	 * @param data
	 */
	public NoticeSearchListAdaptr(ObriMexActivity context,
			JSONArray data) {
		this.context = context;
		// The array is kept as is; freshListData appends the next page to it and redraws.
		this.noticeResult = data;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 刷新列表数据
	 * 
	 * @param newData
	 */
	public void freshListData(JSONArray newData) throws JSONException {
		// getCount and getView read noticeResult on each call, so the list sees the new array once
		// notifyDataSetChanged runs after the swap.
		this.noticeResult = DataConvertUtils.allData(this.noticeResult, newData);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.noticeResult.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the row; the row JSON is read from noticeResult by position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holderView = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_activity_item, null);
			holderView = new HolderView();
			
			holderView.imageView = (ImageView)convertView.findViewById(R.id.content_pic);
			holderView.titleView = (TextView) convertView.findViewById(R.id.content_title);
			holderView.timeView = (TextView) convertView.findViewById(R.id.content_time);
			holderView.detailBtn = (LinearLayout) convertView.findViewById(R.id.content_detail);
			
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		
		try {
			
			// getJSONObject throws JSONException when the value at position is absent or is not an
			// object. That skips the binding below, and the view is returned as it was.
			final JSONObject itemData = noticeResult.getJSONObject(position);
			
			// 无图片时显示默认图片
			holderView.imageView.setImageResource(R.drawable.default_img);
			// An img array yields the first element's imgs path, and a string is the path itself.
			// An empty path leaves the default image that was set just above.
			if(!itemData.isNull("img")) {
				
				if(itemData.get("img") instanceof JSONArray) { // 数组
					JSONArray imgs = (JSONArray) itemData.get("img");
					if(imgs != null && imgs.length() > 0) {
						String imgPath =(String)imgs.getJSONObject(0).get("imgs");
						if(!StringUtils.isEmpty(imgPath))
							context.getContentImg(holderView.imageView, imgPath);
					}
				} else if(itemData.get("img") instanceof String) { // 字符串
					String imgPath =(String)itemData.get("img"); 
					if(!StringUtils.isEmpty(imgPath))
						context.getContentImg(holderView.imageView, imgPath);
				}
			}
			
			holderView.titleView.setText(itemData.optString("title"));
			holderView.timeView.setText(itemData.optString("publish"));
			
			// The position is stored on the view and read back on touch, so a recycled row's
			// listener opens the row it currently shows. The tag is rewritten on every bind.
			holderView.detailBtn.setTag(position);
			holderView.detailBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// A fresh intent carries only the row JSON under "detail". If the row
						// cannot be read, the error is printed and the detail screen still starts
						// without it.
						Intent detailIntent = new Intent();
						detailIntent.setClass(context, NoticeDetailActivity.class);
						
						try {
							detailIntent.putExtra("detail",noticeResult.getJSONObject((Integer)v.getTag()).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						context.startActivity(detailIntent);
					}
					// Every touch event is consumed; only ACTION_UP starts the screen.
					return true;
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public class HolderView {
		
		 ImageView imageView;
		 TextView titleView;
		 TextView timeView;
		 LinearLayout detailBtn;
	}
}
