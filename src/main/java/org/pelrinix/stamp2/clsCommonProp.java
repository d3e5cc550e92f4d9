/*
 * Holds app-wide values in one eagerly created instance: the user agent, version and server base
 * URL that MainActivity sets, a fixed map from message keys to display text, and a builder for
 * server URLs with encoded query values.
 */
package org.pelrinix.stamp2;

import android.net.Uri;

import java.util.HashMap;

/*
 * アプリ共通の設定値
 */
public class clsCommonProp {

	private static final clsCommonProp instance = new clsCommonProp();

	public String userAgent = "";
	public String verno = "";
	// スタンプサイトのサーバー（起動時に設定値を読む）
	public String svrUrl = "";

	private final HashMap<String, String> mess = new HashMap<String, String>();

	private clsCommonProp() {
		mess.put("saved", "スタンプを保存しました");
		mess.put("noapp", "送信できるアプリがありません");
		mess.put("bought", "購入しました");
		mess.put("notbought", "購入できませんでした");
	}

	public static clsCommonProp getInstance() {
		return instance;
	}

	// キーに対応するメッセージ（未登録のキーはそのまま返す）
	public String getMess(String key) {
		String ret = mess.get(key);
		return (ret != null) ? ret : key;
	}

	// サーバーのURLを組み立てる（値はURLエンコードする）
	public String getSvrUrl(String path, String... prm) {
		Uri.Builder b = Uri.parse(svrUrl + path).buildUpon();
		// Arguments are read as name, value pairs, and an odd trailing name is dropped; for
		// example ("a","1","b") gives only ?a=1.
		for (int i = 0; i + 1 < prm.length; i += 2) {
			b.appendQueryParameter(prm[i], prm[i + 1]);
		}
		return b.build().toString();
	}
}
