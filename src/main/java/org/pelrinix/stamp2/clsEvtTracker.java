/*
 * Reports events as GET requests to the server's /evt path, sending event, class and item plus the
 * page set by setFrmPage; the two stamp helpers put the package name set earlier into the item.
 */
package org.pelrinix.stamp2;

import android.util.Log;

/*
 * イベントの送信（サーバーへGETで送る）
 */
public class clsEvtTracker {

	private static final clsEvtTracker instance = new clsEvtTracker();

	private String pkgName = "";
	private String frmPage = "";

	public static clsEvtTracker getInstance() {
		return instance;
	}

	public void setPkgName(String _pkgName) {
		pkgName = _pkgName;
	}

	public void setFrmPage(String _frmPage) {
		frmPage = _frmPage;
	}

	// スタンプを他アプリへ送った
	public void sndEvtTrack_InStamp() {
		sndEvtTrack("stamp_event", "in_stamp", pkgName);
	}

	// スタンプを呼び出し元へ返した
	public void sndEvtTrack_OutStamp() {
		sndEvtTrack("stamp_event", "out_stamp", pkgName);
	}

	public void sndEvtTrack(String evt, String cls, String itm) {
		String url = clsCommonProp.getInstance().getSvrUrl("/evt",
				"evt", evt, "cls", cls, "itm", itm, "frm", frmPage);
		Log.d("AppLog", "sndEvtTrack " + url);

		// The request runs in clsSendHttp, and its result is not read here.
		new clsSendHttp().execute(url);
	}
}
