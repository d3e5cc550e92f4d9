/*
 * Hooks WebView navigation for MainActivity. Links starting with "market:" are sent out as
 * ACTION_VIEW intents, other navigations refresh the back button, and page start and finish show
 * and hide the activity's loading dialog. When a page finishes while the dialog is showing, it can
 * start the page's image picker and clears the intent flag. Any resource load whose URL contains
 * ".html" also triggers Factory.runInstallReport.
 */
package org.pelrinix.stamp2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.metaps.sdk.Factory;

public class clsWebViewClient extends WebViewClient {
	MainActivity con;

	public clsWebViewClient(MainActivity _con){
		con = _con;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d("AppLog", "loading:" + url );
		boolean bRet = false;

		if(url.startsWith("market:")){

			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);

			con.startIntent(i);
			// Returning true tells WebView not to load the URL itself; the false default lets it
			// load normally.
			bRet = true;
		}
		else{
			// 戻るボタンの表示・非表示
			con.btnBackVisibliy();
		}

		return bRet;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// 遷移後の処理
		if(con.dlgLoading.isShowing()){
			Log.d("AppLog","page Finished");
			con.dlgLoading.dismiss();

			// ここでスタンプ一覧を呼び出す（ＧＡＬＥＲＹからのインテントの場合）
    		if(con.rcvIntent != null) {
    			Log.d("AppLog","start javascript:startImgPick()");
    			// Pairs with clsJsObj.chkPickImgFlg: both treat a non-null rcvIntent as the sign
    			// that the picker should start.
    			con.wview.loadUrl("javascript:startImgPick()");
    		}

    		// フラグが立っている場合はリセット
    		if(con.bIntentFlg){
    			con.bIntentFlg = false;
    		}

		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// 遷移前の処理
		Log.d("AppLog","StartPage");
		con.dlgLoading.show();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.d("AppLog",url);

		// contains matches anywhere in the URL, such as "page.html?x=1". Each such load sends a
		// report, and any exception is printed and swallowed so resource loading continues.
		if(url.contains(".html")){
			// ＰＭＰＤレコメンド用送信

		    try {
	            // PMPDレコメンド用の情報報告
	            Factory.runInstallReport();

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}

		super.onLoadResource(view, url);
	}

}
