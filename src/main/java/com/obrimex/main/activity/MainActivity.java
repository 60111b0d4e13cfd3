/*
 * Runs the home screen, binding the tile and header views and giving each tile a click handler
 * that starts another screen with intent extras or dials a number. initActivity starts a repeating
 * location client and shows the avatar, name and type from appData.loginUser. It also registers
 * push tags built from the user's place and skill values. Each location fix posts WEATHER_LOCATION
 * to the shared handler, freshActivityView then calls getWeather, and the asynchronous reply comes
 * back through getWeatherCallback as WEATHER_INFORM to fill the weather views. Returning OK from
 * settings runs initActivity again.
 */
package com.obrimex.main.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.BitmapUtils;
import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.torvevio.myapp.base.ObriMexApplication;
import com.obrimex.R;
import com.obrimex.business.collect.activity.BusinessSearchActivity;
import com.obrimex.inform.activity.InformSearchActivity;
import com.obrimex.inform.special.activity.SpecialSearchActivity;
import com.obrimex.system.activity.SettingsActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends ObriMexActivity {
    private TextView main_setting_btn;
    private LinearLayout main_person_inform_masgge;
    private LinearLayout main_collection_masgge;
    private LinearLayout main_techsikll_inform;
    private LinearLayout main_news_inform_sq;
    private LinearLayout main_notice;
    private LinearLayout main_calender;
    private LinearLayout main_slove;
    private LinearLayout main_tell_No;
    private LinearLayout main_experience_tlak;
    private TextView main_place;
    private TextView main_weather;
    private TextView main_weather_num;
    private TextView main_user_name;
    private TextView main_user_type;
    private ImageView main_user_avator;
    private AQuery mAquery;
    private static final int INTERVAL = 2000;// 再按一次退出程序的时间间隔
    private long mExitTime;// 上次按下退出按钮的时间

    /**
     * Replaced on each initActivity run after the previous client is stopped; onDestroy stops
     * whichever client is current.
     */
    public LocationClient mLocationClient;
    /**
     * Holds the listener registered with the current client and is replaced together with it.
     */
    public MyLocationListener mMyLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Views are looked up first, because setListener and initActivity dereference these
        // fields.
        findViewById();
        setListener();
        initActivity();
    }

    /* 重写返回键处理函数，实现快速点击返回键退出程序 */
    @Override
    public void onBackPressed() {
        // For example, with mExitTime 0, a press at 10000 ms shows the toast and records 10000. A
        // second press at 11500 ms is 1500 ms later, not over INTERVAL, so the activity finishes.
        // A press exactly 2000 ms later also finishes.
        if ((System.currentTimeMillis() - mExitTime) > INTERVAL) {// 如果两次按键时间间隔大于2000毫秒，则不退出
            Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();// 更新mExitTime
        } else {
            finish();
        }
    }

    @Override
    protected void setListener() {
        main_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingsActivity.class);
                // This request code is matched in onActivityResult, where RESULT_OK re-runs
                // initActivity.
                startActivityForResult(intent, ActivityForResultUtil.MAIN_SETTING_RESULT);

            }
        });
        main_experience_tlak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each business tile passes a type key, three string resource ids and a server
                // base path; gotoBusiness packs them into extras for BusinessSearchActivity.
                gotoBusiness("experience", R.string.title_experience_text,
                        R.string.look_search_button,
                        R.string.experience_search_button,
                        "/business/experience");

            }
        });
        main_person_inform_masgge
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 创建普通农户端专家特长搜索界面
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this,
                                SpecialSearchActivity.class);
                        startActivity(intent);
                    }
                });
        main_collection_masgge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBusiness("collect", R.string.title_collection_text,
                        R.string.search_history_button,
                        R.string.search_create_button, "/business/collect");
            }
        });
        main_techsikll_inform.setClickable(true);
        main_techsikll_inform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoInform(R.string.title_tech_text, "/business/knowledge",
                        "knowledge");

            }
        });
        main_news_inform_sq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoInform(R.string.title_news_text,
                        "/business/inform/news", "news");
            }
        });
        main_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice tile passes a null type, so the "type" extra is put with a null
                // value.
                gotoInform(R.string.notice_text, "/business/inform/notice", null);
            }
        });
        main_slove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBusiness("solve",
                        R.string.title_activity_publish,
                        R.string.solve_ListView,
                        R.string.solve_create_button,
                        "/business/solve");
            }
        });
        main_calender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoInform(R.string.title_calender_text,
                        "/business/calendar", "calendar");
            }
        });
        main_tell_No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil
                        .dialPhone(MainActivity.this, "tel:12316");

            }
        });
    }

    @Override
    protected void findViewById() {
        main_setting_btn = (TextView) this.findViewById(R.id.main_setting_btn);
        main_experience_tlak = (LinearLayout) this
                .findViewById(R.id.main_experience_tlak);
        main_person_inform_masgge = (LinearLayout) this
                .findViewById(R.id.main_person_inform_masgge);
        main_collection_masgge = (LinearLayout) this
                .findViewById(R.id.main_collection_masgge);
        main_techsikll_inform = (LinearLayout) this
                .findViewById(R.id.main_techsikll_inform);
        main_news_inform_sq = (LinearLayout) this
                .findViewById(R.id.main_news_inform_sq);
        main_notice = (LinearLayout) this.findViewById(R.id.main_notice);
        main_slove = (LinearLayout) this.findViewById(R.id.main_slove);
        main_calender = (LinearLayout) this.findViewById(R.id.main_calender);
        main_tell_No = (LinearLayout) this.findViewById(R.id.main_tell_No);
        main_place = (TextView) this.findViewById(R.id.main_place);
        main_weather = (TextView) this.findViewById(R.id.main_weather);
        main_weather_num = (TextView) this.findViewById(R.id.main_weather_num);
        main_user_name = (TextView) this.findViewById(R.id.main_user_name);
        main_user_type = (TextView) this.findViewById(R.id.main_user_type);
        main_user_avator = (ImageView) this.findViewById(R.id.main_user_avator);
    }

    /**
     * 跳转知识、新闻、通知、日历等资讯界面的处理
     */
    private void gotoInform(int titleId, String baseUrlStr, String type) {
        Intent intent = new Intent();
        intent.putExtra("title", titleId);
        intent.putExtra("baseUrl", baseUrlStr);
        // The keys title, baseUrl and type are the same ones gotoBusiness uses, and gotoBusiness
        // also adds history and create.
        intent.putExtra("type", type);
        intent.setClass(MainActivity.this, InformSearchActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转信息发布，遇到问题发布界面的处理
     */
    private void gotoBusiness(String businessType, int titleId,
            int historyButton, int createButton, String baseUrlStr) {
        Intent intent = new Intent();
        intent.putExtra("title", titleId);
        intent.putExtra("history", historyButton);
        intent.putExtra("create", createButton);
        intent.putExtra("baseUrl", baseUrlStr);
        intent.putExtra("type", businessType);
        intent.setClass(MainActivity.this, BusinessSearchActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request code is handled; results for any other code are ignored.
        switch(requestCode){
        case ActivityForResultUtil.MAIN_SETTING_RESULT:
            if(resultCode==RESULT_OK){
                initActivity();
            }
            break;
        }
    }
    @Override
    @SuppressLint("NewApi")
    protected void initActivity() {
        // mAquery must exist before getWeather runs, both here and when the location listener
        // posts WEATHER_LOCATION.
        try {
            // 获取当前地理位置（再次初始化时先停止上一个定位客户端）
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            // A new client and listener are created and registered on every run, so the client
            // stopped above gets no new listener.
            mLocationClient = new LocationClient(getApplicationContext());
            // 设置监听器
            mMyLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(mMyLocationListener);
            // Must follow the assignment of mLocationClient, because InitLocation sets options on
            // it and starts it.
            InitLocation();

            mAquery = new AQuery(this);
            getWeather();
            // 初始画界面AVATOR
            BitmapUtils bitmapUtils = new BitmapUtils(this);
            // The img, nickName and usertype lookups throw JSONException when a key is missing;
            // the catch at the end then skips every later step, push tag setup included.
            bitmapUtils.display(main_user_avator,
                    appData.loginUser.getString("img"),
                    new CustomBitmapLoadCallBack());
            // 姓名
            main_user_name.setText(appData.loginUser.getString("nickName"));
            String userType = appData.loginUser.getString("usertype");
            // Only the string "1" shows the farmer label; any other value shows the technician
            // label.
            if ("1".equals(userType)) {
                main_user_type.setText(R.string.usertype_farmer);
            } else {
                main_user_type.setText(R.string.usertype_technicist);
            }
            // 设置TAG
            JPushInterface.init(getApplicationContext());
            // LinkedHashSet keeps insertion order and drops duplicate tags.
            Set<String> tags = new LinkedHashSet<String>();
            if (appData.loginUser != null) {
                String place = appData.loginUser.getString("place");
                String skill = appData.loginUser.getString("skill");
                // Tags combine even-length prefixes of place and skill. For place "5101" and skill
                // "0203", i takes 0, 2 and 4, giving "_", "_02", "_0203", "51_", "51_02",
                // "51_0203", "5101_", "5101_02" and "5101_0203". With an odd length such as "510",
                // i takes only 0 and 2, so the full value never appears. Skill prefixes start at
                // length 2, so the empty skill prefix is covered only by the bare "place_" tag.
                for (int i = 0; i <= place.length(); i = i + 2) {
                    StringBuilder tagstr = new StringBuilder();
                    tagstr.append(place.substring(0, i)).append("_");
                    tags.add(tagstr.toString());
                    for (int j = 2; j <= skill.length(); j = j + 2) {
                        tags.add(tagstr.toString()
                                + skill.substring(0, j));
                    }
                }
                // 设置推送标签
                JPushInterface.setTags(appData, tags, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // 退出时停止定位
        mLocationClient.stop();
        super.onDestroy();
    }

    @Override
    protected void freshListByData() {
    }

    @Override
    protected void freshActivityView(Message msg) {
        switch (msg.what) {
        // WEATHER_LOCATION comes from the location listener and WEATHER_INFORM from the weather
        // callback.
        case HandlerMessageUtil.WEATHER_LOCATION:
            getWeather();
            break;
        case HandlerMessageUtil.WEATHER_INFORM:
            // 请求失败时没有返回数据
            if (msg.obj == null) {
                break;
            }
            JSONObject jsonWeatherinfo;
            try {
                jsonWeatherinfo = ((JSONObject) msg.obj).getJSONObject("data");
                // Only the first forecast entry is shown.
                JSONObject todayForecast = jsonWeatherinfo.getJSONArray(
                        "forecast").getJSONObject(0);
                // substring(2) drops the first two characters of the high and low values, and the
                // range is shown low first: low "X" and high "Y" display as "X~Y".
                String tempHight = todayForecast.getString("high").substring(2);
                String tempLow = todayForecast.getString("low").substring(2);
                String weather = todayForecast.getString("type");
                String city = jsonWeatherinfo.getString("city");
                main_place.setText(city);
                main_weather.setText(weather);
                main_weather_num.setText(tempLow + "~" + tempHight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }

    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The district may be empty; getWeather then falls back to the user's placeName.
            appData.localName = location.getDistrict();
            if (!StringUtils.isEmpty(location.getCity())) {
                // cityName is used by getWeather's 区 branch, so an empty city is replaced with a
                // fixed default name instead of being stored.
                appData.cityName = location.getCity();
            }else{
                appData.cityName="成都市";
            }
            Message msg = new Message();
            msg.what = HandlerMessageUtil.WEATHER_LOCATION;
            // Every location result posts WEATHER_LOCATION, so a weather request follows each fix.
            msg.setTarget(handler);
            handler.sendMessage(msg);
        }
    }

    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
        option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * 从网络获取天气信息
     */
    private void getWeather() {
        // Picks a place name, first from the located district and then from the user's placeName,
        // trims it at a suffix and requests weather_mini for it.
        String placeName = appData.localName;
        if (StringUtils.isEmpty(placeName)) {
            try {
            placeName = appData.loginUser.getString("placeName");
            } catch (JSONException e) {
                e.printStackTrace();
            }          
        }
        if(!StringUtils.isEmpty(placeName)){
            String [] indexName = {"县","市","区"};
            int index = -1;
            // Suffixes are tried in the order 县, 市, 区, and the loop stops at the first cut. Both
            // contains checks already run on the first pass, so a name containing 区 but no 县 is
            // never cut at 区 and is replaced instead. A name with 雁江区 becomes 资阳; any other
            // becomes the city name minus its last character. For example, "AB县" becomes "AB",
            // "CD区" with city "EF市" becomes "EF", and "GH市" reaches the second pass and becomes
            // "GH".
            for(int i = 0 ;i<indexName.length&&index==-1;i++){
                index = placeName.lastIndexOf(indexName[i]);
                if(index!=-1){
                    placeName = placeName.substring(0, index);
                    break;
                }else if(placeName.contains("雁江区")){
                    placeName = "资阳";
                    break;
                }else if(placeName.contains("区")){
                    placeName = appData.cityName.substring(0, appData.cityName.length()-1);
                    break;
                }
            }
        }

        // An empty name is still appended, so the city parameter is sent empty; a null name
        // appears as the text null.
        String url = ObriMexApplication.weatherUrl() + "/weather_mini?city="
                + placeName;

        // AQuery runs the request asynchronously and later calls getWeatherCallback on this
        // activity by that method name, with the parsed reply.
        mAquery.ajax(url, JSONObject.class, this, "getWeatherCallback");
    }

    public void getWeatherCallback(String url, JSONObject json, AjaxStatus status) {
        Message msg = new Message();
        // json is null when the request fails; the WEATHER_INFORM case skips such messages.
        msg.obj = json;
        msg.what = HandlerMessageUtil.WEATHER_INFORM;
        msg.setTarget(handler);
        handler.sendMessage(msg);
    }
}
