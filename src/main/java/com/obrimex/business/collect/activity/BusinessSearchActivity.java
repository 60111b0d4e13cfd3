/*
 * Lists posts found either by place and skill or by their creator, page by page, and opens the
 * publish screen for new ones. initActivity presets the login user's place and skill codes, builds
 * the service from the intent's baseUrl and runs freshListByData. That method queries on a
 * background thread and sends the JSON to handler as msg.obj, while freshActivityView turns such a
 * message into rows. loaded is the start position shared by the query and the pull-to-refresh
 * callbacks, and history chooses which query runs.
 */
package com.obrimex.business.collect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.PullToRefreshView;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.business.collect.model.BusinessSearchAdapter;
import com.obrimex.inform.service.InformServiceImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经验交流、信息采集、遇到问题：按地点和技能检索，或检索自己发布的（历史），发布新的
 */
public class BusinessSearchActivity extends ObriMexActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private ListView listView;
	private InformServiceImpl service;
	private PullToRefreshView mPullToRefreshView;
	private TextView activityTitle;
	private TextView noDataView;
	private Button historyBtn;
	private Button createBtn;
	private BusinessSearchAdapter adaptr;
	/** 检索自己发布的 */
	private boolean history = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_place_skill_history_activity);
		findViewById();
		initActivity();
		setListener();
	}

	@Override
	protected void findViewById() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.list_pulltorefreshview);
		listView = (ListView) findViewById(R.id.MyListView);
		activityTitle = (TextView) findViewById(R.id.activity_title);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		noDataView = (TextView) findViewById(R.id.list_nodata);
		historyBtn = (Button) findViewById(R.id.create_history);
		createBtn = (Button) findViewById(R.id.create_new);
	}

	@Override
	protected void initActivity() {
		Intent selfIntent = getIntent();
		// 标题和按钮文字是字符串资源 id
		activityTitle.setText(selfIntent.getIntExtra("title", -1));
		historyBtn.setText(selfIntent.getIntExtra("history", -1));
		createBtn.setText(selfIntent.getIntExtra("create", -1));
		// Clears the self flag on this screen's own intent; only historyBtn sets it to true.
		selfIntent.putExtra("self", false);
		isSearch = true;
		setSelects(false);
		// Presets the first query with the login user's own place and skill codes; a missing
		// "place" key throws before the skill preset runs, so both are skipped.
		try {
			placeSelectedCode = appData.loginUser.getString("place");
			placeSon.setTextByCode(placeBtn, placeParent, placeMiddle, placeSelectedCode,
					appData.sonPlaceDatas);
			skillSelectedCode = appData.loginUser.getString("skill");
			skillSon.setTextByCode(skillNewBtn, skillParent, skillSon, skillSelectedCode,
					appData.sonSkillsDatas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// baseUrl comes from the caller's intent and is passed on unchanged to PublishActivity.
		service = new InformServiceImpl(selfIntent.getStringExtra("baseUrl"));
		openWaitingBox(this, getResources().getString(R.string.loading_dialog));
		freshListByData();
	}

	@Override
	protected void freshListByData() {
		// The network query runs off the UI thread. history picks the creator query with the
		// user's id and two empty strings, otherwise the place and skill codes; loaded is the
		// start position either way. Any exception, including a missing login id, takes the
		// failure path instead of sending a message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = history ? service.searchByCreater(
							appData.loginUser.getString("id"), "", "", loaded)
							: service.searchByCondition(placeSelectedCode, skillSelectedCode, loaded);
					Message msg = new Message();
					msg.obj = result;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					showSearchFailure();
				}
			}
		}).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Waits one second, then restarts from position 1; the header is hidden as soon as the
		// request starts, not when its answer arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loaded = 1;
				freshListByData();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The next page starts after the rows already shown: with 20 rows, loaded becomes
				// 21. With no adapter yet, loaded keeps its current value.
				if (adaptr != null) {
					loaded = adaptr.getCount() + 1;
				}
				freshListByData();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		placeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				history = false;
				getIntent().putExtra("self", false);
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		skillNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				history = false;
				getIntent().putExtra("self", false);
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		closeSelecte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				skillOptions.setVisibility(View.GONE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.GONE);
			}
		});
		historyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 自己发布的：详情画面提供自己的操作
				history = true;
				getIntent().putExtra("self", true);
				reload();
			}
		});
		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(BusinessSearchActivity.this, PublishActivity.class);
				intent.putExtra("baseUrl", getIntent().getStringExtra("baseUrl"));
				intent.putExtra("title", getIntent().getIntExtra("create", -1));
				// Started for result so that onActivityResult reloads the list only when
				// PublishActivity returns RESULT_OK.
				startActivityForResult(intent, ActivityForResultUtil.BUSINESS_PUBLISH_RESULT);
			}
		});
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActivityForResultUtil.BUSINESS_PUBLISH_RESULT && resultCode == RESULT_OK) {
			reload();
		}
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			closeWaitingBox();
			// msg.obj is turned into text and parsed again, so any object whose toString is JSON
			// works. A "failure" code shows the server's result text and leaves init unchanged.
			JSONObject result = new JSONObject(msg.obj.toString());
			if ("failure".equals(result.get("code"))) {
				ActivityUtil.show(this, result.getString("result"));
			} else {
				JSONArray data = (JSONArray) result.get("data");
				// An empty first answer shows the no-data view and drops the adapter; an empty
				// later page only shows a toast and keeps the rows already shown.
				if (data.length() == 0 && init) {
					noDataView.setVisibility(View.VISIBLE);
					adaptr = null;
					listView.setAdapter(null);
				} else if (data.length() == 0) {
					Toast.makeText(this, R.string.list_data_nomore_msg, Toast.LENGTH_SHORT).show();
				} else {
					noDataView.setVisibility(View.GONE);
					// 第一页新建列表，后续页接在已显示的行后
					if (adaptr == null || loaded == 1) {
						adaptr = new BusinessSearchAdapter(this, data);
						listView.setAdapter(adaptr);
					} else {
						adaptr.freshListData(data);
					}
				}
				// Once any non-failure answer has arrived, later empty pages count as "no more"
				// rather than "no data".
				init = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
