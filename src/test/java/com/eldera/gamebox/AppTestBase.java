package com.eldera.gamebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldera.gamebox.server.StubServer;
import com.eldera.gamebox.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the stub API server, which every host the app names
 * reaches through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started once per JVM and shared by every test class. Port 0 lets the
		// system pick a free port.
		if (server == null) {
			server = StubServer.start(0);
		}
		// The port is set again for every class because serverReachable and some tests point it
		// elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void resetImageLoader() {
		// the loader is a process-wide singleton, while each test builds a new application
		ImageLoader.getInstance().destroy();
		// Reachability is restored after every test, so a test that took the server down cannot
		// make the next one fail.
		serverReachable(true);
	}

	/**
	 * false points the proxy at a closed port: the network still looks up, but each request fails
	 * with a connection error that carries a message (Volley's NoConnectionError); true undoes it.
	 */
	public static void serverReachable(boolean up) {
		int port = server.getPort();
		if (!up) {
			// Binding port 0 and then closing the socket leaves a port with nothing listening on
			// it.
			try (ServerSocket closed = new ServerSocket(0)) {
				port = closed.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s overall. Each round runs 20 ms of main-looper time, then sleeps 10
		// ms so worker threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which is what ends the loop.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Builds the activity that the given one started last, from the intent it sent. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Game names (without "v" + version) of a game list's rows. */
	public static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		if (list.getAdapter() == null) {
			return out;
		}
		// The list must wrap its rows with headers or footers, or this cast fails.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			String name = text(rows.getView(i, null, list), R.id.name);
			// Each name must contain a 'v': otherwise lastIndexOf returns -1 and substring throws.
			out.add(name.substring(0, name.lastIndexOf('v')));
		}
		return out;
	}

	/** Texts of all visible TextViews under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// An invisible view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
