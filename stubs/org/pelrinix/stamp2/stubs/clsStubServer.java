/*
 * Stand-in for the stamp site's server: a JDK HttpServer on this machine that serves
 * the stamp files of one folder by name and keeps each request it got.
 */
package org.pelrinix.stamp2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class clsStubServer {

	// 受け取ったリクエスト（パスとクエリ）
	public final List<String> reqs = new CopyOnWriteArrayList<String>();

	private final HttpServer svr;

	public clsStubServer(final File dir, int port) throws IOException {
		svr = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		svr.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				reqs.add(ex.getRequestURI().toString());
				File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
				byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		svr.start();
	}

	public int getPort() {
		return svr.getAddress().getPort();
	}

	public void stop() {
		svr.stop(0);
	}
}
