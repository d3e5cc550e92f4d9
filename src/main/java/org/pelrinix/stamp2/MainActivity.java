/*
 * Hosts a WebView that loads the server's index page and lets page script call into this activity
 * through a clsJsObj bridge named "jsobj", with clsWebViewClient attached for page events.
 * Requests to share, return or save a stamp go through dwnLoad, which stores the name of the
 * follow-up method in sndAppAft_Method and starts a clsImgLoader; the matching ...Aft method then
 * acts on the downloaded file. Shared values sit in the clsCommonProp singleton, filled in
 * onCreate before the first load, and small settings are kept in the "stamp2" preferences.
 */
package org.pelrinix.stamp2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.pelrinix.stamp2.stubs.clsBilling;
import org.pelrinix.stamp2.stubs.clsPushReg;

import java.io.File;

public class MainActivity extends Activity {

	public Handler mHandler;
	public WebView wview;
	public ProgressDialog dlgLoading;
	/**
	 * Gives the send folder path, registers saved images with the gallery and runs the first-boot
	 * move of favourites.
	 */
	public clsResqueFavLst resq;

	// 他アプリからの画像選択インテント
	public Intent rcvIntent = null;
	/**
	 * Set by onNewIntent just before the reload; the tests see it cleared again once the reloaded
	 * page finishes.
	 */
	public boolean bIntentFlg = false;

	// ダウンロード後に呼び出すメソッド名（clsImgLoaderが呼ぶ）
	public String sndAppAft_Method = "";

	private clsJsObj jsobj;
	private Button btnBack;
	/**
	 * Title passed to dwnLoadImgFile and read later by dwnLoadImgFileAft; a second save started
	 * before the first ends overwrites it.
	 */
	private String dwnTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mHandler = new Handler();
		resq = new clsResqueFavLst(getContentResolver());

		dlgLoading = new ProgressDialog(this);
		dlgLoading.setMessage(getString(R.string.loading));

		wview = findViewById(R.id.webView1);
		wview.getSettings().setJavaScriptEnabled(true);
		jsobj = new clsJsObj(this);
		// Page script reaches clsJsObj under this name, and the tests fetch the bridge back by the
		// same name.
		wview.addJavascriptInterface(jsobj, "jsobj");
		wview.setWebViewClient(new clsWebViewClient(this));

		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goBack runs only when there is history; whether the button is shown at all is
				// set by btnBackVisibliy.
				if (wview.canGoBack()) {
					wview.goBack();
				}
			}
		});

		// Filled before loadUrl so the page and later server calls see the agent, server URL and
		// version; if package info is not found, verno keeps its previous value.
		clsCommonProp prop = clsCommonProp.getInstance();
		prop.userAgent = wview.getSettings().getUserAgentString();
		prop.svrUrl = getString(R.string.svr_url);
		try {
			prop.verno = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("AppLog", e);
		}

		// Checked before the first load, so a launch for picking an image is already known when
		// the page starts.
		chkPickIntent(getIntent());

		Log.d("AppLog", "load " + prop.svrUrl);
		wview.loadUrl(prop.svrUrl + "/index.html");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 表示中に画像選択で呼ばれたらページを読み直す
		if (chkPickIntent(intent)) {
			bIntentFlg = true;
			wview.reload();
		}
	}

	// 画像選択のインテントなら受け取る
	private boolean chkPickIntent(Intent intent) {
		String act = intent.getAction();
		// Comparing from the constant side makes a null action simply return false.
		if (Intent.ACTION_GET_CONTENT.equals(act) || Intent.ACTION_PICK.equals(act)) {
			rcvIntent = intent;
			return true;
		}
		return false;
	}

	// 戻るボタンの表示・非表示
	public void btnBackVisibliy() {
		btnBack.setVisibility(wview.canGoBack() ? View.VISIBLE : View.GONE);
	}

	public void viewLoading() {
		dlgLoading.show();
	}

	public void dismisLoading() {
		dlgLoading.dismiss();
	}

	public void setPreferenceVal(String key, String val) {
		// commit writes synchronously, so a read right after sees the value.
		getSharedPreferences("stamp2", MODE_PRIVATE).edit().putString(key, val).commit();
	}

	public String getPreferenceVal(String key) {
		// A missing key reads as "", which chkFirstBoot relies on.
		return getSharedPreferences("stamp2", MODE_PRIVATE).getString(key, "");
	}

	// 画像をダウンロードし、終わったら aftMethod を呼ぶ
	private void dwnLoad(String aftMethod, String imgurl, String imgf) {
		// Only one follow-up name is held, so a second download started before the first ends
		// replaces it.
		sndAppAft_Method = aftMethod;
		new clsImgLoader(this, imgurl, imgf).execute();
	}

	public void sndApp(String imgurl, String imgf) {
		dwnLoad("sndAppAft", imgurl, imgf);
	}

	public void sndAppLine(String imgurl, String imgf) {
		dwnLoad("sndAppLineAft", imgurl, imgf);
	}

	public void returnApp(String imgurl, String imgf) {
		dwnLoad("returnAppAft", imgurl, imgf);
	}

	public void returnAppLine(String imgurl, String imgf) {
		// Same as returnApp: the file goes back to the caller with no target package.
		returnApp(imgurl, imgf);
	}

	public void dwnLoadImgFile(String imgurl, String imgf, String title) {
		dwnTitle = title;
		dwnLoad("dwnLoadImgFileAft", imgurl, imgf);
	}

	public void sndAppAft(String file, String imgf) {
		// A null package makes sndIntent show the app chooser.
		sndImg(file, null);
	}

	public void sndAppLineAft(String file, String imgf) {
		sndImg(file, "jp.naver.line.android");
	}

	// 呼び出し元へ画像を返す
	public void returnAppAft(String file, String imgf) {
		// The caller gets a file URI for the downloaded path.
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
		finish();
	}

	// 送信フォルダへ移してギャラリーに登録する
	public void dwnLoadImgFileAft(String file, String imgf) {
		File dir = new File(resq.getSendPath());
		dir.mkdirs();
		// Gallery registration and the "saved" message happen only when the move succeeds.
		if (new File(file).renameTo(new File(dir, imgf))) {
			resq.setImgGaray(imgf, dwnTitle);
			jsobj.viewMess("saved");
		}
	}

	public void chkFirstBoot() {
		// An empty value means no earlier boot, so the favourites move runs once and the flag "1"
		// stops it from running again.
		if (getPreferenceVal("firstboot").equals("")) {
			resq.resqueExec();
			setPreferenceVal("firstboot", "1");
		}
	}

	public void sndSyokai(String maddr, String subj, String body) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + maddr));
		i.putExtra(Intent.EXTRA_SUBJECT, subj);
		i.putExtra(Intent.EXTRA_TEXT, body);
		startIntent(i);
	}

	public void sndText(String body) {
		sndTextTo(body, null);
	}

	public void sndTextTweet(String body) {
		sndTextTo(body, "com.twitter.android");
	}

	public void sndTextFacebook(String body) {
		sndTextTo(body, "com.facebook.katana");
	}

	private void sndTextTo(String body, String pkg) {
		sndIntent(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, body), pkg);
	}

	private void sndImg(String file, String pkg) {
		sndIntent(new Intent().setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file))), pkg);
	}

	// ACTION_SEND で送る（pkg が null ならアプリを選ばせる）
	private void sndIntent(Intent i, String pkg) {
		i.setAction(Intent.ACTION_SEND);
		if (pkg == null) {
			// The chooser wraps the ACTION_SEND intent and has no title.
			i = Intent.createChooser(i, null);
		} else {
			i.setPackage(pkg);
		}
		startIntent(i);
	}

	// 受け取るアプリがなければメッセージを出す
	void startIntent(Intent i) {
		try {
			// If no app accepts the intent, the user sees the "noapp" message rather than a crash.
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.d("AppLog", "no app " + i);
			jsobj.viewMess("noapp");
		}
	}

	public void sndEvtTrack_in(String evt, String cls, String itm) {
		clsEvtTracker.getInstance().sndEvtTrack(evt, cls, itm);
	}

	// プッシュの登録IDを取得し、ユーザーIDと共にサーバーへ送る
	public void chkGCMEnv() {
		String regid = clsPushReg.register();
		// getSvrUrl encodes both values, so a userid such as "user 1" reaches the server intact;
		// the request runs in clsSendHttp.
		new clsSendHttp().execute(clsCommonProp.getInstance().getSvrUrl("/regist",
				"userid", getPreferenceVal("userid"), "regid", regid));
	}

	// アイテムを購入し、購入済みならアイテムコードで記録する
	public void buyItem(String itemcd) {
		boolean paid = clsBilling.buy(itemcd);
		if (paid) {
			// A paid item is recorded as "1" under its item code.
			setPreferenceVal(itemcd, "1");
		}
		jsobj.viewMess(paid ? "bought" : "notbought");
	}
}
