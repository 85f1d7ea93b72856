/*
 * Checks the Retrofit interface IServiceRepository against a local HTTP server. The tests cover
 * each call's path and query, the response body reaching success, an error status reaching
 * failure, and the log request MainActivity sends when a gate connects. The server records every
 * request and replies with a JSON string numbered by arrival. Callbacks are awaited with
 * MainScreenTest.runUntil, because Retrofit on Android hands them to the main thread.
 */
package com.ixvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.ixvotra.domain.interfaces.IServiceRepository;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class ServiceRepositoryTest {
	private HttpServer server;
	/**
	 * Written on the server's thread and read by the test thread, hence a concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private volatile int status = 200;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which service() reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The query is stored decoded, so assertions compare plain text such as token 1
			// whatever percent-encoding the client used.
			requests.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// The body is a quoted JSON string, so the first request gets answer 1 and the third
			// answer 3.
			byte[] body = ("\"answer " + requests.size() + "\"").getBytes(StandardCharsets.UTF_8);
			// Status is read per request, letting a test switch to an error code before calling.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Made as MainActivity makes it, against the test's server. */
	private IServiceRepository service() {
		return new RestAdapter.Builder().setEndpoint("http://localhost:" + server.getAddress().getPort()).build().create(IServiceRepository.class);
	}

	static class Answer implements Callback<String> {
		/**
		 * Set on the callback thread and polled by runUntil, so both are volatile.
		 */
		volatile String body;
		volatile RetrofitError error;

		public void success(String s, Response response) {
			body = s;
		}

		public void failure(RetrofitError e) {
			error = e;
		}

		boolean done() {
			return body != null || error != null;
		}
	}

	@Test
	public void eachCallReachesTheServerWithItsQueryAndGetsTheBody() throws Exception {
		IServiceRepository service = service();
		Answer auth = new Answer(), error = new Answer(), gate = new Answer();
		service.AuthenticateWithAuthenticationToken("token 1", auth);
		MainScreenTest.runUntil(auth::done, 10);
		// Retrofit encodes the & inside the value, so the server receives two parameters; the
		// recorded, decoded text shows it bare.
		service.LogClientError("12", "java.lang.Exception: lost&found", error);
		MainScreenTest.runUntil(error::done, 10);
		service.LogBTUserActivity("GATE-52a1b2c3", "Pixel Android 14", gate);
		MainScreenTest.runUntil(gate::done, 10);
		assertEquals(Arrays.asList("/MobileAccess/AuthenticateWithAuthenticationToken?authenticationToken=token 1",
				"/MobileAccess/LogClientError?clubID=12&stackTrace=java.lang.Exception: lost&found",
				"/MobileAccess/LogBTUserActivity?btDeviceID=GATE-52a1b2c3&mobileDeviceInfo=Pixel Android 14"), requests);
		assertEquals(Arrays.asList("answer 1", "answer 2", "answer 3"), Arrays.asList(auth.body, error.body, gate.body));
	}

	@Test
	public void anErrorStatusReachesFailure() throws Exception {
		status = 401;
		Answer answer = new Answer();
		// An empty token still makes the request, and the 401 reply goes to failure while success
		// is never called.
		service().AuthenticateWithAuthenticationToken("", answer);
		MainScreenTest.runUntil(answer::done, 10);
		assertNull(answer.body);
		assertEquals(401, answer.error.getResponse().getStatus());
	}

	@Test
	public void aConnectedGateIsLogged() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Swaps in the test's service before the connection handling runs.
		controller.get().service = service();
		// A null socket and an empty queue suffice, since only the log request sent on connection
		// is checked.
		controller.get().manageConnectedSocket(null, "GATE-52a1b2c3", new ConcurrentLinkedQueue<byte[]>());
		MainScreenTest.runUntil(() -> requests.size() == 1, 10);
		// Device info is manufacturer, model and Android release, separated by spaces.
		assertEquals("/MobileAccess/LogBTUserActivity?btDeviceID=GATE-52a1b2c3&mobileDeviceInfo="
				+ Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE, requests.get(0));
		controller.destroy();
	}
}
