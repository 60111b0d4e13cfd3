/*
 * Abstract base for the app's screens, holding shared UI plumbing: a main-thread handler that
 * passes every message to freshActivityView, a single waiting dialog, click throttling, remote
 * image display, and wheel panels for choosing a place, a skill or news type, and a start and end
 * date. onCreate must run first, because it sets appData and handler, which the selection and HTML
 * helpers use. setSelects and buildCalenderSelcet also need the content view already set, and
 * buildCalenderSelcet needs startYearNum and endYearNum. Confirming a panel stores the chosen code
 * or date, hides the panel and its mask, then either restarts from page one when isSearch is set
 * or calls freshListByData when freshByOption is set.
 */
package com.torvevio.myapp.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.obrimex.R;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.PicUtil;
import com.torvevio.common.util.SelectUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有界面的基类：处理消息、等待框、地点/技能/资讯类型选择框、日期选择框、分页状态
 */
public abstract class ObriMexActivity extends Activity {

	/**
	 * The application object; its place, skill and news data fill the selection wheels.
	 */
	public ObriMexApplication appData;

	/** 工作线程的消息在主线程交给 freshActivityView */
	public Handler handler;

	protected ImageView backBtn;

	/**
	 * Screen size in pixels, read once from the display metrics in onCreate.
	 */
	protected int screenWidth;

	protected int screenHeight;

	/** 地点、技能（或资讯类型）按钮 */
	protected TextView placeBtn;
	protected TextView skillNewBtn;

	/** 选择面板 */
	protected View placeOptions;
	protected View skillOptions;
	protected View newsOptions;

	/** 选择面板的遮罩 */
	protected LinearLayout closeSelecte;

	protected SelectUtils placeParent;
	protected SelectUtils placeMiddle;
	protected SelectUtils placeSon;
	protected SelectUtils skillParent;
	protected SelectUtils skillSon;
	protected SelectUtils newsOption;

	/**
	 * Code of the deepest place level that has a non-empty code; it stays "" until the place panel
	 * is confirmed.
	 */
	protected String placeSelectedCode = "";
	protected String skillSelectedCode = "";

	/** 选择完成后是否调用 freshListByData */
	protected boolean freshByOption = true;

	/** 日期选择 */
	protected int startYearNum;
	/**
	 * Last year on the date wheels; the years run from startYearNum to endYearNum inclusive.
	 */
	protected int endYearNum;
	/**
	 * Dates as zero-padded "yyyy-MM-dd" text, so comparing the strings gives calendar order.
	 */
	protected String startDate;
	protected String endDate;

	/** 检索画面：选择完成后从第一页重新检索 */
	protected boolean isSearch = false;
	/**
	 * reload() sets these back to true and page 1 before it fetches again.
	 */
	protected boolean init = true;
	protected int loaded = 1;

	/**
	 * At most one dialog is tracked; opening a new one first dismisses the previous one.
	 */
	private Dialog waitingBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler is bound to the main looper, so handleMessage runs on the UI thread
		// whichever thread sends the message.
		super.onCreate(savedInstanceState);
		appData = (ObriMexApplication) getApplication();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				freshActivityView(msg);
			}
		};
	}

	/**
	 * Subclasses look up their views here; the base class never calls these first three itself.
	 */
	protected abstract void findViewById();

	protected abstract void setListener();

	protected abstract void initActivity();

	protected abstract void freshActivityView(Message msg);

	/**
	 * Called by optionDone and reload to fetch or refresh the screen's data.
	 */
	protected abstract void freshListByData();

	public void openWaitingBox(Context context, String msg) {
		// Closing first keeps a second call from leaving an earlier dialog on screen with no
		// reference to dismiss it.
		closeWaitingBox();
		waitingBox = new Dialog(context, R.style.progress_dialog);
		waitingBox.setContentView(R.layout.dialog);
		// The back key can dismiss the box; the isShowing check in closeWaitingBox covers that
		// case.
		waitingBox.setCancelable(true);
		((TextView) waitingBox.findViewById(R.id.id_tv_loadingmsg)).setText(msg);
		waitingBox.show();
	}

	public void closeWaitingBox() {
		if (waitingBox != null && waitingBox.isShowing()) {
			waitingBox.dismiss();
		}
		// The reference is cleared even if the box was already gone, so the next open starts
		// fresh.
		waitingBox = null;
	}

	/**
	 * 检索失败：关闭等待框并提示（可在任意线程调用）
	 */
	public void showSearchFailure() {
		closeWaitingBox();
		ActivityUtil.show(this, getString(R.string.login_exception_msg));
	}

	/**
	 * HTML 内容在工作线程解析（图片由 imageGetter 读取），解析完后在主线程显示
	 */
	public void setHtmlText(final TextView view, final String html, final Html.ImageGetter imageGetter) {
		// A new thread per call runs the parse, since the image getter may block while it reads
		// images.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final CharSequence text = Html.fromHtml(html, imageGetter, null);
				// The result goes back through the main-looper handler because the TextView may
				// only be changed on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						view.setText(text);
					}
				});
			}
		}).start();
	}

	/**
	 * 防止连续点击：暂时不可点击，一秒后恢复
	 */
	public void setEventViewDisClickable(final View view) {
		view.setClickable(false);
		// Runs on the view's own thread after 1000 ms; a second tap within that time is ignored.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setClickable(true);
			}
		}, 1000);
	}

	/**
	 * 显示内容图片（服务器的相对路径或完整地址）
	 */
	public void getContentImg(ImageView imageView, String imgPath) {
		// A new BitmapUtils is made for each call; PicUtil.imageUrl turns the given path into the
		// address that is loaded.
		new BitmapUtils(this).display(imageView, PicUtil.imageUrl(imgPath), new CustomBitmapLoadCallBack());
	}

	/**
	 * 图片加载回调：失败时显示默认图片
	 */
	public class CustomBitmapLoadCallBack extends BitmapLoadCallBack<ImageView> {

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			container.setImageBitmap(bitmap);
		}

		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			// Failure always puts the default image in, so a view reused from an earlier row does
			// not keep its old picture.
			container.setImageResource(R.drawable.default_img);
		}
	}

	/**
	 * 建立地点、技能（news 为 true 时资讯类型）选择框
	 */
	public void setSelects(boolean news) {
		// The place panel reuses the id select_start_time and the skill panel select_end_time, the
		// same containers the date panels use in buildCalenderSelcet.
		placeBtn = (TextView) findViewById(R.id.select_place);
		skillNewBtn = (TextView) findViewById(R.id.select_skill);
		placeOptions = findViewById(R.id.select_start_time);
		closeSelecte = (LinearLayout) findViewById(R.id.full_screan);
		final Map<String, JSONArray> places = appData.sonPlaceDatas;
		final Map<String, JSONArray> skills = appData.sonSkillsDatas;
		// Wheels are built bottom-up because each parent is constructed with its child, giving the
		// chain parent → middle → son, all keyed into the places map.
		placeSon = new Option(null, places);
		placeMiddle = new Option(placeSon, places);
		placeParent = new Option(placeMiddle, places);
		placeParent.createSelect(R.id.fatherSelect1, 5, 0);
		placeMiddle.createSelect(R.id.place_middle, 5, 0);
		placeSon.createSelect(R.id.sonSelect1, 5, 0);
		// Filling the top wheel with the "0" entry cascades down: Option.updateOptions refills the
		// middle wheel from the current top code, and that refill fills the son in the same way.
		placeParent.updateOptions(places.get("0"));
		findViewById(R.id.btn_common_done_place).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The deepest level comes first, so the most specific non-empty code wins.
				placeSelectedCode = selectedCode(placeSon, placeMiddle, placeParent);
				// The text joins all three item texts with spaces, including those of items that
				// have no code.
				placeBtn.setText(itemText(placeParent) + " " + itemText(placeMiddle) + " "
						+ itemText(placeSon));
				optionDone(placeOptions);
			}
		});
		if (news) {
			newsOptions = findViewById(R.id.select_news);
			// A single wheel with no child and no map, so it never cascades.
			newsOption = new Option(null, null);
			newsOption.createSelect(R.id.news, 5, 0);
			newsOption.updateOptions(appData.newsDatas);
			findViewById(R.id.btn_common_done_news).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The news type code goes into skillSelectedCode, so the rest of the screen
					// reads it as the second filter; an item with an empty code gives "".
					skillSelectedCode = (String) newsOption.selectAdapter
							.getItemCode(newsOption.select.getCurrentItem());
					skillNewBtn.setText(itemText(newsOption));
					optionDone(newsOptions);
				}
			});
		} else {
			skillOptions = findViewById(R.id.select_end_time);
			skillSon = new Option(null, skills);
			skillParent = new Option(skillSon, skills);
			skillParent.createSelect(R.id.fatherSelect2, 5, 0);
			skillSon.createSelect(R.id.sonSelect2, 5, 0);
			skillParent.updateOptions(skills.get("0"));
			findViewById(R.id.btn_common_done_skill).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Son before parent, with the unused third slot left null, which selectedCode
					// skips.
					skillSelectedCode = selectedCode(skillSon, skillParent, null);
					skillNewBtn.setText(itemText(skillParent) + " " + itemText(skillSon));
					optionDone(skillOptions);
				}
			});
		}
	}

	/**
	 * 建立开始、结束日期选择框（年份从 startYearNum 到 endYearNum）
	 */
	public void buildCalenderSelcet() {
		// The same pattern the date wheels produce, so today and the wheel dates compare as
		// strings.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final String today = format.format(new Date());
		Calendar calendar = Calendar.getInstance();
		// Defaults cover the whole range, from 1 January of startYearNum to today.
		endDate = today;
		startDate = startYearNum + "-01-01";
		closeSelecte = (LinearLayout) findViewById(R.id.full_screan);
		final TextView startBtn = (TextView) findViewById(R.id.notice_search_start_date);
		final TextView endBtn = (TextView) findViewById(R.id.notice_search_end_date);
		final View startPanel = findViewById(R.id.select_start_time);
		final View endPanel = findViewById(R.id.select_end_time);
		// All start wheels are at index 0: the first year, "01" and "01", which matches the
		// default startDate.
		final SelectUtils[] start = dateSelects(R.id.starttime_year, R.id.starttime_mounth,
				R.id.starttime_day, startYearNum, 0, 0);
		// The end wheels open on today. The year is capped at endYearNum. Calendar.MONTH is
		// zero-based, so it is already the index on the 1–12 wheel, and the day of the month is
		// reduced by one to match; for example, the 15th becomes index 14.
		final SelectUtils[] end = dateSelects(R.id.endtime_year, R.id.endtime_mounth,
				R.id.endtime_day, Math.min(calendar.get(Calendar.YEAR), endYearNum),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 1);
		startBtn.setText(startDate);
		endBtn.setText(endDate);
		// Opening one date panel hides the other and shows the mask behind them.
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endPanel.setVisibility(View.GONE);
				startPanel.setVisibility(View.VISIBLE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		endBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPanel.setVisibility(View.GONE);
				endPanel.setVisibility(View.VISIBLE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.btn_common_done_starttime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = dateText(start);
				// The start is checked against the confirmed endDate, not against the end wheels.
				// On either error a toast is shown and the panel stays open.
				if (date.compareTo(endDate) > 0) {
					ActivityUtil.show(ObriMexActivity.this, getString(R.string.search_date_between_error_msg));
				} else if (date.compareTo(today) > 0) {
					ActivityUtil.show(ObriMexActivity.this, getString(R.string.search_date_bigger_today_error_msg));
				} else {
					startDate = date;
					startBtn.setText(date);
					optionDone(startPanel);
				}
			}
		});
		findViewById(R.id.btn_common_done_endtime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = dateText(end);
				// Likewise, the end is checked against the confirmed startDate.
				if (startDate.compareTo(date) > 0) {
					ActivityUtil.show(ObriMexActivity.this, getString(R.string.search_date_between_error_msg));
				} else if (date.compareTo(today) > 0) {
					ActivityUtil.show(ObriMexActivity.this, getString(R.string.search_date_bigger_today_error_msg));
				} else {
					endDate = date;
					endBtn.setText(date);
					optionDone(endPanel);
				}
			}
		});
	}

	/**
	 * Builds three wheels: the years startYearNum..endYearNum, months 1..12 and days 1..31. Each
	 * entry uses one padded string as its id, code and name.
	 */
	private SelectUtils[] dateSelects(int yearId, int monthId, int dayId, int year, int month, int day) {
		SelectUtils[] selects = new SelectUtils[3];
		int[] ids = { yearId, monthId, dayId };
		int[] from = { startYearNum, 1, 1 };
		int[] to = { endYearNum, 12, 31 };
		// The year index is the offset from startYearNum, for example 3 when year is three above
		// it; month and day arrive as zero-based indexes.
		int[] current = { year - startYearNum, month, day };
		for (int i = 0; i < 3; i++) {
			JSONArray options = new JSONArray();
			try {
				for (int n = from[i]; n <= to[i]; n++) {
					// Pads to two digits, so 7 becomes "07" and 12 stays "12".
					String code = n < 10 ? "0" + n : String.valueOf(n);
					options.put(new JSONObject().put("id", code).put("code", code).put("name", code));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A plain Option with no child, so moving a date wheel never refills another wheel.
			selects[i] = new Option(null, null);
			selects[i].createSelect(ids[i], 5, 0);
			selects[i].updateOptions(options);
			// The index is set after the options are loaded so that it refers to the new entries.
			selects[i].select.setCurrentItem(current[i]);
		}
		return selects;
	}

	private String dateText(SelectUtils[] selects) {
		return itemText(selects[0]) + "-" + itemText(selects[1]) + "-" + itemText(selects[2]);
	}

	private String itemText(SelectUtils option) {
		return option.selectAdapter.getItemText(option.select.getCurrentItem()).toString();
	}

	/**
	 * 选中的最下一级的代码，未选时取上一级
	 */
	private String selectedCode(SelectUtils... options) {
		// Looks for the first non-empty code among the arguments in order, skipping nulls; if all
		// are empty it returns "". For example, with the son on an entry whose code is empty and
		// the middle on code "5101", the result is "5101".
		for (SelectUtils option : options) {
			if (option == null) {
				continue;
			}
			String code = option.selectAdapter.getItemCode(option.select.getCurrentItem()).toString();
			if (!"".equals(code)) {
				return code;
			}
		}
		return "";
	}

	/**
	 * 选择完成：关闭面板，检索画面从第一页重新检索
	 */
	private void optionDone(View panel) {
		panel.setVisibility(View.GONE);
		closeSelecte.setVisibility(View.GONE);
		// isSearch takes precedence: a search screen always restarts from page one, whatever
		// freshByOption says.
		if (isSearch) {
			reload();
		} else if (freshByOption) {
			freshListByData();
		}
	}

	/**
	 * 从第一页重新检索
	 */
	protected void reload() {
		// Paging goes back to page 1 before the fetch. The waiting box stays until closeWaitingBox
		// or showSearchFailure is called.
		loaded = 1;
		init = true;
		openWaitingBox(this, getString(R.string.loading_dialog));
		freshListByData();
	}

	/**
	 * 一个滚轮：选中项变化时把下级选项装入子滚轮
	 */
	private class Option extends SelectUtils {

		/**
		 * The next-level wheel, or null for the last level.
		 */
		private final SelectUtils son;

		/**
		 * Options for the child, keyed by the code of this wheel's current item.
		 */
		private final Map<String, JSONArray> sonDatas;

		Option(SelectUtils son, Map<String, JSONArray> sonDatas) {
			super(ObriMexActivity.this, null);
			this.son = son;
			this.sonDatas = sonDatas;
		}

		@Override
		public void updateOptions(JSONArray options) {
			super.updateOptions(options);
			// Reloading this wheel refreshes its child straight away, so every level below stays
			// consistent with the new options.
			optionScrollingFinished(select);
		}

		@Override
		protected void optionChanged(AbstractWheel wheel, int oldValue, int newValue) {
			// Both a change and the end of a scroll refill the child.
			optionScrollingFinished(wheel);
		}

		@Override
		protected void optionScrollingFinished(AbstractWheel wheel) {
			if (son != null) {
				// A code with no entry gives an empty array, which clears the child and, through
				// its own updateOptions, every level below it.
				JSONArray options = sonDatas.get(selectAdapter.getItemCode(select.getCurrentItem()).toString());
				son.updateOptions(options == null ? new JSONArray() : options);
			}
		}
	}
}
