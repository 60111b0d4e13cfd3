/*
 * Robolectric tests for the main screen: the user name and type, the weather place and forecast,
 * the avatar and the push tags. They also cover each tile's started intent, the return from
 * settings, the double back press and the location client's life cycle. The location is driven by
 * the system properties obrimex.location.city and obrimex.location.district. locate sets them and
 * restarts the client, and clearLocation removes them after each test so no test inherits
 * another's place. The naming test steps through several city and district pairs and checks the
 * place name shown.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;

import com.obrimex.business.collect.activity.BusinessSearchActivity;
import com.obrimex.inform.activity.InformSearchActivity;
import com.obrimex.inform.special.activity.SpecialSearchActivity;
import com.obrimex.main.activity.MainActivity;
import com.obrimex.system.activity.SettingsActivity;
import com.torvevio.common.util.ActivityForResultUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen. */
public class MainTest extends AppTest {

	@After
	public void clearLocation() {
		// Both properties are cleared after each test, so the next one starts with no location.
		System.clearProperty("obrimex.location.city");
		System.clearProperty("obrimex.location.district");
	}

	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The intent the click started is returned and consumed from the shadow's record, so two
		// clicks in a row each get their own intent.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainScreenShowsUserWeatherTagsAndOpensTiles() throws Exception {
		// The properties are set before setup, so the first location the screen gets is 成都市, 双流县.
		System.setProperty("obrimex.location.city", "成都市");
		System.setProperty("obrimex.location.district", "双流县");
		farmer();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		assertEquals("张三", textOf(main, R.id.main_user_name));
		assertEquals(string(R.string.usertype_farmer), textOf(main, R.id.main_user_type));
		// The place is filled in asynchronously, and the same name must be kept on the app as
		// localName.
		waitFor(() -> "双流县".equals(textOf(main, R.id.main_place)));
		assertEquals("双流县", app().localName);
		assertEquals("晴", textOf(main, R.id.main_weather));
		assertEquals(" 12℃~ 22℃", textOf(main, R.id.main_weather_num));
		ImageView avatar = main.findViewById(R.id.main_user_avator);
		// The server's 1x1 default.png, loaded through BitmapUtils.
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 1);
		// The tags pair each place prefix "", 51, 5101, 510122 with each skill prefix "", 01,
		// 0101, joined by "_": 4 × 3 = 12 tags in the order checked.
		assertEquals(Arrays.asList("_", "_01", "_0101", "51_", "51_01", "51_0101", "5101_", "5101_01",
				"5101_0101", "510122_", "510122_01", "510122_0101"), new ArrayList<>(JPushInterface.getTags()));

		Intent i = click(main, R.id.main_techsikll_inform);
		assertEquals(InformSearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(R.string.title_tech_text, i.getIntExtra("title", 0));
		assertEquals("/business/knowledge", i.getStringExtra("baseUrl"));
		assertEquals("knowledge", i.getStringExtra("type"));
		assertEquals("news", click(main, R.id.main_news_inform_sq).getStringExtra("type"));
		i = click(main, R.id.main_notice);
		assertEquals("/business/inform/notice", i.getStringExtra("baseUrl"));
		// The notice tile sets no type extra, so getStringExtra returns null.
		assertNull(i.getStringExtra("type"));
		assertEquals("/business/calendar", click(main, R.id.main_calender).getStringExtra("baseUrl"));
		i = click(main, R.id.main_collection_masgge);
		assertEquals(BusinessSearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("collect", i.getStringExtra("type"));
		// The collection tile passes the string ids of its history and create button labels.
		assertEquals(R.string.search_history_button, i.getIntExtra("history", 0));
		assertEquals(R.string.search_create_button, i.getIntExtra("create", 0));
		assertEquals("/business/experience", click(main, R.id.main_experience_tlak).getStringExtra("baseUrl"));
		assertEquals("solve", click(main, R.id.main_slove).getStringExtra("type"));
		assertEquals(SpecialSearchActivity.class.getName(),
				click(main, R.id.main_person_inform_masgge).getComponent().getClassName());
		i = click(main, R.id.main_tell_No);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		// The hotline tile dials tel:12316 directly instead of opening a screen.
		assertEquals("tel:12316", i.getDataString());

		// Back from settings with RESULT_OK shows the user as it is now.
		main.findViewById(R.id.main_setting_btn).performClick();
		// Settings is started for result with MAIN_SETTING_RESULT as its request code.
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(ActivityForResultUtil.MAIN_SETTING_RESULT, settings.requestCode);
		// The name is changed on loginUser alone, so 王五 can only show if RESULT_OK redraws the
		// user. The client captured beforehand must no longer be started after the result.
		app().loginUser.put("nickName", "王五");
		LocationClient located = main.mLocationClient;
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals("王五", textOf(main, R.id.main_user_name));
		assertFalse(located.isStarted());

		// Back twice within two seconds leaves.
		main.onBackPressed();
		// The first back press only toasts and leaves the screen open. The second one finishes it.
		assertEquals("再按一次返回键,可直接退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// Taking the controller through pause, stop and destroy must leave the current location
		// client stopped.
		screen.pause().stop().destroy();
		assertFalse(main.mLocationClient.isStarted());
	}

	@Test
	public void weatherPlaceFollowsTheNamingRules() throws Exception {
		// A technician, type "2", in place 512081 with skill 0201.
		registerAndLogin(newPhone(), "123456", "2", "512081", "0201", "农技站");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(string(R.string.usertype_technicist), textOf(main, R.id.main_user_type));
		// No location: the user's placeName 简阳市 is cut at 市.
		waitFor(() -> "简阳".equals(textOf(main, R.id.main_place)));
		// A district with 区 uses the located city without its last character.
		locate(main, "武汉市", "江夏区");
		waitFor(() -> "武汉".equals(textOf(main, R.id.main_place)));
		// With 雁江区 the place shown is 资阳 even though the city is 武汉市, so the district takes part
		// in the naming.
		locate(main, "武汉市", "雁江区");
		waitFor(() -> "资阳".equals(textOf(main, R.id.main_place)));
		// A location without a city falls back to 成都市.
		locate(main, "", "锦江区");
		waitFor(() -> "成都".equals(textOf(main, R.id.main_place)));
		// Without a district the placeName is used again.
		locate(main, "武汉市", null);
		// With the district cleared, the name falls back to 简阳 from the placeName, whatever the
		// city is.
		waitFor(() -> "简阳".equals(textOf(main, R.id.main_place)));
	}

	/** The location stand-in hands the app's listener one new location. */
	private static void locate(MainActivity main, String city, String district) {
		System.setProperty("obrimex.location.city", city);
		// A null district clears the property, since System.setProperty throws on a null value.
		if (district == null) {
			System.clearProperty("obrimex.location.district");
		} else {
			System.setProperty("obrimex.location.district", district);
		}
		// The client is stopped and started after the properties change, so the location it gives
		// reflects the new values.
		main.mLocationClient.stop();
		main.mLocationClient.start();
	}
}
