/*
 * Downloads one image from imgurl + "/" + imgf into a cache folder on external storage on a
 * background thread, then reports the saved path back to MainActivity. doInBackground checks the
 * target path, streams the HTTP body into the file, and returns the path, or null on any failure.
 * onPostExecute then uses reflection to call the public method whose name is held in
 * mainAct.sndAppAft_Method, passing the path and imgf.
 */
package org.pelrinix.stamp2;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class clsImgLoader extends AsyncTask<Uri.Builder, Void, String> {

	private String imgurl =  "";
	private String imgf = "";
	private MainActivity mainAct = null;

	// コンストラクタ
	public clsImgLoader(final MainActivity _act,final String _imgurl,final String _imgf) {
		mainAct = _act;
		imgurl = _imgurl;
		imgf = _imgf;
	}

	/**
	 * バックグラウンド処理
	 * 前景処理のあと、すぐ呼ばれる
	 */
	@Override
	protected String doInBackground(Uri.Builder... url) {
		// fnam is the value returned on success; the catch block sets it to null, which
		// onPostExecute treats as the signal to do nothing.
		String fnam = getCachePath() + "/" + imgf;

		InputStream in = null;
		OutputStream fileOut = null;

		// ダウンロードするファイル
		File mk_file = null;

		try {
			// 既にダウンロード済みのファイルがあったら挿げ替える
			File cacheDir = new File(getCachePath());
			File target = new File(cacheDir, imgf);
			// Rejects names that resolve outside the cache folder, such as one containing "../";
			// the IOException lands in the catch below, so the method returns null.
			if (!isInsideDir(cacheDir, target)) {
				throw new IOException("invalid file name: " + imgf);
			}
			mk_file = target;
			Log.d("AppLog",mk_file.toString());

			// The output file is created before the connection is opened, so a failed connection
			// leaves an empty file, which the catch block deletes.
			fileOut = new FileOutputStream(mk_file);

			// Read data and write to file
			byte[] buf = new byte[4096];
			int n;

			// URLを組み立て
			URL url2 = new URL(imgurl + "/" + imgf);

			Log.d("AppLog",url2.toString());
			HttpURLConnection http = (HttpURLConnection)url2.openConnection();
			http.setRequestProperty("User-Agent",clsCommonProp.getInstance().userAgent);

			http.setRequestMethod("GET");
			// HttpURLConnection.getInputStream throws IOException for error status codes, so 4xx
			// and 5xx responses also end in the catch path and no file is kept.
			http.connect();
			in = http.getInputStream();

			// Each pass copies up to 4096 bytes and writes only the n bytes actually read, so the
			// last short chunk is written at its true length.
			while((n = in.read(buf)) != -1) {
				fileOut.write(buf, 0 , n);
			}

			// Streams are closed and set to null here so the finally block does not close them
			// again; after an exception they stay non-null and finally closes them.
			in.close();
			in = null;

			fileOut.close();
			fileOut = null;

		} catch (Exception e) {
			Log.w("AppLog",e);
			// 途中でエラーになったら途中まで保存されたファイルを削除
			if(mk_file != null) {
				mk_file.delete();
			}
			fnam = null;
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (Throwable e) {
				Log.w("save","finally");
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Throwable e) {
				Log.w("save","finally");
			}
		}
		Log.d("AppLog","dwnEnd file=" + fnam);

	    return(fnam);
	}

	/**
	 * 終了時に呼ばれる
	 */
    @Override
    protected void onPostExecute(String result)
    {
		// ダウンロードできなかった場合は何もしない
		if(result == null) {
			return;
		}
		Class<?> clazz = mainAct.getClass();
		try{
			// getMethod finds only public methods, and the target must take exactly two String
			// parameters; a missing name or signature throws, and the error is only logged.
			Method method = clazz.getMethod(
					mainAct.sndAppAft_Method, new Class[]{String.class,String.class});

			method.invoke(mainAct, result,imgf);
		}
		catch(Exception ex)
		{
			Log.d("AppLog",ex.toString(),ex);
		}
    }

	/**
	 * SDカードのパスを取得
	 */
	private static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().toString();
    }

	/**
	 * ダウンロード画像キャッシュ用のフォルダを取得
	 */
	private static String getCachePath() {

		// ディレクトリがない場合は作成する
		makeDir(new File(getDownCachePath()));

	    // getCachePath runs the existence check and mkdir on every call, and doInBackground calls
	    // it twice.
	    return getDownCachePath();
	}

	private static String getDownCachePath() {
	    return getSdCardPath() + "/cache";
	}

	/**
	 * ファイルが指定のフォルダ配下にあるかを判定する
	 */
	private static boolean isInsideDir(final File dir, final File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// A separator is added to the base before the prefix test so that a sibling folder does
		// not count as inside. For example, with base "/x/cache", "/x/cache/a.png" is tested
		// against "/x/cache/" and passes, while "/x/cache2/a" fails.
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * 指定のフォルダがない場合は作成する
	 */
	private static void makeDir(final File path) {
	    // mkdir creates only the last path element and its result is not checked, so a missing
	    // folder shows up later as a FileOutputStream error.
	    if(!path.exists()) {
	        path.mkdir();
	    }
	}


}
