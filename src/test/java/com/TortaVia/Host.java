/*
 * Keeps one instance of each bound service and registers it so that any bind for its START intent
 * gets that instance's binder, and run feeds recorded start intents to the same instance. A
 * service Host does not keep is built fresh for each intent. An IntentService has its
 * onHandleIntent called on the test thread instead of a worker. ShadowMediaPlayer reports every
 * source as 10 s long, and serveSamples serves samples/ on the fixed port that the tests' track
 * URLs name.
 */
package com.TortaVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric: binds and starts the app's services as Android would,
 * knows each media file's length, and serves the sample content on localhost.
 */
final class Host {
	/**
	 * Fixed, unlike AudioCacheTest's own server, because the sample URLs name this port.
	 */
	static final int PORT = 8642;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	HttpServer server;

	Host() {
		// Every data source plays for 10 s, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			}
		});
		// Both services exist from construction, so tests can reach them through service() before
		// any screen binds.
		bound(AudioService.class, "com.TortaVia.audio.action.START");
		bound(AudioCacheService.class, "com.TortaVia.AudioCache.action.START");
	}

	private void bound(Class<? extends Service> type, String action) {
		// create() runs onCreate; onBind is called once here, and its binder is what every
		// matching bind receives.
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(app, type), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.get(type);
	}

	/** Delivers every started service intent, as Android would, until none is left. */
	void run() {
		// Idles first so that anything already posted to the main looper runs and can record its
		// starts.
		idle();
		Intent intent;
		// Handling one intent can start more, so the loop reads the queue again after each one
		// until it is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Service service = services.get(type);
			// For example, AudioCacheSaver, which Host does not keep, gets a new instance for this
			// intent.
			if (service == null)
				service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
			// An IntentService's onStartCommand would queue the work on its own thread; calling
			// onHandleIntent directly finishes it before run goes on.
			if (service instanceof IntentService)
				new IntentServiceCall((IntentService) service).handle(intent);
			else
				service.onStartCommand(intent, 0, 1);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves the repo's samples/ folder on localhost, as the README's server does. */
	Host serveSamples() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			File file = new File("samples", exchange.getRequestURI().getPath());
			// A missing file answers 404 with no body (-1).
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String name = file.getName();
				// The type comes from the extension alone: .xml as an RSS feed, .html as a page,
				// anything else as wav audio.
				exchange.getResponseHeaders().add("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
						: name.endsWith(".html") ? "text/html" : "audio/wav");
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
			exchange.close();
		});
		server.start();
		return this;
	}

	void close() {
		if (server != null)
			server.stop(0);
	}

	/** Lets a test run an IntentService's work on the calling thread. */
	static final class IntentServiceCall {
		final IntentService service;

		IntentServiceCall(IntentService service) {
			this.service = service;
		}

		void handle(Intent intent) {
			try {
				// onHandleIntent is protected, so it is reached by reflection on IntentService; an
				// exception thrown by the handler arrives as InvocationTargetException and also
				// becomes an AssertionError.
				java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

}
