/*
 * Feeds a ListView with search result rows from a JSONArray. Each row shows an image, a title and
 * a publish time, and releasing its detail area opens InformDetailActivity. The activity passed in
 * both loads images through its getContentImg and starts the detail screen. Rows reuse recycled
 * views through a HolderView kept in each view's tag. freshListData swaps in the array that
 * DataConvertUtils.allData builds from the old and new data, then redraws.
 */
package com.obrimex.inform.model;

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
import com.obrimex.inform.activity.InformDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检索列表适配器
 */
public class SearchBaseAdapter extends BaseAdapter {
	
	/**
	 * 当前上下文
	 */
	ObriMexActivity context;

	/**
	 * 检索查询结果
	 */
	JSONArray searchResult;

	/**
	 * view元素
	 */
	LayoutInflater inflater;

	/**
	 * 资讯列表适配器
	 * @param context
	 * @param data
	 */
	public SearchBaseAdapter(ObriMexActivity context,
			JSONArray data) {
		this.context = context;
		this.searchResult = data;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 刷新列表数据
	 * 
	 * @param newData
	 */
	public void freshListData(JSONArray newData) throws JSONException {
		// The list re-reads getCount and getView only after notifyDataSetChanged, so the array
		// must be swapped before that call.
		this.searchResult = DataConvertUtils.allData(this.searchResult, newData);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.searchResult.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the row's JSON; row data is read from
		// searchResult by position, as getView does.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holderView = null;

		// A null convertView means no recycled row is available, so a row is inflated and its
		// child views are looked up once and kept in the tag; recycled rows reuse those lookups.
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
			
			// JSONArray.get throws JSONException when position has no value, which skips all of
			// the row binding below.
			final JSONObject itemData = (JSONObject) this.searchResult.get(position);
			
			// 无图片时显示默认图片
			holderView.imageView.setImageResource(R.drawable.default_img);
			// When img is an array, only the imgs field of its first element is loaded, and a
			// string is taken as the path itself. An empty path keeps the default image.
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
			
			// A missing "title" or "publish" shows as empty text.
			holderView.titleView.setText(itemData.optString("title"));
			holderView.timeView.setText(itemData.optString("publish"));
			
			holderView.detailBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Copying the current activity's intent carries its extras along, and the
						// row's id is added under "detail". If id is missing, the error is printed
						// and the screen still opens.
						Intent detailIntent = new Intent(context.getIntent());
						detailIntent.setClass(context, InformDetailActivity.class);
						
						try {
							detailIntent.putExtra("detail",itemData.getString("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						context.startActivity(detailIntent);
					}
					// Returning true consumes every touch event, while only ACTION_UP starts the
					// detail screen.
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
