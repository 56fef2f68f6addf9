/*
 * Checks BannerLoadService end to end against an HttpServer bound on the loopback address at the
 * port and path of the configured banner URL. The server answers GET and HEAD from the served and
 * modified maps and logs each request in requests; serveBanners refills all three before every
 * test. Each test then starts MainActivity, runs the service it started until stopSelf, and
 * inspects the files folder, the request log and the stored download time.
 */
package hr.syreria.ovucalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.syreria.ovucalendar.MainActivity;
import hr.syreria.ovucalendar.common.PreferencesManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the service that MainActivity starts against a small banner server on this machine, at
 * the URL that the build's setting ovucalendar.banners.url gives.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerLoadServiceTest {

	private static HttpServer server;
	// banner name to its content, and to its Last-Modified time
	private static final Map<String, byte[]> served = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private static final Map<String, Long> modified = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Entries read like GET banner2.jpg; the maps and this list are synchronized because the
	 * server handles requests on its own thread while the test reads them.
	 */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		URL base = new URL(System.getProperty("ovucalendar.banners.url"));
		// Takes the port from the configured URL so that the service's requests reach this server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
		server.createContext(base.getPath(), (HttpExchange exchange) -> {
			// The banner name is the request path after the context path; for example, base path
			// /b/ and request /b/banner1.jpg give banner1.jpg.
			String name = exchange.getRequestURI().getPath().substring(base.getPath().length());
			requests.add(exchange.getRequestMethod() + " " + name);
			byte[] content = served.get(name);
			if(content == null) {
				// A length of -1 tells HttpExchange that no body follows.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// HTTP date format in GMT with English day and month names, as the Last-Modified
				// header requires.
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				exchange.getResponseHeaders().add("Last-Modified", format.format(new Date(modified.get(name))));
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				// HEAD gets the headers with no body, so a freshness check sees Last-Modified
				// without the content.
				exchange.sendResponseHeaders(200, head ? -1 : content.length);
				if(!head) {
					try(OutputStream body = exchange.getResponseBody()) {
						body.write(content);
					}
				}
			}
			// Runs on every path, including the 404, so no exchange is left open.
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void serveBanners() {
		served.clear();
		modified.clear();
		requests.clear();
		for(String name : BannerLoadService.BANNER_FILES) {
			served.put(name, ("new " + name).getBytes(StandardCharsets.UTF_8));
			// An hour old, so a local copy changed half an hour ago counts as newer and is kept.
			modified.put(name, System.currentTimeMillis() - 3600000L);
		}
	}

	/**
	 * Starts MainActivity and runs the service it started, as Android would, until it stops.
	 */
	private void runStartedService() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as for a first delivery of the intent.
		BannerLoadService service = Robolectric.buildService(BannerLoadService.class, started).create().startCommand(0, 1).get();
		// Up to 300 waits of 100 ms, about 30 seconds, for the service to stop itself.
		for(int i=0; i<300 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private String local(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mainActivityStartsServiceOnlyWhenBannersAreOverADayOld() {
		// Times of never, 25 hours ago and one hour ago: only the last lies within a day, so only
		// that one starts no service.
		long[] downloaded = new long[] { 0L, System.currentTimeMillis() - 25L * 3600000L, System.currentTimeMillis() - 3600000L };
		for(long time : downloaded) {
			PreferencesManager.setLongValue(app, PreferencesManager.BANNERS_DOWNLOADED_TIME, time);
			// getNextStartedService removes the intent it returns, so each pass sees only the
			// start made by its own activity.
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent started = shadowOf(app).getNextStartedService();
			if(time == downloaded[2]) {
				assertNull(started);
			} else {
				assertEquals(BannerLoadService.class.getName(), started.getComponent().getClassName());
				assertEquals(BannerLoadService.LOAD_BANNERS_ACTION, started.getAction());
			}
		}
	}

	@Test
	public void missingBannersAreDownloadedAndTimeStored() throws Exception {
		long before = System.currentTimeMillis();
		runStartedService();
		for(String name : BannerLoadService.BANNER_FILES) {
			assertEquals("new " + name, local(name));
			assertTrue(requests.contains("GET " + name));
		}
		assertTrue(PreferencesManager.getLongValue(app, PreferencesManager.BANNERS_DOWNLOADED_TIME, 0L) >= before);
	}

	@Test
	public void onlyBannersNewerOnServerAreFetchedAgain() throws Exception {
		for(String name : BannerLoadService.BANNER_FILES) {
			File file = new File(app.getFilesDir(), name);
			Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
			// Local copies are half an hour old against server copies an hour old, and then only
			// banner2 is made newer on the server.
			file.setLastModified(System.currentTimeMillis() - 1800000L);
		}
		modified.put("banner2.jpg", System.currentTimeMillis());
		runStartedService();

		assertEquals("new banner2.jpg", local("banner2.jpg"));
		assertEquals("old", local("banner1.jpg"));
		assertTrue(requests.contains("HEAD banner1.jpg"));
		// Every banner is checked with HEAD, but only the newer one is fetched with GET.
		assertEquals(Arrays.asList("GET banner2.jpg"), requests.stream().filter(r -> r.startsWith("GET")).toList());
	}

	@Test
	public void failedDownloadKeepsTimeWhileOtherBannersArrive() throws Exception {
		served.remove("banner3.jpg");
		runStartedService();

		// One failed banner leaves the time unstored, so the next start launches the service
		// again, while the other banners are still saved.
		assertEquals(0L, PreferencesManager.getLongValue(app, PreferencesManager.BANNERS_DOWNLOADED_TIME, 0L));
		assertTrue(requests.contains("GET banner3.jpg"));
		assertFalse(new File(app.getFilesDir(), "banner3.jpg").exists());
		assertEquals("new banner7.jpg", local("banner7.jpg"));
	}

	@Test
	public void offlineServiceAsksNothing() throws Exception {
		// With no active network, the service must stop without sending any request, writing any
		// file or storing a time.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runStartedService();

		assertEquals(Collections.emptyList(), requests);
		assertFalse(new File(app.getFilesDir(), "banner1.jpg").exists());
		assertEquals(0L, PreferencesManager.getLongValue(app, PreferencesManager.BANNERS_DOWNLOADED_TIME, 0L));
	}
}
