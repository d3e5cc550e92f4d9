/*
 * Manual launch helper: starts clsStubServer on the port of the configured server URL, serving the
 * "stamps" folder, and runs MainActivity through its full Robolectric lifecycle. It then prints
 * the URL the WebView last loaded and the version before stopping the server.
 */
package org.pelrinix.stamp2;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.stamp2.stubs.clsStubServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/*
 * アプリの起動（テストには含めない）: mvn test -Dtest=AppStart
 * 設定のポートでスタブサーバーを立て、MainActivity を Robolectric で開く
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Sends Android log output to the console, so AppLog lines show up.
		ShadowLog.stream = System.out;
		String url = RuntimeEnvironment.getApplication().getString(R.string.svr_url);
		clsStubServer svr = new clsStubServer(new File("stamps"), Uri.parse(url).getPort());

		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity started: " + shadowOf(act.wview).getLastLoadedUrl()
				+ " (version " + clsCommonProp.getInstance().verno + ")");
		svr.stop();
	}
}
