/*
 * Searches inform items by place and by skill or news category, and shows the results as a paged
 * list with pull-to-refresh. initActivity sets the mode from the "type" extra, seeds the place and
 * category codes from the logged-in user and loads the first page. freshListByData runs
 * searchByCondition on a worker thread with the offset in loaded, and a header pull resets that
 * offset to 1 while a footer pull moves it past the rows shown. freshActivityView then replaces or
 * appends rows, and the shared fields loaded, init, adaptr and the selected codes tie these steps
 * together.
 */
package com.obrimex.inform.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.PullToRefreshView;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.model.SearchBaseAdapter;
import com.obrimex.inform.service.InformServiceImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class InformSearchActivity extends ObriMexActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private ListView listView;
	InformServiceImpl service;
	private PullToRefreshView mPullToRefreshView;
	private TextView activityTitle;
	/**
	 * Declared here, so this class's code uses this field rather than the backBtn that
	 * ObriMexActivity's other subclasses use.
	 */
	private ImageView backBtn;
	private LinearLayout placeContainer;
	SearchBaseAdapter adaptr;
	private TextView noDataView;
	private TextView businessLabel;
	/**
	 * True selects the news option panel and news codes; false selects the skill panels.
	 */
	private boolean news=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_place_skill_activity);
		findViewById();
		initActivity();
		setListener();
	}

	@Override
	protected void findViewById() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.list_pulltorefreshview);
		businessLabel = (TextView) findViewById(R.id.business_label);
		placeContainer = (LinearLayout) findViewById(R.id.place_container);
		listView = (ListView) findViewById(R.id.MyListView);
		activityTitle = (TextView) findViewById(R.id.activity_title);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		closeSelecte = (LinearLayout) findViewById(R.id.full_screan);
		noDataView = (TextView) findViewById(R.id.list_nodata);
	}

	@Override
	protected void initActivity() {
		Intent selfIntent = getIntent();
		activityTitle.setText(selfIntent.getIntExtra("title", -1));
		isSearch = true;
		if ("news".equals(selfIntent.getStringExtra("type"))) {
			news=true;
			setSelects(news);
			businessLabel.setText(R.string.select_news_label);
			// The button starts with the text of the currently selected news option.
			skillNewBtn.setText(newsOption.selectAdapter.getItemText(newsOption.select
					.getCurrentItem()));
		} else {
			setSelects(news);
			if ("knowledge".equals(selfIntent.getStringExtra("type"))) {
				placeContainer.setVisibility(View.GONE);
			}
			// The button text joins the selected parent and child skill names with a space.
			skillNewBtn.setText(skillParent.selectAdapter.getItemText(skillParent.select
					.getCurrentItem())
					+ " "
					+ skillSon.selectAdapter.getItemText(skillSon.select
							.getCurrentItem()));
		}

		try {
			placeSelectedCode = appData.loginUser.getString("place");
			placeSon.setTextByCode(placeBtn, placeParent, placeMiddle,
					placeSelectedCode, appData.sonPlaceDatas);
			if ("news".equals(selfIntent.getStringExtra("type"))
					|| "calendar".equals(selfIntent.getStringExtra("type"))) {
				// News and calendar searches use only the first two characters of the place code,
				// e.g. "110105" becomes "11", so the code must have at least two characters.
				placeSelectedCode = placeSelectedCode.substring(0, 2);
			}
			if(news){
				// In news mode the first news option's code is used, not the user's skill.
				skillSelectedCode=(String) newsOption.selectAdapter.getItemCode(0);
			}else{
				skillSelectedCode=appData.loginUser.getString("skill");
				skillSon.setTextByCode(skillNewBtn, skillParent, skillSon,
						skillSelectedCode, appData.sonSkillsDatas);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		service = new InformServiceImpl(selfIntent.getStringExtra("baseUrl"));
		// The waiting box opened here is closed in freshActivityView when the result arrives.
		openWaitingBox(this,
				getResources().getString(R.string.loading_dialog));
		freshListByData();
	}

	@Override
	protected void freshListByData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = service.searchByCondition(
							placeSelectedCode, skillSelectedCode, loaded);
					Message msg = new Message();
					msg.obj = result;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request reports the failure instead of sending a message, so
					// freshActivityView is not called.
					showSearchFailure();
				}
			}
		}).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After a 1000 ms delay the list restarts at offset 1; the refresh header is completed as
		// soon as the request thread starts, not when its data arrives.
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
				// The offset follows the rows shown, e.g. 10 rows give 11 and 20 rows give 21.
				if (adaptr != null)
					loaded = adaptr.getCount() + 1;
				// If there is no adapter yet, loaded keeps its previous value.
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
				InformSearchActivity.this.finish();
			}
		});
		placeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				placeOptions.setVisibility(View.VISIBLE);
				// Only the place panel is shown; whichever of the skill and news panels exists is
				// hidden.
				if (skillOptions != null)
					skillOptions.setVisibility(View.GONE);
				if(newsOptions!=null)
					newsOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		skillNewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (news) {
					// Only the panel for the current mode is shown, and the place panel is hidden.
					newsOptions.setVisibility(View.VISIBLE);
				} else {
					skillOptions.setVisibility(View.VISIBLE);
				}
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		// The empty listener makes the view clickable, so taps on it are consumed and do not reach
		// the views below it.
		closeSelecte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			closeWaitingBox();
			JSONObject result = new JSONObject(msg.obj.toString());
			// A "failure" code shows the server's "result" text and leaves the list unchanged.
			if ("failure".equals(result.get("code"))) {
				ActivityUtil.show(InformSearchActivity.this,
						result.getString("result"));
			} else {
				// An empty first response shows the no-data text and clears the list. Later, an empty
				// response creates an empty adapter if none exists yet; otherwise it only shows the
				// no-more toast.
				if ("[]".equals(result.get("data").toString()) && init) {
					noDataView.setVisibility(View.VISIBLE);
					adaptr = null;
					listView.setAdapter(null);
					init = false;
				} else {
					// A first page (loaded 1) replaces the rows, and a later page is appended.
					if (adaptr == null || loaded == 1) {
						noDataView.setVisibility(View.GONE);
						adaptr = new SearchBaseAdapter(InformSearchActivity.this,
								(JSONArray) result.get("data"));
						listView.setAdapter(adaptr);
					} else if ("[]".equals(result.get("data").toString())) {
						Toast.makeText(InformSearchActivity.this,
								R.string.list_data_nomore_msg, Toast.LENGTH_SHORT)
								.show();
					} else {
						noDataView.setVisibility(View.GONE);
						adaptr.freshListData((JSONArray) result.get("data"));
					}
				}
				// Cleared after every successful response, so only the first one can show the
				// no-data text.
				init = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
