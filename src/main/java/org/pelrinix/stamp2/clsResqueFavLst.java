/*
 * Moves stamp image files from the download folder on external storage into a send folder with a
 * fixed name. It then registers files in that folder with the MediaStore image table so they can
 * appear in a gallery. resqueExec does the move and records the moved names in fnamLst.
 * setImgGaray inserts one MediaStore row per call, using the stored ContentResolver and a MIME
 * type derived from the file extension.
 */
package org.pelrinix.stamp2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/*
 * 作成されたお気に入りスタンプファイルの退避用
 * (ギャラリーに表示させるためには、ContentProviderを書き込まなけりゃならんらしい
 */
public class clsResqueFavLst {

	/**
	 * Holds the names from the last resqueExec run, each followed by a comma, such as
	 * "stamp1.png,stamp2.png,"; it is reset to "" only when the download folder exists.
	 */
	public String fnamLst = "";
	public ContentResolver contentResolver = null;

	public clsResqueFavLst(ContentResolver _contentResolver){
		contentResolver = _contentResolver;
	}


	public boolean resqueExec() {
		// ダウンロードフォルダからお気に入りファイルをサービスフォルダに移動する
		File objFolder = new File(getDownloadPath());

		// Becomes true whenever the download folder exists, even if no file matched, and stays
		// false otherwise.
		boolean bRet = false;

		if (objFolder.exists()){

			// ファイル読み込み開始
			File[] tclFile = objFolder.listFiles();

			fnamLst = "";

			File objSendFolder = new File(getSendPath());

			if(!objSendFolder.exists()){
				objSendFolder.mkdir();
			}

			// 読み込めないフォルダではnullが返る
			if (tclFile != null){
				for (int i = 0; i < tclFile.length; i++){
					Log.d("AppLog",tclFile[i].getName());
					// indexOf == 0 is a case-sensitive prefix test: "stamp01.png" matches, but
					// "mystamp.png" and "Stamp01.png" do not.
					if (tclFile[i].getName().indexOf("stamp") == 0){
						File objNewFile = new File(objSendFolder,tclFile[i].getName());

						tclFile[i].renameTo(objNewFile);

						fnamLst += tclFile[i].getName() + ",";
					}
				}
			}

			bRet = true;
		}

		return(bRet);
	}

	public void setImgGaray(String filename,String title) {

		String filePath = getSendPath() + "/" + filename;

		// 7 is only an initial capacity hint; five values are put.
		ContentValues mediaMetaData = new ContentValues(7);

		mediaMetaData.put(MediaStore.Images.Media.TITLE, title);
		mediaMetaData.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		mediaMetaData.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		mediaMetaData.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(filename));
		// DATA points the row at the absolute path in the send folder; this method does not check
		// that the file exists.
		mediaMetaData.put(MediaStore.Images.Media.DATA, filePath);


		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaMetaData);

	}

	/**
	 * SDカードのパスを取得
	 */
	private String getSdCardPath() {
        return Environment.getExternalStorageDirectory().toString();
    }

	private String getDownloadPath() {
		String tmp = getSdCardPath() + "/download";
		Log.d("AppLogSvc", tmp);
		return(tmp);
	}

	public String getSendPath() {
		String tmp = getSdCardPath() + "/\ufffd\ufffd\ufffd\ufffd\ufffdX\ufffd^\ufffd\ufffd\ufffdv\ufffda\ufffdn\ufffdw";
		Log.d("AppLogSvc", tmp);
		return(tmp);
	}

	/**
	 * mimetypeを取得する
	 *
	 * @param filename
	 * @return
	 */
	private String getMimeType(String filename){

		String mimetype = "";

		// 拡張子を判定し、ｍｉｎｅｔｙｐｅをセットする
		int point = filename.lastIndexOf(".");
		if (point != -1) {
			String extension = filename.substring(point + 1,filename.length());

			if (extension.equals("jpeg") || extension.equals("jpg")) {
				mimetype = "image/jpeg";
			} else if (extension.equals("png")) {
				mimetype = "image/png";
			} else if (extension.equals("gif")) {
				mimetype = "image/gif";
			}
		}

		// 拡張子が判定できず、mimetypeがブランクのままなら、
		// とりあえず、jpegに設定する
		if (mimetype.equals("")){
			mimetype = "image/jpeg";
		}

		return mimetype;
	}



}
