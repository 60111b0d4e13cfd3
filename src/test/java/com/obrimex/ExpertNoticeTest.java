/*
 * Robolectric tests for the expert search and notice search screens, using accounts registered on
 * the test server through AppTest helpers. Experts are registered with different place codes, so
 * the farmer's list shows one matching expert, whose dial screen then starts call and SMS intents.
 * The notice tests move the start and end date wheels and check which rows the list reloads. They
 * also check that a range ending before its start is refused, and how paging and failed searches
 * behave. The last test reuses a row view in each of three list adapters.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import antistatic.spinnerwheel.AbstractWheel;

import com.obrimex.inform.model.SearchBaseAdapter;
import com.obrimex.inform.notice.activity.NoticeDetailActivity;
import com.obrimex.inform.notice.activity.NoticeSearchActivity;
import com.obrimex.inform.notice.model.NoticeSearchListAdaptr;
import com.obrimex.inform.special.activity.SpecialDialActivity;
import com.obrimex.inform.special.activity.SpecialSearchActivity;
import com.obrimex.inform.special.model.SpecialSearchListAdaptr;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Experts; notices between two dates. */
public class ExpertNoticeTest extends AppTest {

	@Test
	public void farmerFindsTheMatchingExpertThenCallsAndWrites() throws Exception {
		// The first expert's phone is kept to check the dial screen and the tel: and smsto: URIs.
		String tel = newPhone();
		// Two experts of user type "2" are registered, one in place 510122 and one in 420106.
		// After the farmer is set up, the list must hold only 李四, whose phone is the first
		// expert's.
		registerAndLogin(tel, "123456", "2", "510122", "0101", "双流农技站");
		registerAndLogin(newPhone(), "123456", "2", "420106", "0101", "武昌农技站");
		farmer();
		SpecialSearchActivity search = Robolectric.buildActivity(SpecialSearchActivity.class).setup().get();
		ListView list = search.findViewById(R.id.MyListView);
		// Rows load asynchronously, so the titles are polled until they match.
		waitFor(() -> rowTitles(list).equals(Arrays.asList("李四")));

		tapRow(list, 0);
		SpecialDialActivity dial = next(search, SpecialDialActivity.class);
		assertEquals("李四", textOf(dial, R.id.dial_expertname));
		assertEquals(tel, textOf(dial, R.id.dial_expert_tel));
		assertEquals("双流农技站", textOf(dial, R.id.dial_expert_company));
		// The dial button must start ACTION_DIAL with tel:, and the message button ACTION_SENDTO
		// with smsto:. Each getNextStartedActivity call consumes one recorded intent.
		dial.findViewById(R.id.dial_tel_btn).performClick();
		Intent call = shadowOf(dial).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:" + tel, call.getDataString());
		dial.findViewById(R.id.dial_msg_btn).performClick();
		Intent sms = shadowOf(dial).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + tel, sms.getDataString());
	}

	@Test
	public void noticesBetweenTwoDates() throws Exception {
		registerAndLogin(newPhone(), "123456", "1", "5101", "01", null);
		NoticeSearchActivity search = Robolectric.buildActivity(NoticeSearchActivity.class).setup().get();
		ListView list = search.findViewById(R.id.MyListView);
		String today = LocalDate.now().toString();
		// The start date defaults to 2005-01-01 and the end date to today, and with that range
		// both seeded notices show.
		assertEquals("2005-01-01", textOf(search, R.id.notice_search_start_date));
		assertEquals(today, textOf(search, R.id.notice_search_end_date));
		waitFor(() -> rowTitles(list).equals(Arrays.asList("水稻病虫害预警", "蔬菜种植培训班报名")));
		// onFooterRefresh(null) asks for the next page, and since no more rows exist the screen
		// toasts the no-more message.
		search.onFooterRefresh(null);
		waitForToast(string(R.string.list_data_nomore_msg));

		// From 2014-01-01: the list reloads from its first page and holds one notice.
		search.findViewById(R.id.notice_search_start_date).performClick();
		((AbstractWheel) search.findViewById(R.id.starttime_year)).setCurrentItem(2014 - 2005);
		// The year wheel's items count from 2005, the default start year, so item 2014 - 2005 = 9
		// selects 2014. The done button writes 2014-01-01 into the start field.
		search.findViewById(R.id.btn_common_done_starttime).performClick();
		assertEquals("2014-01-01", textOf(search, R.id.notice_search_start_date));
		waitFor(() -> rowTitles(list).equals(Arrays.asList("水稻病虫害预警")));

		// An end before that start is refused.
		search.findViewById(R.id.notice_search_end_date).performClick();
		((AbstractWheel) search.findViewById(R.id.endtime_year)).setCurrentItem(2013 - 2005);
		// Item 8 is 2013, which is earlier than the 2014-01-01 start. The screen toasts the range
		// error and leaves the end date at today.
		search.findViewById(R.id.btn_common_done_endtime).performClick();
		waitForToast(string(R.string.search_date_between_error_msg));
		assertEquals(today, textOf(search, R.id.notice_search_end_date));

		// The one remaining row opens its detail screen. The content is compared after trim().
		tapRow(list, 0);
		NoticeDetailActivity detail = next(search, NoticeDetailActivity.class);
		assertEquals("水稻病虫害预警", textOf(detail, R.id.detail_title));
		assertEquals("2014-07-15", textOf(detail, R.id.detail_time));
		assertEquals("近期稻瘟病易发，请及时防治。", textOf(detail, R.id.detail_content).trim());
	}

	@Test
	public void pullingUpAddsTheNextExpertsAndAnEmptySkillEmptiesTheList() throws Exception {
		// Eleven experts share place 420106 and skill 0102. The AppTest helpers pullUp and
		// emptySkill then check paging and an empty skill on that list.
		for (int i = 0; i < 11; i++) {
			registerAndLogin(newPhone(), "123456", "2", "420106", "0102", "武昌农技站");
		}
		SpecialSearchActivity search = Robolectric.buildActivity(SpecialSearchActivity.class).setup().get();
		pullUp(search);
		emptySkill(search);
	}

	@Test
	public void pullingUpAddsTheNextNoticesAndAnEarlierEndEmptiesTheList() throws Exception {
		// elevenIn seeds "inform/notice", so the same paging check runs on the notice screen.
		elevenIn("inform/notice");
		NoticeSearchActivity search = Robolectric.buildActivity(NoticeSearchActivity.class).setup().get();
		pullUp(search);
		ListView list = search.findViewById(R.id.MyListView);
		// Up to 2014: none of today's notices.
		search.findViewById(R.id.notice_search_end_date).performClick();
		((AbstractWheel) search.findViewById(R.id.endtime_year)).setCurrentItem(2014 - 2005);
		// The done button applies end year 2014, item 9 counted from 2005. The reloaded rows are
		// polled until no title is left.
		search.findViewById(R.id.btn_common_done_endtime).performClick();
		waitFor(() -> rowTitles(list).isEmpty());
	}

	@Test
	public void failedSearchClosesTheWaitingBoxAndSaysSo() throws Exception {
		farmer();
		serverDown();
		// Both search screens go through the same check. ShadowToast.reset clears the previous
		// pass's toasts, so waitForToast sees only this screen's message.
		for (Class<? extends Activity> type : Arrays.asList(SpecialSearchActivity.class, NoticeSearchActivity.class)) {
			ShadowToast.reset();
			Robolectric.buildActivity(type).setup();
			waitForToast(string(R.string.login_exception_msg));
			// It is not enough that the toast appears: the waiting box must also close after the
			// failure.
			waitFor(() -> !waitingBoxShown());
		}
	}

	@Test
	public void recycledRowWithoutPictureShowsTheDefault() throws Exception {
		farmer();
		SpecialSearchActivity search = Robolectric.buildActivity(SpecialSearchActivity.class).setup().get();
		// Row 0 carries an img path and row 1 an empty img. The keys are unquoted, which org.json
		// accepts.
		JSONArray rows = new JSONArray("[{title:a,publish:b,name:a,tel:b,img:'upload/default.png'},{title:c,publish:d,name:c,tel:d,img:''}]");
		for (BaseAdapter adapter : Arrays.asList(new SpecialSearchListAdaptr(search, rows),
				new NoticeSearchListAdaptr(search, rows), new SearchBaseAdapter(search, rows))) {
			// Row 0's picture is loaded from the server, so the test waits until the drawable is
			// no longer default_img.
			View row = adapter.getView(0, null, null);
			ImageView pic = row.findViewById(R.id.content_pic);
			waitFor(() -> shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.default_img);
			// Row 0's view is passed back as convertView for row 1. Because row 1's img is empty,
			// the picture must reset to default_img instead of keeping row 0's loaded image.
			adapter.getView(1, row, null);
			assertEquals(R.drawable.default_img, shadowOf(pic.getDrawable()).getCreatedFromResId());
		}
	}
}
