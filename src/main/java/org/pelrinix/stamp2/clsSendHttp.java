/*
 * Sends a single HTTP GET to params[0] on a background thread, with the shared user agent and
 * 1-second timeouts, and collects the response body into one string. The result is "" when the
 * status is 400 or above, null on an IOException, and the body text otherwise. onPostExecute only
 * logs the result.
 */
package org.pelrinix.stamp2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class clsSendHttp extends AsyncTask<String, String, String>{

	@Override
	protected String doInBackground(String... params) {

		String resTxt = "";

		// クエリ取得
		String sndurl=params[0];

		Log.d("AppLog","start doInBackground url " + sndurl);

		// apache httpClient
		HttpClient http = new DefaultHttpClient();

		// 接続タイムアウト設定
		HttpParams prm = http.getParams();

		// 接続・リード タイムアウトを設定（ミリ秒）
		HttpConnectionParams.setConnectionTimeout(prm, 1000);
		// Both the connect and read timeouts are 1000 ms, so a slow server makes execute or
		// readLine throw an IOException and the method returns null.
		HttpConnectionParams.setSoTimeout(prm, 1000);

		// ユーザーエージェントを設定
		prm.setParameter(CoreProtocolPNames.USER_AGENT, clsCommonProp.getInstance().userAgent);

		// クエリなし
		try
		{
			// HttpGet メソッドのインスタンス生成
			HttpGet get = new HttpGet(sndurl);

			// HTTP リクエストを送信
			HttpResponse res = http.execute(get);

			// Any status below 400, including redirects in the 3xx range, counts as success, and
			// its body is read.
			if(res.getStatusLine().getStatusCode() < 400){
				// 戻りステータスが正常の場合

				// レスポンスデータを取得 (JSON 形式を想定)
				InputStream is = res.getEntity().getContent();

				// ストリームを InputStreamReader に変換
				InputStreamReader rr = new InputStreamReader(is);

				// データの読み出しを行うオブジェクト生成
				BufferedReader read = new BufferedReader(rr);

				StringBuilder json = new StringBuilder();
				String buf;
				while(true){
					// readLine strips line terminators, so a body of "a\nb" becomes "ab".
					if((buf = read.readLine())==null) break;
					json.append(buf);
				}

				resTxt = json.toString();

				// 戻りが取得できた場合開放
				is.close();
			}
		}
		catch (IOException e)
		{
			// 例外発生
			return null;
		}
		finally
		{
			// 接続を開放
			http.getConnectionManager().shutdown();
		}

		Log.d("AppLog","clsSendHttp End doInBackground " + resTxt);

		// Stays "" when the status was 400 or above; the connection manager has already been shut
		// down by the finally block on every path.
		return resTxt;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("AppLog","Post Execute result [" + result + "]");
	}

}
