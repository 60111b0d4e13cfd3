/*
 * Application object holding state shared across screens: the logged-in user JSON, cached
 * select-option lists, bitmap caches and the latest APK url. onCreate starts a worker thread that
 * fetches the version url and then builds the place and skill option maps from
 * SelectOptionsService, setting initOk only when the whole load finishes without an exception.
 * Because these maps are filled from that thread, readers should check initOk first. saveAppInform
 * and readAppInform store and load the login user as a serialized string on external storage, and
 * server bases come from system properties with defaults.
 */
package com.torvevio.myapp.base;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.BitmapUtils;
import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.LogUtils;
import com.torvevio.common.util.NetWorkUtils;
import com.torvevio.common.util.PhotoUtil;
import com.torvevio.common.util.PicUtil;
import com.obrimex.R;
import com.obrimex.system.service.SelectOptionsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObriMexApplication extends Application{
	
	public static final String TAG = "ObriMexApplication";
	
	/**
	 * Public flag with no writer here; other code sets and reads it.
	 */
	public boolean isForeground = false;

	/**
	 * Stays null until the startup thread sets it, and becomes empty when the version response is
	 * not "success".
	 */
	public String freshVersion;

	/**
	 * 地点类型选
	 */
	public Map<String, JSONArray> sonPlaceDatas = new HashMap<String, JSONArray>();
	/**
	 * 资历技能类型选项
	 */
	public Map<String, JSONArray> sonSkillsDatas = new HashMap<String, JSONArray>();
	/**
	 * 消息类型选项
	 */
	public JSONArray newsDatas = new JSONArray();
	/**
	 * 默认选项
	 */
	public JSONArray defaultOption;

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, so callers
	 * must handle a cleared entry.
	 */
	public HashMap<String, SoftReference<Bitmap>> mAvatarCache = new HashMap<String, SoftReference<Bitmap>>();
	public Map<String, List<Map<String, String>>> albums = new HashMap<String, List<Map<String, String>>>();

	/**
	 * Keyed by local file path and filled by setPhoneImg.
	 */
	public HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public JSONObject loginUser;

	// 当前城市
	public String cityName = "成都市";

	/**
	 * True only after every option list loaded; an exception during startup leaves it false.
	 */
	public boolean initOk = false;

	public ObriMexActivity topActivity;

	public String installId;

	public String localName;

	@Override
	public void onCreate() {
		super.onCreate();

		JPushInterface.onPause(this);
		JPushInterface.resumePush(this);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Request with no parameters; the code check ignores case, and the url is
					// taken from the first element of "data".
					JSONObject joVersion = NetWorkUtils.getData4Server(serverUrl() + "/wa-erp/", "apk/downloadLatests", new ArrayList<>());
					if (joVersion != null && "success".equalsIgnoreCase(joVersion.getString("code"))) {
						freshVersion = joVersion.getJSONArray("data").getJSONObject(0).getString("url");
					} else {
						freshVersion = "";
					}
					
					// A one-row placeholder labelled "请选择" that is merged into each child option
					// list by allData.
					defaultOption = new JSONArray("[{'id':weidien,'parentid':0,'code':'','name':'请选择'}]");
					
					newsDatas = SelectOptionsService.getNewsOptions("0");
					
					// Place keys: "0" holds the raw top list, and each child list is requested by
					// its parent's id but stored under the parent's code, two levels deep. For
					// example, a top place with id 5 and code "51" gets getPlaceOptions("5")
					// merged with defaultOption under key "51".
					JSONArray topPlaces = SelectOptionsService.getPlaceOptions("0");
					
					sonPlaceDatas.put("0", topPlaces);
					
					for (int i = 0; topPlaces != null && i < topPlaces.length(); i++) {
						JSONObject joPlace = topPlaces.getJSONObject(i);
						String idPlace = joPlace.getString("id");
						String idCode = joPlace.getString("code");
						JSONArray aPlace = SelectOptionsService.getPlaceOptions(idPlace);
						if (aPlace == null) {
							continue;
						}
						aPlace = DataConvertUtils.allData(defaultOption, aPlace);
						sonPlaceDatas.put(idCode, aPlace);
						for (int j = 0; aPlace != null && j < aPlace.length(); j++) {
							JSONObject joTemp = aPlace.getJSONObject(j);
							String tempId = joTemp.getString("id");
							String tempCode = joTemp.getString("code");
							JSONArray aPlaceT = SelectOptionsService.getPlaceOptions(tempId);
							if (aPlaceT == null) {
								continue;
							}
							aPlaceT = DataConvertUtils.allData(defaultOption, aPlaceT);
							sonPlaceDatas.put(tempCode, aPlaceT);
						}
					}
					
					// Skills go one level deep, keyed the same way by code; unlike places, key "0"
					// stores the top list after merging with the default row.
					JSONArray topSkills = SelectOptionsService.getSkillOptions("0");
					
					for (int i = 0; topSkills != null && i < topSkills.length(); i++) {
						JSONObject joSkill = topSkills.getJSONObject(i);
						String idSkill = joSkill.getString("id");
						String idCode = joSkill.getString("code");
						JSONArray aSkill = SelectOptionsService.getSkillOptions(idSkill);
						if (aSkill != null) {
							aSkill = DataConvertUtils.allData(defaultOption, aSkill);
							sonSkillsDatas.put(idCode, aSkill);
						}
					}
					
					topSkills = DataConvertUtils.allData(defaultOption, topSkills);
					sonSkillsDatas.put("0", topSkills);
					
					// Any exception above skips this, leaving the maps partly filled.
					initOk = true;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 服务器地址：设置 obrimex.server，默认 http://203.0.113.10:8051
	 */
	public static String serverUrl() {
		// A system property overrides the default base url.
		return System.getProperty("obrimex.server", "http://203.0.113.10:8051");
	}

	/**
	 * 天气服务地址：设置 obrimex.weather，默认 http://wthrcdn.etouch.cn
	 */
	public static String weatherUrl() {
		return System.getProperty("obrimex.weather", "http://wthrcdn.etouch.cn");
	}

	private void initSharePlatform() {
	}

	public void getAvatar(String path, ImageView imgView) {
	}

	/**
	 * A hit needs both the reference and its bitmap, since a soft reference can be cleared. A miss
	 * decodes the file and caches it, and a failed decode shows the default image without caching.
	 */
	public void setPhoneImg(ImageView itemImg, String localPath) {
		SoftReference<Bitmap> reference = imageCache.get(localPath);
		if (reference != null && reference.get() != null) {
			itemImg.setImageBitmap(reference.get());
		} else {
			try {
				Bitmap item = PicUtil.getbitmap(localPath);
				if (item != null) {
					imageCache.put(localPath, new SoftReference<Bitmap>(item));
					itemImg.setImageBitmap(item);
				} else {
					itemImg.setImageDrawable(getResources().getDrawable(
							R.drawable.default_img));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Bitmap getLocalAvatar(String path){
		// 200 by 200 thumbnail, then rounded corners.
		Bitmap item = PicUtil.getImageThumbnail(path, 200, 200);
		Bitmap mBitmap = PhotoUtil.toRoundCorner(item);
		return mBitmap;
	}

	/**
	 * 从内存缓存取出图片并以圆角显示
	 * 
	 * @param netPath
	 * @param cachType
	 * @param container
	 *            图片控件
	 */
	private void image2Cache(final String netPath, final boolean cachType,
			final ImageView container) {
		try {
			// Reads only the memory cache of a new BitmapUtils instance; nothing is downloaded
			// here.
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			final Bitmap item = PhotoUtil.toRoundCorner(bitmapUtils
					.getBitmapFromMemCache(netPath, null));
			container.setImageBitmap(item);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			LogUtils.e(TAG, "image2Cache.catch" + netPath);
		}
	}

	/**
	 * 保存App信息
	 * 
	 * @param activity
	 *            APP任意界面
	 */
	public void saveAppInform(Activity activity, String fileName,
			JSONObject userInform) {
		try {
			// Nothing happens unless external storage is mounted; the file is overwritten with the
			// JSON text written as a String object.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File appFile = new File(sdCardDir, fileName);
				FileOutputStream fos = new FileOutputStream(appFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(userInform.toString());
				// loginUser changes only after the write succeeds.
				loginUser = userInform;
				oos.close();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getVersionName() {

		// 获取packagemanager的实例

		PackageManager packageManager = getPackageManager();

		PackageInfo packInfo;

		// Stays null if the package lookup fails.
		String versionName = null;
		try {

			packInfo = packageManager.getPackageInfo(getPackageName(), 0);

			versionName = packInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}
		return versionName;

	}
	
	/**
	 * 读取app信息
	 * 
	 * @param activity
	 *            APP任意界面
	 */
	public void readAppInform(ObriMexActivity activity, String file) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File appFile = new File(sdCardDir.getAbsolutePath() + "/"
						+ file);
				FileInputStream fis = new FileInputStream(appFile);
				// A String is serialized without a class descriptor, so it reads without
				// resolveClass; any other stored object reaches resolveClass and fails with
				// InvalidClassException, which is caught below.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					// 文件里只存用户信息的文本，不读任何对象（文本不经过 resolveClass）
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws InvalidClassException {
						throw new InvalidClassException(desc.getName(), "not the user's text");
					}
				};
				// loginUser is replaced only after the text parses; on any failure it keeps its
				// previous value.
				loginUser = new JSONObject((String) ois.readObject());
				ois.close();
				fis.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.printStackTrace(e);
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
		} catch (ClassNotFoundException e) {
			LogUtils.printStackTrace(e);
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
	}
}
