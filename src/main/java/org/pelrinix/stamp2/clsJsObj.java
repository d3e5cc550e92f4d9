/*
 * Bridge object exposed to the WebView's JavaScript that turns page calls into calls on
 * MainActivity. Methods that drive screens, intents, downloads, loading views or purchases pass
 * their work to con.mHandler with post, so they return to JavaScript at once and the real work
 * runs later on that handler's thread. Other methods run directly on the thread that called the
 * bridge. These include preference reads and writes, tracking calls, the version lookup, gallery
 * registration and the toast.
 */
package org.pelrinix.stamp2;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class clsJsObj {
	/**
	 * The activity that every bridge call is forwarded to; it supplies mHandler, rcvIntent, resq
	 * and the preference accessors used below.
	 */
	private MainActivity con;

	public clsJsObj(MainActivity _con){
		con = _con;
	}


	// 画像とファイル名をリストア処理へ送出する
	@JavascriptInterface
	public void sndApp(final String imgurl, final String imgf) {
		Log.d("AppLog","sndApp(" + imgf + ") recived");

		// The tracking call is made on the bridge thread before the activity work is queued, so it
		// happens even before con.sndApp runs.
		clsEvtTracker.getInstance().sndEvtTrack_InStamp();

		// post only queues the Runnable, so this method returns to JavaScript before con.sndApp
		// runs, and the page gets no result or error from it.
		con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
      			con.sndApp(imgurl, imgf);
            }
        });
	}

	// 処理した画像ファイル名をインテントで返す
	@JavascriptInterface
	public void returnImg(final String imgurl, final String imgf) {
		Log.d("AppLog","returnImg(" + imgf + ") recived");
		Log.d("AppLog", imgurl);

		clsEvtTracker.getInstance().sndEvtTrack_OutStamp();

		con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
      			con.returnApp(imgurl, imgf);
            }
        });
	}

	// LINE用のインターフェース
	// 画像とファイル名をリストア処理へ送出する
	@JavascriptInterface
	public void sndAppLine(final String imgurl, final String imgf) {
		Log.d("AppLog","sndApp(" + imgf + ") recived");

		clsEvtTracker.getInstance().setPkgName("jp.naver.line.android");
		clsEvtTracker.getInstance().sndEvtTrack_InStamp();

		// Queued the same way as sndApp, but it goes to the activity's LINE-specific handler.
		con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
      			con.sndAppLine(imgurl, imgf);
            }
        });
	}

	// 処理した画像ファイル名をインテントで返す
	@JavascriptInterface
	public void returnImgLine(final String imgurl, final String imgf) {
		Log.d("AppLog","returnImg(" + imgf + ") recived");
		Log.d("AppLog", imgurl);

		con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
      			con.returnAppLine(imgurl, imgf);
            }
        });
	}

	// 画像を保存する
	@JavascriptInterface
	public void saveImg(final String imgurl, final String imgf, final String title) {
		Log.d("AppLog","saveImg(" + imgurl + "," + imgf +","+ title + ") recived");

        // The download itself is started from the handler's thread; the page sees no outcome from
        // this call.
        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.dwnLoadImgFile(imgurl,imgf,title);
            }
        });
	}

	// 紹介メールの送信
	@JavascriptInterface
	public void sndSyokai(final String maddr, final String subj, final String body) {
		Log.d("AppLog","sndSyokai" + " " + maddr + ":" +body);

        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.sndSyokai(maddr, subj, body);
            }
        });
	}

	// テキストを送信する
	@JavascriptInterface
	public void sndText(final String body) {

        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.sndText(body);
            }
        });
	}

	// Tweetを投稿する
	@JavascriptInterface
	public void sndTextTweet(final String body) {

        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.sndTextTweet(body);
            }
        });
	}

	// Facebookに投稿する
	@JavascriptInterface
	public void sndTextFacebook(final String body) {

        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.sndTextFacebook(body);
            }
        });
	}

	// LOADING画像を表示する
	@JavascriptInterface
	public void viewLoading() {
        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.viewLoading();
            }
        });
	}

	// LOADING画像を消す
	@JavascriptInterface
	public void dismisLoading() {
		Log.d("AppLog","dismisLoading called");

        con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.dismisLoading();
            }
        });
	}

	// 自分のバージョン番号を返す
	@JavascriptInterface
	public String getVerno() {

		// Runs directly and returns the version string held by the shared clsCommonProp instance,
		// so JavaScript receives it synchronously.
		return (clsCommonProp.getInstance().verno);
	}

	// スタンプ画像の貼付処理を呼び出すかどうか（Activityが再表示された場合のみ）
	@JavascriptInterface
	public boolean chkPickImgFlg() {
		// This is true only while the activity holds a received intent.
		// clsWebViewClient.onPageFinished checks the same field to decide whether to run
		// startImgPick().
		return(con.rcvIntent != null);
	}

	// お気に入りリストを保存する
	@JavascriptInterface
	public void saveImgLst(String itm,String json) {
		// Stores the JSON string under a key chosen by the page; getImgLst reads it back with the
		// same key.
		con.setPreferenceVal(itm, json);
	}

	// お気に入りリストを取得する
	@JavascriptInterface
	public String getImgLst(String itm) {
		// ret is passed back unchanged, so whatever getPreferenceVal yields for a key that was
		// never saved reaches JavaScript as is.
		String ret = con.getPreferenceVal(itm);

		Log.d("AppLog",itm + "=" + ret);

		return(ret);
	}

	@JavascriptInterface
	public void sndEvtTrack(String itm){
		Log.d("AppLog","sndEvtTrack("+itm+")");
		// Fixes the event as "ui_event" and the class as "button_press". sndEvtTrack2 lets the
		// page choose the class, and sndEvtTrack3 lets it also choose the event.
		con.sndEvtTrack_in("ui_event","button_press", itm);
	}


	@JavascriptInterface
	public void sndEvtTrack2(String cls,String itm){
		con.sndEvtTrack_in("ui_event",cls,itm);
	}

	@JavascriptInterface
	public void sndEvtTrack3(String evt,String cls,String itm){
		Log.d("AppLog","sndEvtTrack_in("+evt+","+cls+","+itm+")");
		con.sndEvtTrack_in(evt,cls,itm);
	}

	@JavascriptInterface
	public void setEvtFrom(String itm){
		Log.d("AppLog","jsobj.setEvtFrom Start("+itm+")");
		clsEvtTracker.getInstance().setFrmPage(itm);
	}

	@JavascriptInterface
	public String resqueFavLst() {
		// お気に入りファイルの退避処理
		con.chkFirstBoot();

		// Always returns an empty string, whatever chkFirstBoot did.
		return("");
	}

	// ギャラリーへの登録
	@JavascriptInterface
	public void setImgGaray(String fnm, String title) {

		// When the activity has no clsResqueFavLst instance, the call is dropped without any
		// message to the page.
		if(con.resq != null){
			con.resq.setImgGaray(fnm,title);
		}

	}

	/**
	 * ログイン時用の保存データ
	 */
	@JavascriptInterface
	public String getLoginJson() {
		// Reads the same "LOGINREC" key that saveLogin writes, so the two form a simple save and
		// load pair.
		return con.getPreferenceVal("LOGINREC");
	}

	@JavascriptInterface
	public void saveLogin(String json) {
		con.setPreferenceVal("LOGINREC", json);
	}

	@JavascriptInterface
	public void setUUID(String uuid) {
		// レコメンドＰＭＰＤ対応
		con.setPreferenceVal("userid", uuid);

		// ＧＣＭ対応（レコメンド対応のＵＵＩＤ設定後に呼び出すこと）
		con.chkGCMEnv();

	}

	// メッセージビュー
	@JavascriptInterface
	public void viewMess(String mess){

		clsCommonProp prop = clsCommonProp.getInstance();
		Toast toast = Toast.makeText(con, prop.getMess(mess), Toast.LENGTH_LONG);
		toast.show(); //トースト表示
	}


	// アイテムを購入する
	@JavascriptInterface
	public void buyItem(final String itemcd){
		// Queued like the other UI actions; because the method returns void, the page learns
		// nothing about the purchase outcome from this call.
		con.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	con.buyItem(itemcd);
            }
        });
	}

}
