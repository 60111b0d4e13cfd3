/*
 * Lists notices that match the logged-in user's place and skill between startDate and endDate,
 * paged through a pull-to-refresh view. initActivity opens a waiting box and calls
 * freshListByData. That method runs service.searchByCondition on a new thread with the inherited
 * loaded offset and sends the result to handler. freshActivityView closes the box and parses such
 * a result: it reports a failure code, shows the no-data view for an empty first response, reports
 * no more data for a later empty page, or creates or extends the adapter. Pulling down resets
 * loaded to 1, and pulling up moves it past the rows already shown.
 */
package com.obrimex.inform.notice.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.PullToRefreshView;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.notice.model.NoticeSearchListAdaptr;
import com.obrimex.inform.notice.service.NoticeSearchService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class NoticeSearchActivity extends ObriMexActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * 资讯检索服务对象
	 */
	NoticeSearchService service;

	/**
	 * 上拉下拉检索View
	 */
	private PullToRefreshView mPullToRefreshView;

	/**
	 * 无检索结果提示
	 */
	private TextView noDataView;

	/**
	 * 检索结果列表适配器
	 */
	NoticeSearchListAdaptr adaptr;

	/**
	 * 资讯检索列表
	 */
	private ListView listView;

	/**
	 * 企业Id
	 */
	private String skillParentId;

	/**
	 * 地域Id
	 */
	private String placeParentId;

	/**
	 * 开始日期
	 */
	private TextView startDateBtn;

	/**
	 * 结束日期
	 */
	private TextView endDateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_time_activity);

		// Views must be found before setListener registers on them, and initActivity starts the
		// first search only after both.
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void setListener() {
		// 下拉、上拉刷新监听
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void findViewById() {
		mPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.list_pulltorefreshview);

		// 设置开始日期选择
		startDateBtn = (TextView) findViewById(R.id.notice_search_start_date);
		startYearNum = 2005;
		endYearNum = 2025;

		buildCalenderSelcet();

		// 设置结束日期选择
		endDateBtn = (TextView) findViewById(R.id.notice_search_end_date);

		this.listView = (ListView) this.findViewById(R.id.MyListView);
		this.backBtn = (ImageView) this.findViewById(R.id.version_back_btn);
		this.noDataView = (TextView) this.findViewById(R.id.list_nodata);
	}

	@Override
	protected void initActivity() {

		this.service = new NoticeSearchService();
		this.isSearch = true;
		
		// freshActivityView closes this box, or the search thread when the search throws.
		openWaitingBox(this, this.getResources().getString(R.string.loading_dialog));

		// 检索处理
		freshListByData();
	}

	@Override
	protected void freshListByData() {
		// The network search runs off the UI thread. Its result reaches the UI as a message sent
		// through handler; a failure closes the waiting box and is shown.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// 获取登录者个人资料
					JSONObject user = appData.loginUser;

					// 按条件检索数据
					JSONObject result = service.searchByCondition(
							user.getString("place"), user.getString("skill"),
							startDate, endDate, loaded);

					Message msg = new Message();
					msg.obj = result;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					showSearchFailure();
				} catch (IOException e) {
					e.printStackTrace();
					showSearchFailure();
				} catch (JSONException e) {
					e.printStackTrace();
					showSearchFailure();
				}
			}
		});
		thread.start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 延迟1秒
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Resetting to 1 makes freshActivityView build a new adapter rather than append,
				// so the first page replaces the whole list.
				loaded = 1;

				// 检索并显示
				freshListByData();
				// The refresh header is closed as soon as the search thread starts, not when its
				// result arrives.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 延迟1秒
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// 尚无检索结果时适配器未创建
				if (adaptr != null) {
					// Each later page is appended to the adapter, so getCount() is the rows shown.
					// For example, a page of 10 gives 11, and another page of 10 gives 21. With no
					// adapter yet, the same offset is requested again.
					loaded = adaptr.getCount() + 1;
				}

				// 检索并显示
				freshListByData();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {

			closeWaitingBox();

			// 解析msg中传递的数据
			JSONObject result = new JSONObject(msg.obj.toString());

			// Only a String value equal to "failure" matches, and then the server's result text is
			// shown as a message. A missing code throws JSONException.
			if ("failure".equals(result.get("code"))) {
				ActivityUtil.show(this, result.getString("result"));

			} else if ("[]".equals(result.get("data").toString()) && init) {
				this.noDataView.setVisibility(View.VISIBLE);
				// 清除上一检索条件的结果
				adaptr = null;
				listView.setAdapter(null);
				this.init = false;
			} else if ("[]".equals(result.get("data").toString())) {
				ActivityUtil.show(this,
						this.getString(R.string.list_data_nomore_msg));
			} else {
				this.noDataView.setVisibility(View.GONE);
				// 第一页新建列表适配器，后续页接在已显示的行后
				if (adaptr == null || loaded == 1) {
					adaptr = new NoticeSearchListAdaptr(this,
							(JSONArray) result.get("data"));
					listView.setAdapter(adaptr);
				} else {
					adaptr.freshListData((JSONArray) result.get("data"));
				}
			}
			this.init = false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
