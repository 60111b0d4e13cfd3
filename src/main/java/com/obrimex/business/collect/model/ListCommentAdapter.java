/*
 * Shows a list of Comment objects, one row each with the user name as title, the content, the
 * publish time and an avatar loaded from the comment's image address. Rows are recycled through a
 * ViewHolder kept in the view's tag. The list is held as passed in, and a null list shows zero
 * rows. Avatars are loaded with xUtils BitmapUtils, using a load callback built from the supplied
 * activity.
 */
package com.obrimex.business.collect.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

import java.util.List;

public class ListCommentAdapter extends BaseAdapter {

    /**
     * Kept by reference as given, so changes to the caller's list appear once the adapter is told
     * to redraw.
     */
    private List<Comment> listData;
    private ObriMexActivity activity;

    public ListCommentAdapter(ObriMexActivity activity, List<Comment> listData) {

        this.activity = activity;
        this.listData = listData;
    }

    @Override
    public int getCount() {
        if (listData == null) {
            return 0;
        }
        return listData.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with the parent's context and no parent view, so the root layout params of
            // itemlist_comment are not resolved against the list.
            convertView = View.inflate(parent.getContext(), R.layout.itemlist_comment, null);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.itemlist_comment_img_avatar);
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.itemlist_comment_txt_title);
            viewHolder.txtTime = (TextView) convertView.findViewById(R.id.itemlist_comment_txt_time);
            viewHolder.txtContent = (TextView) convertView.findViewById(R.id.itemlist_comment_txt_content);
            // 绑定到缓存视图中
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // position stays below getCount, so this get is in range while listData is unchanged.
        Comment comment = listData.get(position);
        viewHolder.txtTitle.setText(comment.getUsername());
        viewHolder.txtContent.setText(comment.getContent());
        viewHolder.txtTime.setText(comment.getPublish());

        // 使用网络图片
        BitmapUtils bitmapUtils = new BitmapUtils(activity);
        // CustomBitmapLoadCallBack is an inner class of the activity, which is why it is built
        // with activity.new. A new BitmapUtils is made on every bind.
        bitmapUtils.display(viewHolder.imgAvatar, comment.getUserimg(), activity.new CustomBitmapLoadCallBack());
        return convertView;
    }

    /**
     * 通过类ViewHolder，存放控件 头像、标题、时间、内容
     */
    static class ViewHolder {
        ImageView imgAvatar;
        TextView txtTitle;
        TextView txtTime;
        TextView txtContent;
    }
}
