/*
 * Offers an app update in a dialog. On confirm, it downloads the APK through the system
 * DownloadManager to a fixed file on external storage. A receiver for download-complete broadcasts
 * waits for the queued download's id. It then launches the package installer only if the archive
 * has the same package name and signatures as the installed app; otherwise it deletes the file.
 * Either way the receiver unregisters itself.
 */
package com.torvevio.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class VersionUpdate {
	/**
	 * 0 means no download is queued; once enqueue sets it, it is never reset, so further update
	 * calls on this instance do nothing.
	 */
	private long idUpdate = 0;
	private Context context;
	private DownloadManager downloadManager;
	private String path = Environment.getExternalStorageDirectory()
			+ File.separator + "obriMex.apk";

	public VersionUpdate(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * 弹出提示更新框
	 * <br>名称：showDialogUpadate
	 * @param des
	 * @param url
	 */
	public void showDialogUpadate(String des, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(des);
		builder.setTitle("版本更新");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(context, "下载中..", Toast.LENGTH_SHORT).show();
				// Backslashes become forward slashes before parsing, so "a\\b.apk" becomes
				// "a/b.apk".
				update(url.replace("\\", "/"));
			}
		});
		Dialog dialogUpdate = builder.create();
		dialogUpdate.show();
	}

	/**
	 * 更新
	 * <br>名称：update
	 * @param url
	 */
	private void update(String url) {
		// Any earlier file at the target path is deleted first, so the download lands on a fresh
		// file.
		if (idUpdate == 0) {
			File fileSave = new File(path);
			// 无论如何先删除
			fileSave.delete();
			// 通过系统下载
			Uri resource = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(
					resource);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
					| DownloadManager.Request.NETWORK_MOBILE);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// The MIME type comes from the URL's extension; an unknown extension gives null.
			String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
					.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);
			// 在下载列表中显示
			request.setVisibleInDownloadsUi(true);
			// 保存到sdcard根目录
			request.setDestinationUri(Uri.fromFile(new File(path)));
			// 显示的消息标题
			request.setTitle("版本更新");
			// 开始下载
			idUpdate = downloadManager.enqueue(request);
			// 注册广播接收者，监听下载状态
			context.registerReceiver(receiverUpdateComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		}
	}

	/**
	 * 监听服务器下载完毕，安装apk
	 */
	private BroadcastReceiver receiverUpdateComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long doingId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// The broadcast fires for every completed download, so other ids are ignored and the
			// receiver stays registered.
			if (idUpdate == doingId) {
				// A downloaded file is installed only after it passes the package and signature
				// check; otherwise it is deleted.
				if (isSignedLikeInstalledApp(context, path)) {
					Intent intentInstall = new Intent(Intent.ACTION_VIEW);
					intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentInstall.setDataAndType(
							Uri.fromFile(new File(path)),
							"application/vnd.android.package-archive");
					context.startActivity(intentInstall);
				} else {
					new File(path).delete();
				}
				// 解除注册
				context.unregisterReceiver(this);
			}
		}
	};

	/**
	 * 检查下载的apk与当前应用包名、签名一致
	 */
	private static boolean isSignedLikeInstalledApp(Context context,
			String archivePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
					PackageManager.GET_SIGNATURES);
			// Returns false when the archive cannot be parsed, carries no signatures, or declares
			// a different package name.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] own = installed.signatures;
			// Arrays.equals compares the signatures pairwise, so both arrays need the same count
			// and order.
			return own != null && Arrays.equals(own, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the installed package is treated as a mismatch.
			e.printStackTrace();
			return false;
		}
	}

}
