/*
 * Starts the app's main screen. On creation it launches the first-run guide and the countdown
 * splash, checks connectivity, warns before running over a mobile connection, loads the portal
 * page in a WebView, and starts a worker thread that reads a remote version text and offers an
 * upgrade or downgrade. Fields carry the update state between threads: the worker fills thatver,
 * apkUrl, savePath and saveFileName; the download runnable reads them and writes progress;
 * mHandler relays progress and completion to the main thread. installApk then checks the archive
 * against the installed package before handing it to the system installer.
 */
package com.milelin.dfx;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.dafenxiang.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DfxEntry extends Activity {
	/**
	 * These stay empty until the version thread parses the third line of the version text;
	 * savePath + "/" + saveFileName is the single path that both the download and installApk use.
	 */
	String apkUrl = "";
	String savePath = "";
	String saveFileName = "";

	private WebView webview;
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	private Thread downLoadThread; // 下载线程
	private int progress;// 当前进度
	/**
	 * Set by the download dialog's cancel button and read by the download loop only after each
	 * chunk is written, so one more 1 KB chunk can land after cancelling.
	 */
	private boolean interceptFlag = false;// 标记是否取消下载

	/** 启动下载线程 */
	private void downloadApk() {
		// Each call creates a new thread; the field keeps only the most recent one.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {

				// Streams the response body to savePath/saveFileName in 1 KB chunks; mkdir creates
				// only the last folder level if it is missing.
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(savePath + "/" + saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					count += numread;
					// Percentage of the reported content length, e.g. 512000 of 1024000 bytes
					// gives 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream. The progress message above is sent first,
					// so the bar gets a final update before DOWN_OVER starts the install.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
					// A cancelled download leaves the loop without DOWN_OVER, so installApk is not
					// called and the partial file stays on disk.
					if (interceptFlag) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};
	/**
	 * Created as a field while the activity is being built, so its messages run on the main
	 * thread; this is the only place the download thread's results reach the progress bar and
	 * dialog.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 安装apk
	 */
	private void installApk() {
		// Returns without a message if the file is missing or cannot be parsed as a package
		// archive.
		File apkfile = new File(savePath + "/" + saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkfile.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
		if (packageInfo == null) {
			return;
		}
		try {
			PackageInfo pi = packageManager.getPackageInfo("cn.dafenxiang.android", PackageManager.GET_SIGNATURES);
			if (! packageInfo.packageName.contentEquals(pi.packageName) || !packageInfo.versionName.contains(thatver + ".")
					|| !sameSignatures(pi.signatures, packageInfo.signatures)) {
				Builder b = new Builder(this);
				b.setTitle("安装包校验出错，更新取消");
				b.setMessage("当前版本: " + pi.packageName +"("+pi.applicationInfo.nonLocalizedLabel+")["+pi.versionName + "]\r\n新的版本:" + thatver + "\r\n下载版本: " + packageInfo.packageName
						+"("+packageInfo.applicationInfo.nonLocalizedLabel+")["+packageInfo.versionName + "]");
				b.setNegativeButton("关掉", null);
				b.create().show();
				return;
			}
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The file URI with the package-archive MIME type hands the APK to the system installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Compares signers as sets, so order and duplicates do not matter; a null or empty array on
	 * either side counts as a mismatch.
	 */
	private static boolean sameSignatures(Signature[] installed, Signature[] archive) {
		if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(installed)).equals(new HashSet<Signature>(Arrays.asList(archive)));
	}

	Thread newapk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dfxentry);
		// Splash02 writes entrydata after its last page, so the guide appears only until it has
		// been completed once.
		SharedPreferences sp = getSharedPreferences("dfxsp", Activity.MODE_PRIVATE);
		if (sp == null || !sp.contains("entrydata")) {
			Intent sv2 = new Intent(this, Splash02.class);
			startActivityForResult(sv2, 0);
		}

		// Started after the guide, so the countdown sits on top of it and shows first.
		Intent sv = new Intent(this, Splash01.class);
		startActivityForResult(sv, 0);

		final SharedPreferences mobilenetwork = getSharedPreferences("dfxmn", MODE_PRIVATE);
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isAvailable() == true) {
			boolean lte = false;
			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				lte = true;

			// Asks only on a mobile connection, and only until the user picks the always-allow
			// button, which stores an empty lte value. Only the key's presence is checked.
			if (mobilenetwork == null || (mobilenetwork != null && !mobilenetwork.contains("lte") && lte == true)) {
				Builder b = new Builder(this);
				b.setTitle("移动网络连接");
				b.setMessage("使用移动网络连接会产生流量费用，仍然通过移动网络打开程序?");
				b.setPositiveButton("允许移动网络连接", new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor e = mobilenetwork.edit();
						e.putString("lte", "");
						e.commit();
					}
				});
				// Allows this launch without storing anything, so the question comes back on the
				// next start.
				b.setNeutralButton("允许本次连接", null);
				b.setNegativeButton("退出程序", new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
				b.create().show();

			}
			// Looper.prepare lets this worker thread build and show AlertDialogs, and Looper.loop
			// at the end keeps it running so their buttons can respond. The early returns below
			// skip the loop.
			newapk = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					PackageManager packageManager = getPackageManager();
					int major = 0;
					int minor = 0;
					int build = 0;
					try {
						PackageInfo pi = packageManager.getPackageInfo("cn.dafenxiang.android", 0);
						String version = pi.versionName;
						// Expects the installed versionName to have at least three numeric parts,
						// e.g. 2.10.4 gives major 2, minor 10, build 4.
						String[] vers = version.split("\\.");
						major = Integer.parseInt(vers[0]);
						minor = Integer.parseInt(vers[1]);
						build = Integer.parseInt(vers[2]);

						HttpGet request = new HttpGet("http://www.app-portal.example/version.txt");
						HttpClient cli = new DefaultHttpClient();
						String vtmp="";
						try{
							HttpResponse response = cli.execute(request);
							// A non-200 status is turned into an exception so it takes the same
							// silent path as a network error, leaving vtmp empty.
							if(response==null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)throw new Exception("获取更新信息失败");

							HttpEntity httpEntity = response.getEntity();
							vtmp = EntityUtils.toString(httpEntity, "UTF-8");
						}
						catch (Exception e) {

						}
						if(vtmp != "")
							thatver = vtmp;
					}
					catch (NameNotFoundException e1) {
					}

					// 没有取得版本信息时不检查更新
					if (thatver.isEmpty()) {
						return;
					}

					String[] vls = thatver.split("\\r?\\n");
					String[] thatvers = vls[0].split("\\.");
					int tmaj, tmin, tbuild;
					try {
						tmaj = Integer.parseInt(thatvers[0]);
						tmin = Integer.parseInt(thatvers[1]);
						tbuild = Integer.parseInt(thatvers[2]);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						// 版本信息无法识别时不检查更新
						return;
					}
					// Normalises thatver to plain x.y.z (e.g. "03.1.2" becomes "3.1.2");
					// installApk later uses it as the expected version prefix.
					thatver = String.format("%d.%d.%d", tmaj,tmin,tbuild);
					boolean preview = false;
					boolean needupdate = false;
					// Compares major, then minor, then build. Installed 1.4.9 against remote 1.5.0
					// needs an update; against remote 1.3.9 it falls through to the else branch
					// and counts as a preview build.
					if(tmaj > major){
						needupdate = true;
					}
					else if(tmaj == major && tmin > minor){
						needupdate = true;
					}
					else if(tmaj == major && tmin == minor && tbuild > build){
						needupdate = true;
					}
					else if(tmaj == major && tmin == minor && tbuild == build){
						// 版本相同
					}
					else{
						preview = true;
					}
					String msgdata="修复了一些导致不稳定的BUG";
					// The default note is replaced only when the text has at least four lines, so
					// there is at least one note line.
					if(vls.length>3){
						msgdata="";
						for(int i=3;i<vls.length;++i){
							msgdata += vls[i] + "\r\n";
						}
					}
					// With fewer than three lines there is no APK URL, so no dialog is offered.
					if (vls.length < 3) {
						return;
					}
					apkUrl = vls[2];
					URL apk;
					try {
						apk = new URL(apkUrl);
						// The saved name is the URL's last path segment, e.g. /files/app.apk gives
						// app.apk, stored in the Download folder of external storage.
						String[] tmp = apk.getPath().split("/");
						savePath = Environment.getExternalStorageDirectory().getPath() + "/Download";
						saveFileName = tmp[tmp.length - 1];
					} catch (MalformedURLException e) {
						return;
					}
					if(needupdate){
						Builder b = new Builder(DfxEntry.this);
						b.setTitle("有新的版本可供更新");
						b.setMessage("当前版本: " + String.format("%d.%d.%d", major,minor,build) + "\r\n新的版本: " + String.format("%d.%d.%d", tmaj,tmin,tbuild) + "\r\n更新信息:\r\n" + msgdata);
						b.setPositiveButton("升级", new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showDownloadDialog();
							}
						});
						b.setNegativeButton("关掉", null);
						b.create().show();
					}
					else if(preview)
					{
						Builder b = new Builder(DfxEntry.this);
						b.setTitle("您当前正在使用的是预览版");
						b.setMessage("当前版本: " + String.format("%d.%d.%d", major,minor,build) + "\r\n稳定版本: " + String.format("%d.%d.%d", tmaj,tmin,tbuild));
						// A downgrade uses the same download and verification path as an upgrade.
						b.setPositiveButton("降级", new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showDownloadDialog();
							}
						});
						b.setNegativeButton("关掉", null);
						b.create().show();
					}

					Looper.loop();
				}

				// Assigns mProgress and downloadDialog before starting the download, because
				// mHandler uses both as soon as messages arrive.
				private void showDownloadDialog() {
					// 构造软件下载对话框
					Builder builder = new Builder(DfxEntry.this);
					builder.setTitle("软件版本更新");
					View v = LayoutInflater.from(DfxEntry.this).inflate(R.layout.progress, null);
					mProgress = (ProgressBar) v.findViewById(R.id.progress);
					builder.setView(v);

					// 取消更新
					builder.setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only stops the download loop; the dialog is already dismissed here,
							// so DOWN_OVER is never sent.
							interceptFlag = true;
						}
					});
					downloadDialog = builder.create();
					downloadDialog.show();

					downloadApk();
				}
			};
			// The version check runs alongside the WebView setup below, so the page loads without
			// waiting for it.
			newapk.start();
			initWV2();

			openGPSSettings();
		} else {
			Builder b = new Builder(this);
			b.setTitle("网络不可用");
			b.setMessage("没有可用的网络连接，程序将会关闭");
			b.setPositiveButton("关闭程序", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			b.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and only leaves the activity when there
		// is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview != null && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openGPSSettings() {
	}

	// 获取最后已知的位置
	private void getLocation() {
		// 获取位置管理服务
		String serviceName = Context.LOCATION_SERVICE;

		LocationManager locationManager;
		// Takes the last fix from the best enabled provider that matches fine accuracy and low
		// power; no new fix is requested.
		locationManager = (LocationManager) this.getSystemService(serviceName);
		// 查找到服务信息
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗

		String provider = locationManager.getBestProvider(criteria, true); // 获取最佳定位提供者
		Location location = locationManager.getLastKnownLocation(provider); // 获取最后已知位置
		updateToNewLocation(location);
	}

	double lat, lon;

	private void updateToNewLocation(Location location) {

		// A null location leaves lat and lon unchanged, so they stay 0 until a fix has been seen.
		if (location != null) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			lat = latitude;
			lon = longitude;
		}
	}

	private void initWV2() {
		webview = (WebView) findViewById(R.id.dome_index_webview);
		// 清缓存
		webview.clearCache(true);

		webview.getSettings().setJavaScriptEnabled(true); // 支持js脚本
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.requestFocus(); // 获取焦点
		webview.setFocusable(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setBlockNetworkImage(false);
		webview.getSettings().setBlockNetworkLoads(false);
		webview.removeJavascriptInterface("searchBoxJavaBridge_");
		webview.loadUrl("http://www.app-portal.example/");
		webview.setWebChromeClient(new WebChromeClient());
		final WebViewClient wvc = new MyWebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("zxing://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);

				} else {
					webview.loadUrl(url);
				}
				return true;
			}

		};
		webview.setWebViewClient(wvc);
	}

	/**
	 * Keeps navigation inside the view. The anonymous subclass in initWV2 replaces this method.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	String thatver = "";
	WebView wv = null;
	WebChromeClient wcc1 = new WebChromeClient();
}
