/*
 * Binds a JSON array of search results to list rows, one row per element, each with an image, a
 * title, a publish time and a detail area that opens BusinessDetailActivity. Rows are recycled
 * through a HolderView kept in the view's tag. freshListData replaces the array with what
 * DataConvertUtils.allData returns for the old and new arrays, then asks the list to redraw.
 * Images are requested through the owning activity's getContentImg, so the adapter needs that
 * activity type rather than a plain context.
 */
package com.obrimex.business.collect.model;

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
import com.obrimex.business.collect.activity.BusinessDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessSearchAdapter extends BaseAdapter {

    ObriMexActivity context;
    JSONArray           searchResult;
    LayoutInflater      inflater;

    public BusinessSearchAdapter(ObriMexActivity context, JSONArray data) {
        this.context = context;
        this.searchResult = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * If allData throws JSONException, searchResult is not reassigned and no redraw is requested.
     */
    public void freshListData(JSONArray data) throws JSONException {
        this.searchResult = DataConvertUtils.allData(this.searchResult, data);
        this.notifyDataSetChanged();
    }

    /**
     * The count follows the current array length, so searchResult must be non-null before the list
     * asks for rows.
     */
    public int getCount() {
        return searchResult.length();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holderView = null;
        // With a null parent, the layout params on the root of search_activity_item are not
        // resolved against the list.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_activity_item, null);
            holderView = new HolderView();
            holderView.imageView = (ImageView) convertView.findViewById(R.id.content_pic);
            holderView.titleView = (TextView) convertView.findViewById(R.id.content_title);
            holderView.timeView = (TextView) convertView.findViewById(R.id.content_time);
            holderView.detailBtn = (LinearLayout) convertView.findViewById(R.id.content_detail);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }
        try {
            String imgPath;
            // JSONArray.get throws JSONException for an index out of range; the catch below then
            // returns the row unbound.
            JSONObject itemData = (JSONObject) searchResult.get(position);
            // 复用的行先显示默认图片，没有图片的项不会留下上一项的图片
            holderView.imageView.setImageResource(R.drawable.default_img);
            // "img" may be missing or null, which keeps the default image. It may be an array,
            // where only the first object's "imgs" path is used, or a single object with an "imgs"
            // path. For example, [{"imgs":"a.jpg"},{"imgs":"b.jpg"}] shows only a.jpg, and an
            // empty path keeps the default.
            if (!(itemData.isNull("img"))) {
                if (itemData.get("img") instanceof JSONArray) {
                    JSONArray imgs = (JSONArray) itemData.get("img");

                    if (imgs != null && imgs.length() > 0) {
                        imgPath = (String) imgs.getJSONObject(0).get("imgs");
                        if (!StringUtils.isEmpty(imgPath)) {
                            context.getContentImg(holderView.imageView, imgPath);
                        }
                    } else {
                        holderView.imageView.setImageResource(R.drawable.default_img);
                    }
                } else if (itemData.get("img") instanceof JSONObject) {
                    imgPath = (String) ((JSONObject) itemData.get("img")).get("imgs");
                    if (!StringUtils.isEmpty(imgPath)) {
                        context.getContentImg(holderView.imageView, imgPath);
                    } else {
                        holderView.imageView.setImageResource(R.drawable.default_img);
                    }
                }
            }
            // optString gives "" for a missing key, so a recycled row's old text is cleared rather
            // than left in place.
            holderView.titleView.setText(itemData.optString("title"));
            holderView.timeView.setText(itemData.optString("publish"));
            // The position is stored on the view because the listener reads it back through
            // v.getTag(). Each bind overwrites both the tag and the listener, so a recycled row
            // opens the item it currently shows.
            holderView.detailBtn.setTag(Integer.valueOf(position));
            holderView.detailBtn.setOnTouchListener(new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_UP starts the detail screen. Returning true for every
                            // event, including ACTION_DOWN, is what lets this view go on receiving
                            // the ACTION_UP that follows.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // The activity's own intent is retargeted, so any extras it
                                // already holds go along with "detail", which is the row's JSON as
                                // text.
                                Intent intent = context.getIntent();
                                intent.setClass(context, BusinessDetailActivity.class);
                                try {
                                    intent.putExtra("detail", searchResult
                                            .getJSONObject((Integer) v.getTag()).toString());
                                } catch (JSONException e) {
                                    // If the element cannot be read as an object, the detail
                                    // screen still starts, without "detail".
                                    e.printStackTrace();
                                }
                                context.startActivity(intent);
                            }
                            return true;
                        }
                    });
        } catch (JSONException e) {
            // The row is still returned, bound only as far as the failing step.
            e.printStackTrace();
        }
        return convertView;
    }

    public class HolderView {
        ImageView      imageView;
        TextView       titleView;
        TextView       timeView;
        LinearLayout   detailBtn;
    }
}
