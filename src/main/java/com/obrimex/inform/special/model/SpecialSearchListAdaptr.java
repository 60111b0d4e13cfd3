/*
 * Binds a JSON array of search results to list rows, one row per array element. Each row shows an
 * optional picture, the "name" and "tel" values, and a detail area that opens SpecialDialActivity.
 * The array is kept in specialResult. freshListData replaces it with the merged array and triggers
 * a rebind. getView reads the array by position both when binding a row and later when its detail
 * area is touched. Row views are recycled through a HolderView stored as the row's tag, so child
 * lookups run only when a new row is inflated.
 */
package com.obrimex.inform.special.model;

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
import com.obrimex.inform.special.activity.SpecialDialActivity;
import com.obrimex.inform.special.activity.SpecialSearchActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialSearchListAdaptr extends BaseAdapter {
    ObriMexActivity context;
    LayoutInflater inflater;
    /**
     * Holds one JSONObject per row. getCount returns its length, and both getView and the touch
     * listener index into it, so it has to be set before the list is shown.
     */
    JSONArray specialResult;

    /**
     * Caches the four child views of one inflated row, so a recycled row skips the findViewById
     * lookups.
     */
    public class HolderView {
        ImageView imageView;
        TextView titleView;
        TextView timeView;
        LinearLayout detailBtn;
    }

    public SpecialSearchListAdaptr(ObriMexActivity context, JSONArray data) {
        this.context = context;
        this.specialResult = data;
        inflater = LayoutInflater.from(context);
    }

    public SpecialSearchListAdaptr(SpecialSearchActivity specialSearchActivity,
            JSONObject specialResult2, Class<SpecialSearchActivity> class1) {
    }

    /**
     * Appends the next page to the rows shown, then notifies so every visible row is rebound.
     */
    public void freshListData(JSONArray newData) throws JSONException {
        this.specialResult = DataConvertUtils.allData(this.specialResult, newData);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return specialResult.length();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HolderView holderView;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // children are looked up once and kept in the tag; otherwise the cached holder is taken
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_activity_item, null);
            holderView = new HolderView();
            holderView.imageView = (ImageView) convertView
                    .findViewById(R.id.content_pic);
            holderView.titleView = (TextView) convertView
                    .findViewById(R.id.content_title);
            holderView.timeView = (TextView) convertView
                    .findViewById(R.id.content_time);
            holderView.detailBtn = (LinearLayout) convertView
                    .findViewById(R.id.content_detail);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }
        // The position is stored on every bind, not only on inflation, because a recycled row may
        // now show a different element; the touch listener reads this tag at touch time instead of
        // capturing position.
        holderView.detailBtn.setTag(position);
        // 异步加载图片
        try {
            // After this element is read, the picture is reset to the default, so a recycled row
            // never keeps the previous element's picture while the new one loads or when none
            // exists.
            JSONObject itemData = (JSONObject) specialResult.get(position);
            // "img" is either an array whose first object holds the path under "imgs", or a plain
            // path string; absent, JSON null or empty values show the default picture.
            holderView.imageView.setImageResource(R.drawable.default_img);
            if (!itemData.isNull("img")) {
                if (itemData.get("img") instanceof JSONArray) {
                    JSONArray imgs = (JSONArray) itemData.get("img");
                    if ((imgs != null) && (imgs.length() > 0)) {
                        // Only the first array element is used. If it has no "imgs" key, get
                        // throws JSONException and the outer catch skips the rest of this row's
                        // binding.
                        String imgPath = (String) imgs.getJSONObject(0)
                                .get("imgs");
                        if (!StringUtils.isEmpty(imgPath)) {
                            context.getContentImg(holderView.imageView, imgPath);
                        }
                    }
                } else if ((itemData.get("img") instanceof String)) {
                    String imgPath = (String) itemData.get("img");
                    if (!StringUtils.isEmpty(imgPath)) {
                        context.getContentImg(holderView.imageView, imgPath);
                    }
                }
            }
            // A missing "name" or "tel" shows as empty text.
            holderView.titleView.setText(itemData.optString("name"));
            holderView.timeView.setText(itemData.optString("tel"));
            holderView.titleView.setTag(position);

            // A new listener replaces the old one on each bind. Returning true consumes every
            // touch on the detail area, and only ACTION_UP starts the detail screen.
            holderView.detailBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Intent detailIntent = new Intent();
                        detailIntent.setClass(context,
                                SpecialDialActivity.class);
                        try {
                            // The whole element is passed as JSON text under the "detail" extra;
                            // if it cannot be read, the screen is still started, without that
                            // extra.
                            detailIntent.putExtra("detail", specialResult
                                    .getJSONObject((Integer) v.getTag())
                                    .toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(detailIntent);
                    }
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
