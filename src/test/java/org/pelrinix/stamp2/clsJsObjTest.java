/*
 * Drives each page-facing feature through the clsJsObj bridge and clsWebViewClient, as the page
 * would, against a local clsStubServer that serves a temp folder holding one stamp file. setUp
 * starts the server on a free port, opens MainActivity and points clsCommonProp at the server.
 * Background work is awaited by polling with waitFor, which also runs tasks posted to the main
 * looper, and server hits are found by matching the recorded request strings. tearDown stops the
 * server and resets billing to unpaid so tests do not affect each other.
 */
package org.pelrinix.stamp2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.stamp2.stubs.clsBilling;
import org.pelrinix.stamp2.stubs.clsStubServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

// ページが clsJsObj / clsWebViewClient を呼ぶように各機能を動かす
@RunWith(RobolectricTestRunner.class)
public class clsJsObjTest {
	/**
	 * Fixed file contents; comparing downloaded or moved files against these bytes shows the same
	 * file made the whole trip.
	 */
	private static final byte[] STAMP = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

	private clsStubServer svr;
	private String svrUrl;
	private ActivityController<MainActivity> ctl;
	private MainActivity act;
	private clsJsObj js;

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("stamps").toFile();
		Files.write(new File(dir, "stamp1.png").toPath(), STAMP);
		// Port 0 lets the system pick a free port, which getPort then reads back.
		svr = new clsStubServer(dir, 0);
		svrUrl = "http://127.0.0.1:" + svr.getPort();
		open(new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		svr.stop();
		clsBilling.setPaidForTest(false);
	}

	private void open(Intent it) {
		ctl = Robolectric.buildActivity(MainActivity.class, it).setup();
		act = ctl.get();
		// Set after setup, so onCreate has already loaded the index page from the resource URL and
		// only later requests reach the stub server.
		clsCommonProp.getInstance().svrUrl = svrUrl;
		// This is the object onCreate registered under "jsobj", so calls made here run the same
		// code the page would.
		js = (clsJsObj) shadowOf(act.wview).getJavascriptInterface("jsobj");
	}

	private void idle() {
		// Runs tasks queued on the main looper, such as UI work that bridge calls post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// バックグラウンド処理を待ち、main へ投げられた処理を実行する
	private void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Allows up to 500 rounds with a 10 ms sleep between them, at least five seconds, before
		// failing.
		for (int i = 0; i < 500; i++) {
			idle();
			if (cond.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	// スタブサーバーに届いた、part を含むリクエスト
	private Uri req(String part) throws InterruptedException {
		// A one-slot array lets the lambda store its match; when several requests match, the last
		// one wins.
		String[] hit = new String[1];
		waitFor(() -> {
			for (String r : svr.reqs) if (r.contains(part)) hit[0] = r;
			return hit[0] != null;
		});
		return Uri.parse(hit[0]);
	}

	private Intent started() throws InterruptedException {
		// peek waits without taking the intent; get then removes it, so the next started() sees
		// the next intent.
		waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		return shadowOf(act).getNextStartedActivity();
	}

	private static byte[] bytes(Uri uri) throws Exception {
		return Files.readAllBytes(new File(uri.getPath()).toPath());
	}

	private boolean installReported() {
		// Install reporting can only be seen through the "runInstallReport" log line.
		return ShadowLog.getLogsForTag("AppLog").stream().anyMatch(l -> l.msg.equals("runInstallReport"));
	}

	@Test
	public void opensPageWithBridgeAndReportsInstall() {
		// The resource URL is expected here because open overrides svrUrl only after onCreate has
		// loaded the page.
		assertEquals(act.getString(R.string.svr_url) + "/index.html", shadowOf(act.wview).getLastLoadedUrl());
		assertEquals(View.GONE, act.findViewById(R.id.btnBack).getVisibility());
		assertEquals("2.0", js.getVerno());

		WebViewClient client = shadowOf(act.wview).getWebViewClient();
		assertTrue(client instanceof clsWebViewClient);
		// Loading an ordinary resource must not report the install; loading index.html must.
		client.onLoadResource(act.wview, svrUrl + "/a.png");
		assertFalse(installReported());
		client.onLoadResource(act.wview, svrUrl + "/index.html");
		assertTrue(installReported());
	}

	@Test
	public void marketLinkLeavesWebViewOtherLinksShowBack() throws Exception {
		WebViewClient client = shadowOf(act.wview).getWebViewClient();
		// true means the WebView does not open market links itself; an ACTION_VIEW intent is
		// started instead.
		assertTrue(client.shouldOverrideUrlLoading(act.wview, "market://details?id=x"));
		Intent it = started();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://details?id=x", it.getDataString());
		// ストアアプリがなくても落ちない
		shadowOf(act.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(act.wview, "market://details?id=x"));
		assertEquals("送信できるアプリがありません", ShadowToast.getTextOfLatestToast());
		shadowOf(act.getApplication()).checkActivities(false);

		View back = act.findViewById(R.id.btnBack);
		// Ordinary server links stay inside the WebView; the back button is hidden while there is
		// no history and shown once two entries exist.
		assertFalse(client.shouldOverrideUrlLoading(act.wview, svrUrl + "/a.html"));
		assertEquals(View.GONE, back.getVisibility());
		shadowOf(act.wview).pushEntryToHistory(svrUrl + "/index.html");
		shadowOf(act.wview).pushEntryToHistory(svrUrl + "/a.html");
		assertFalse(client.shouldOverrideUrlLoading(act.wview, svrUrl + "/b.html"));
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		// One click goes back exactly once.
		assertEquals(1, shadowOf(act.wview).getGoBackInvocations());
	}

	@Test
	public void pageLoadShowsDialogAndPickIntentStartsImgPick() {
		WebViewClient client = shadowOf(act.wview).getWebViewClient();
		// The loading dialog is shown from page start until page finish.
		client.onPageStarted(act.wview, svrUrl, null);
		assertTrue(act.dlgLoading.isShowing());
		client.onPageFinished(act.wview, svrUrl);
		assertFalse(act.dlgLoading.isShowing());
		assertFalse(js.chkPickImgFlg());
		// Without a pick intent, the page is not told to start picking.
		assertNotEquals("javascript:startImgPick()", shadowOf(act.wview).getLastLoadedUrl());

		// 表示中に画像選択で呼ばれる
		ctl.newIntent(new Intent(Intent.ACTION_PICK).setType("image/*"));
		assertTrue(js.chkPickImgFlg());
		assertEquals(1, shadowOf(act.wview).getReloadInvocations());
		client.onPageStarted(act.wview, svrUrl, null);
		client.onPageFinished(act.wview, svrUrl);
		// After the reloaded page finishes, the client calls startImgPick in the page and clears
		// bIntentFlg.
		assertEquals("javascript:startImgPick()", shadowOf(act.wview).getLastLoadedUrl());
		assertFalse(act.bIntentFlg);

		// 画像選択で起動される
		open(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		assertTrue(js.chkPickImgFlg());
	}

	@Test
	public void keepsListsAndLogin() {
		// Keys never saved read back as empty strings.
		assertEquals("", js.getImgLst("fav"));
		assertEquals("", js.getLoginJson());
		js.saveImgLst("fav", "[\"stamp1\"]");
		js.saveLogin("{\"id\":1}");
		assertEquals("[\"stamp1\"]", js.getImgLst("fav"));
		assertEquals("{\"id\":1}", js.getLoginJson());
	}

	@Test
	public void loadingDialogShowsAndHides() {
		js.viewLoading();
		// Dialog calls reach the UI through the main looper, so each needs an idle pass.
		idle();
		assertTrue(act.dlgLoading.isShowing());
		js.dismisLoading();
		idle();
		assertFalse(act.dlgLoading.isShowing());
	}

	@Test
	public void sndAppSharesDownloadedStamp() throws Exception {
		js.sndApp(svrUrl, "stamp1.png");
		Intent it = started();
		// With no target package, the share comes as a chooser that wraps the ACTION_SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, it.getAction());
		Intent snd = it.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, snd.getAction());
		assertArrayEquals(STAMP, bytes(snd.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void sndAppLineGoesToLineAndIsTracked() throws Exception {
		js.sndAppLine(svrUrl, "stamp1.png");
		Intent snd = started();
		// The share goes straight to the fixed package, and the server then gets an in_stamp event
		// naming that package.
		assertEquals("jp.naver.line.android", snd.getPackage());
		assertArrayEquals(STAMP, bytes(snd.getParcelableExtra(Intent.EXTRA_STREAM)));
		Uri evt = req("in_stamp");
		assertEquals("jp.naver.line.android", evt.getQueryParameter("itm"));
	}

	@Test
	public void returnImgReturnsFileAndFinishes() throws Exception {
		js.returnImg(svrUrl, "stamp1.png");
		// The activity finishes after the result is set, so waiting for finishing covers the whole
		// download.
		waitFor(act::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertArrayEquals(STAMP, bytes(shadowOf(act).getResultIntent().getData()));
	}

	@Test
	public void saveImgMovesToSendFolderAndGallery() throws Exception {
		js.saveImg(svrUrl, "stamp1.png", "Title 1");
		File saved = new File(act.resq.getSendPath(), "stamp1.png");
		// Saving moves the file into the send folder and inserts one media row that carries the
		// given title.
		waitFor(saved::isFile);
		assertArrayEquals(STAMP, Files.readAllBytes(saved.toPath()));
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(act.getContentResolver()).getInsertStatements();
		assertEquals(1, rows.size());
		assertEquals("Title 1", rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
	}

	@Test
	public void nameOutsideCacheDownloadsAndSharesNothing() throws Exception {
		// A name that reaches outside the download folder must cause no share, no file in external
		// storage and no request for the file at the server.
		js.sndApp(svrUrl, "../stamp1.png");
		idle();
		// 後から送ったイベントが届けば、ダウンロードは終わっている
		js.sndEvtTrack("after");
		req("after");
		idle();
		assertNull(shadowOf(act).peekNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "stamp1.png").exists());
		assertFalse(svr.reqs.stream().anyMatch(r -> r.endsWith("stamp1.png")));
	}

	@Test
	public void resqueFavLstMovesStampsOnFirstBootOnly() throws Exception {
		// The first call moves stamp1.png to the send folder and leaves other.png in place; the
		// second call moves nothing, even a new stamp file, because first boot is already
		// recorded.
		File dwn = new File(Environment.getExternalStorageDirectory(), "download");
		dwn.mkdirs();
		Files.write(new File(dwn, "stamp1.png").toPath(), STAMP);
		Files.write(new File(dwn, "other.png").toPath(), STAMP);
		js.resqueFavLst();
		assertTrue(new File(act.resq.getSendPath(), "stamp1.png").isFile());
		assertTrue(new File(dwn, "other.png").isFile());

		Files.write(new File(dwn, "stamp2.png").toPath(), STAMP);
		js.resqueFavLst();
		assertTrue(new File(dwn, "stamp2.png").isFile());
	}

	@Test
	public void sndEvtTrack3SendsEncodedValuesAndPage() throws Exception {
		// Values with spaces, an ampersand and non-ASCII text decode unchanged, which shows they
		// were encoded; the page name arrives as frm.
		js.setEvtFrom("top page");
		js.sndEvtTrack3("tap", "menu & list", "スタンプ");
		Uri evt = req("/evt");
		assertEquals("tap", evt.getQueryParameter("evt"));
		assertEquals("menu & list", evt.getQueryParameter("cls"));
		assertEquals("スタンプ", evt.getQueryParameter("itm"));
		assertEquals("top page", evt.getQueryParameter("frm"));
	}

	@Test
	public void sndSyokaiMailsAddressSubjectBody() throws Exception {
		js.sndSyokai("a@example.com", "件名", "本文");
		// The mail intent carries the address as a mailto URI, with the subject and body as
		// extras.
		Intent it = started();
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("mailto:a@example.com", it.getDataString());
		assertEquals("件名", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("本文", it.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sndTextTweetGoesToTwitterOrSaysNoApp() throws Exception {
		js.sndTextTweet("hello");
		Intent it = started();
		assertEquals("com.twitter.android", it.getPackage());
		assertEquals("hello", it.getStringExtra(Intent.EXTRA_TEXT));

		// 受け取るアプリがない
		shadowOf(act.getApplication()).checkActivities(true);
		js.sndTextTweet("hello");
		idle();
		assertNull(shadowOf(act).peekNextStartedActivity());
		assertEquals("送信できるアプリがありません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setUUIDKeepsUseridAndRegistersPush() throws Exception {
		// The user id is stored in preferences, readable through getImgLst, and sent to /regist
		// together with a non-empty registration id.
		js.setUUID("user 1");
		assertEquals("user 1", js.getImgLst("userid"));
		Uri reg = req("/regist");
		assertEquals("user 1", reg.getQueryParameter("userid"));
		assertFalse(reg.getQueryParameter("regid").isEmpty());
	}

	@Test
	public void viewMessToastsKnownTextOrKey() {
		// A known key shows its mapped text; an unknown key is shown as it is.
		js.viewMess("saved");
		assertEquals("スタンプを保存しました", ShadowToast.getTextOfLatestToast());
		js.viewMess("unknown key");
		assertEquals("unknown key", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyItemKeepsOnlyPaidPurchase() {
		// An unpaid purchase stores nothing and shows "notbought"; once billing answers paid, the
		// item is stored as "1" and "bought" is shown.
		js.buyItem("item1");
		idle();
		assertEquals("", js.getImgLst("item1"));
		assertEquals("購入できませんでした", ShadowToast.getTextOfLatestToast());

		clsBilling.setPaidForTest(true);
		js.buyItem("item1");
		idle();
		assertEquals("1", js.getImgLst("item1"));
		assertEquals("購入しました", ShadowToast.getTextOfLatestToast());
	}
}
