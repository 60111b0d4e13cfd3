/*
 * Robolectric tests for the shared information list screen, opened as the main screen opens it for
 * know-how, news, notices and the farming calendar. Each kind is set up only by the intent extras
 * title, baseUrl and type. The tests wait for rows from the test server, change the skill or news
 * wheel and check that the list reloads. They also open a row's detail screen, check paging, the
 * empty list and a failed search. One test broadcasts an opened push message that names a notice
 * and follows the started intent into the detail screen.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import antistatic.spinnerwheel.AbstractWheel;

import cn.jpush.android.api.JPushInterface;

import com.obrimex.inform.activity.InformDetailActivity;
import com.obrimex.inform.activity.InformSearchActivity;
import com.obrimex.inform.service.InformServiceImpl;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Know-how, news, notices and farming calendar; a push message opened. */
public class InformTest extends AppTest {

	/** As MainActivity's gotoInform starts it. */
	private static InformSearchActivity open(int title, String baseUrl, String type) {
		// title is a string resource id, baseUrl the server path, and type may be null, as it is
		// for notices.
		Intent intent = new Intent(app(), InformSearchActivity.class).putExtra("title", title)
				.putExtra("baseUrl", baseUrl).putExtra("type", type);
		return Robolectric.buildActivity(InformSearchActivity.class, intent).setup().get();
	}

	private static void waitForRows(InformSearchActivity search, String... titles) {
		ListView list = search.findViewById(R.id.MyListView);
		// Rows arrive asynchronously, so the titles are polled until they equal the expected ones
		// in order.
		waitFor(() -> rowTitles(list).equals(Arrays.asList(titles)));
	}

	@Test
	public void knowHowByPlaceAndSkillPagesReloadsOnNewSkillAndOpensAnItem() throws Exception {
		farmer();
		InformSearchActivity search = open(R.string.title_tech_text, "/business/knowledge", "knowledge");
		waitForRows(search, "水稻旱育秧技术");
		// For know-how the place picker is GONE, and only the skill filter shows.
		assertEquals(View.GONE, search.findViewById(R.id.place_container).getVisibility());
		// Pulling up asks for the rows after those shown: there are none.
		search.onFooterRefresh(null);
		waitForToast(string(R.string.list_data_nomore_msg));

		// Another skill on the wheels reloads the list from its first page.
		search.findViewById(R.id.select_skill).performClick();
		((AbstractWheel) search.findViewById(R.id.sonSelect2)).setCurrentItem(2);
		// Item 2 of the second skill wheel is applied, and the field then shows the parent and
		// child skill names joined by a space: 种植 蔬菜.
		search.findViewById(R.id.btn_common_done_skill).performClick();
		waitForRows(search, "大棚蔬菜防冻");
		assertEquals("种植 蔬菜", textOf(search, R.id.select_skill));

		tapRow(search.findViewById(R.id.MyListView), 0);
		InformDetailActivity detail = next(search, InformDetailActivity.class);
		// The detail fields fill asynchronously, hence the waits. The activity title repeats the
		// list's title resource.
		waitFor(() -> "大棚蔬菜防冻".equals(textOf(detail, R.id.detail_title)));
		assertEquals(string(R.string.title_tech_text), textOf(detail, R.id.detail_activity_title));
		assertEquals("2015-01-08", textOf(detail, R.id.detail_time));
		waitFor(() -> "寒潮前加盖草帘，夜间保持棚温五度以上。".equals(textOf(detail, R.id.detail_content).trim()));
	}

	@Test
	public void newsNoticeAndCalendarFollowTheirFilters() throws Exception {
		// A farmer, type "1", in place 510122 with skill 0102.
		registerAndLogin(newPhone(), "123456", "1", "510122", "0102", null);
		// News: the province and the first news type; the news wheel changes the type.
		InformSearchActivity news = open(R.string.title_news_text, "/business/inform/news", "news");
		waitForRows(news, "农机购置补贴开始申报");
		// The news screen's skill field shows the news type, 政策法规 first. Item 1 of the news wheel
		// switches to the second type and reloads.
		assertEquals("政策法规", textOf(news, R.id.select_skill));
		news.findViewById(R.id.select_skill).performClick();
		((AbstractWheel) news.findViewById(R.id.news)).setCurrentItem(1);
		news.findViewById(R.id.btn_common_done_news).performClick();
		waitForRows(news, "本周蔬菜价格小幅回落");

		// Notices: the user's own district, which has none for this skill.
		InformSearchActivity notices = open(R.string.notice_text, "/business/inform/notice", null);
		// With a null type the screen lists notices, and list_nodata becomes visible because this
		// district has none for skill 0102.
		waitFor(() -> notices.findViewById(R.id.list_nodata).getVisibility() == View.VISIBLE);
		// Pulling up on the empty list asks again and still shows nothing.
		ListView empty = notices.findViewById(R.id.MyListView);
		notices.onFooterRefresh(null);
		// The test polls until the second request has set an adapter, which must then hold no
		// rows.
		waitFor(() -> empty.getAdapter() != null);
		assertEquals(0, empty.getAdapter().getCount());

		// Calendar: the province, so a neighbouring district's entry shows.
		waitForRows(open(R.string.title_calender_text, "/business/calendar", "calendar"), "四月农事：蔬菜定植");
	}

	@Test
	public void openedPushNoticeShowsTheNotice() throws Exception {
		// The notice id is read directly from the service: the first entry of data for place
		// 510122, skill 0101, page 1.
		JSONObject notice = new InformServiceImpl("/business/inform/notice").searchByCondition("510122", "0101", 1)
				.getJSONArray("data").getJSONObject(0);
		// business_id and push_type "notice" travel as a JSON string under EXTRA_EXTRA with the
		// notification-opened action.
		JSONObject extra = new JSONObject().put("business_id", notice.getString("id")).put("push_type", "notice");
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
		// peekNextStartedActivity waits without consuming, so getNextStartedActivity still returns
		// the intent the receiver started.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(InformDetailActivity.class.getName(), started.getComponent().getClassName());

		// The recorded intent itself builds the detail screen, so the detail's title and date come
		// from what the push message named.
		InformDetailActivity detail = Robolectric.buildActivity(InformDetailActivity.class, started).setup().get();
		waitFor(() -> "水稻病虫害预警".equals(textOf(detail, R.id.detail_title)));
		assertEquals(string(R.string.notice_text), textOf(detail, R.id.detail_activity_title));
		assertEquals("2014-07-15", textOf(detail, R.id.detail_time));
	}

	@Test
	public void pullingUpAddsTheNextKnowHowAndAnEmptySkillEmptiesTheList() throws Exception {
		// elevenIn seeds the knowledge list before pullUp and emptySkill run their checks.
		elevenIn("knowledge");
		InformSearchActivity search = open(R.string.title_tech_text, "/business/knowledge", "knowledge");
		pullUp(search);
		emptySkill(search);
	}

	@Test
	public void failedSearchClosesTheWaitingBoxAndSaysSo() throws Exception {
		farmer();
		serverDown();
		open(R.string.title_tech_text, "/business/knowledge", "knowledge");
		waitForToast(string(R.string.login_exception_msg));
		waitFor(() -> !waitingBoxShown());
	}
}
