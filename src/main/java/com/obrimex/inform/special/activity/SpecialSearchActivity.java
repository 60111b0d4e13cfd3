/*
 * Lists experts that match a place and skill filter, with pull-down reload and pull-up paging.
 * initActivity seeds the filter from the logged-in user's place and skill, opens a waiting box and
 * starts the first fetch. freshListByData runs the request on a worker thread and sends the reply
 * to the base class handler. freshActivityView closes the box and then shows the empty view,
 * replaces the list, reports that no more rows exist, or appends the page. The inherited loaded
 * field carries the start index from the refresh callbacks to the fetch.
 */
package com.obrimex.inform.special.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.PullToRefreshView;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.special.model.SpecialSearchListAdaptr;
import com.obrimex.inform.special.service.SpecialSearchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pull listeners so one PullToRefreshView drives reload from the top and paging
 * from the bottom. The filter widgets and the loaded and init state come from the base class.
 */
@SuppressLint("CutPasteId")
public class SpecialSearchActivity extends ObriMexActivity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private TextView noDataView;
	private TextView activityTitle;
	private ListView listView;
	/**
	 * Created in initActivity before the first fetch. freshListByData relies on it being set.
	 */
	SpecialSearchService service;

	/**
	 * Null until a first page arrives, and reset to null when a first search returns no rows.
	 * onFooterRefresh derives a start index only when it is set.
	 */
	SpecialSearchListAdaptr adaptr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_place_skill_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		// 下拉列表刷新
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.list_pulltorefreshview);
		// 隐藏二级菜单
		setSelects(false);
		// 列表显示信息
		listView = (ListView) findViewById(R.id.MyListView);
		// 标题
		activityTitle = (TextView) findViewById(R.id.activity_title);
		// 标题头内容
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		closeSelecte = (LinearLayout) findViewById(R.id.full_screan);
		// 无数据显示
		noDataView = (TextView) findViewById(R.id.list_nodata);
	}

	@Override
	protected void initActivity() {
		activityTitle.setText(R.string.title_person_text);
		service = new SpecialSearchService();
		isSearch = true;

		// If either key is missing from the user record, getString throws and the rest of this
		// block is skipped. For example, a missing place leaves both codes at their earlier
		// values.
		try {
			// 设置默认的地区
			placeSelectedCode = appData.loginUser.getString("place");
			placeSon.setTextByCode(placeBtn, placeParent, placeMiddle, placeSelectedCode, appData.sonPlaceDatas);
			// 设置默认的技能
			skillSelectedCode = appData.loginUser.getString("skill");
			skillSon.setTextByCode(skillNewBtn, skillParent, skillSon, skillSelectedCode, appData.sonSkillsDatas);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 刷新页面
		// 打开框
		openWaitingBox(this, getResources().getString(R.string.loading_dialog));
		// The fetch uses the current loaded value, and the waiting box opened above is closed in
		// freshActivityView.
		this.freshListByData();
	}

	@Override
	protected void freshListByData() {
		new Thread(

		new Runnable() {
			@Override
			public void run() {
				try {
					// The request runs off the UI thread. Its result goes back through handler, so
					// freshActivityView handles it. If an exception is thrown, the waiting box closes
					// and the failure is shown.
					JSONObject result = service.searchByCondition(placeSelectedCode, skillSelectedCode, loaded);

					Message msg = new Message();
					msg.obj = result;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					showSearchFailure();
				}
			}
		}

		).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resetting loaded to 1 makes freshActivityView build a new adapter instead of
				// appending to the old one.
				loaded = 1;
				freshListByData();
				// Completion is signalled as soon as the fetch thread has started, not when its
				// reply arrives.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With no adapter yet, loaded keeps its previous value, so the same start index is
				// requested again.
				if (adaptr != null) {
					// Skips the rows already shown. For example, 10 rows in the adapter give
					// startIndex 11, and 20 give 21.
					loaded = adaptr.getCount() + 1;
				}
				freshListByData();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void setListener() {

		// 点击返回按钮及事件
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpecialSearchActivity.this.finish();
			}
		});

		// 地区点击函数
		placeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opening one filter panel hides the other and shows the overlay, so at most one
				// panel is visible.
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});

		// 技能点击函数
		skillNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});

		// 拦截遮罩区域的点击，不做处理
		closeSelecte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		// These registrations route pull gestures to onHeaderRefresh and onFooterRefresh.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			closeWaitingBox();
			// The reply is parsed again from its string form, so msg.obj needs only a toString
			// that yields JSON.
			JSONObject result = new JSONObject(msg.obj.toString());
			// A failure reply shows its result text and leaves the list and the init flag
			// unchanged.
			if ("failure".equals(result.get("code"))) {
				ActivityUtil.show(this, result.getString("result"));

			} else {
				// 判断如果没有后续数据并且是初始化的话
				if ("[]".equals(result.get("data").toString()) && init) {
					noDataView.setVisibility(View.VISIBLE);
					// 清除上一检索条件的结果
					adaptr = null;
					listView.setAdapter(null);
					init = false;
				}else if (adaptr == null || loaded == 1) {
					// 第一页替换列表，后续页接在已显示的行后
					noDataView.setVisibility(View.GONE);
					adaptr = new SpecialSearchListAdaptr(this, (JSONArray) result.get("data"));
					listView.setAdapter(adaptr);
				} else if ("[]".equals(result.get("data").toString())) {
					ActivityUtil.show(this, getString(R.string.list_data_nomore_msg));
				} else {
					noDataView.setVisibility(View.GONE);
					// Appends the page to the adapter's rows, so the next footer pull derives
					// loaded from the larger count.
					adaptr.freshListData((JSONArray) result.get("data"));
				}
				// Cleared after every reply that is not a failure, so only the first such reply
				// can show the empty view.
				init = false;
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
