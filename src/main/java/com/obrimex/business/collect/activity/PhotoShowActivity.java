/*
 * Shows one photo, whose file path comes in the starting intent under "path", scaled to the screen
 * size, and lets the user either go back or ask the caller to delete it. onCreate sets the layout,
 * then calls findViewById, setListener and initActivity in that order, because the listeners and
 * the image need the views to be found first. Delete returns RESULT_OK with the same path under
 * "delImg", so the caller can tell which photo to drop. Back finishes without setting a result.
 */
package com.obrimex.business.collect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.torvevio.common.util.PicUtil;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

public class PhotoShowActivity extends ObriMexActivity {

    private ImageView photoSrc;
    private ImageView deleteBtn;
    private String   path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photoshow_activity);

        findViewById();
        setListener();
        initActivity();
    }

    @Override
    protected void findViewById() {
        // backBtn is not declared in this class, so it is a field of the base activity; it must be
        // assigned here before setListener attaches a click handler to it.
        backBtn   = (ImageView) findViewById(R.id.version_back_btn);
        deleteBtn = (ImageView) findViewById(R.id.show_photo_delete);
        photoSrc  = (ImageView) findViewById(R.id.photo_show_src);
    }

    @Override
    protected void setListener() {
        backBtn.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    finish();
                }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The incoming intent is reused as the result, so it still carries "path"
                        // next to "delImg".
                        Intent intent = getIntent();
                        intent.putExtra("delImg", path);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }
    @Override
    protected void initActivity() {
        // path is read here and also returned by the delete button. The screen width and height in
        // pixels are the size passed to PicUtil for the bitmap.
        path       = getIntent().getStringExtra("path");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int mScreenWidth = metric.widthPixels;
        int mScreenHeight = metric.heightPixels;
        photoSrc.setImageBitmap(PicUtil.getImageThumbnail(path, mScreenWidth, mScreenHeight));
    }

    /**
     * Left empty: this screen does nothing with refresh messages or list data.
     */
    @Override
    protected void freshActivityView(Message msg) {}

    @Override
    protected void freshListByData() {}
}
