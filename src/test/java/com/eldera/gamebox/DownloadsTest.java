/*
 * Follows downloads from the button that queues them to the installed file. Game rows, the 装机必备
 * grid and the game page queue apks through the app's DownloadManager, and DownloadList shows,
 * pauses, resumes, installs and deletes them. The tests poll the provider through row(), check
 * started intents through lastStarted and waitInstaller, and look for files under
 * 91GameBox/download in external storage. stall() is a one-shot proxy that holds a download half
 * way, so pausing and resuming can be checked byte for byte. A MatrixCursor drives DownloadAdapter
 * directly for the status labels, and DownLoadDAO's own records are checked against a SQLite
 * table.
 */
package com.eldera.gamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldera.gamebox.adapter.GameAdapter;
import com.eldera.gamebox.db.DBService;
import com.eldera.gamebox.db.DownLoadDAO;
import com.eldera.gamebox.fragment.JXFragment;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.model.DownLoad;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.ui.BBActivity;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.R;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.ui.DownloadAdapter;
import com.jallemex.providers.downloads.ui.DownloadItem;
import com.jallemex.providers.downloads.ui.DownloadList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTestBase {
	/**
	 * The host is reached through the JVM proxy set by the base class, so the stub server serves
	 * these apks.
	 */
	static final String APK = "http://dl.gamebox.example/apk/";
	/**
	 * SIZE is the length of every stub apk, shown as "/307 kB" in size labels. HALF is what
	 * stall() sends before it holds.
	 */
	static final int SIZE = 307200, HALF = 102400;
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void gameRowDownloadFetchesApkAndOpensDownloadList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = featured();
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("赛博猎人v", text(row, R.id.name).substring(0, 5));
		row.findViewById(R.id.download_btn).performClick();
		next(main, DownloadList.class);
		// The installer intent only appears once the file is complete, so reading status 8 right
		// after it is not racy.
		waitInstaller(apk("赛博猎人"));
		assertEquals(8, row("赛博猎人")[1]);
		assertEquals(SIZE, apk("赛博猎人").length());
		// The game's row stores its value under the game name followed by "download_id".
		assertEquals("32", Storage.getString(app, "赛博猎人download_id"));
	}

	@Test
	public void mustHaveGridTicksCellsAndDownloadsChosen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		featured().findViewById(R.id.btn4).performClick();
		BBActivity bb = next(main, BBActivity.class);
		GridView grid = (GridView) bb.findViewById(R.id.gridview);
		waitFor("装机必备", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		// Lets the grid lay out its children, so getChildAt returns the cells on screen.
		idle();
		ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.choose_image);
		first.performClick();
		assertEquals(R.drawable.check_ok, res(first));
		assertEquals(1, BBActivity.urls.size());
		// Each chosen entry joins the apk url, the game name and the id with '@'.
		assertTrue(BBActivity.urls.get(0).startsWith(APK + "31.apk@" + text(grid.getChildAt(0), R.id.name) + "@31@"));
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(R.drawable.check_ok, res(cell.findViewById(R.id.choose_image)));
		grid.getAdapter().getView(1, cell, grid);
		// Binding position 1 into the recycled cell must clear the tick left from position 0.
		assertEquals(R.drawable.check_no, res(cell.findViewById(R.id.choose_image)));
		first.performClick();
		assertEquals(R.drawable.check_no, res(first));
		assertTrue(BBActivity.urls.isEmpty());

		ImageView all = (ImageView) bb.findViewById(R.id.all_choose_image);
		int shown = grid.getChildCount();
		assertTrue(shown > 1);
		for (int tick : new int[] { R.drawable.check_ok, R.drawable.check_no }) {
			all.performClick();
			assertEquals(tick, res(all));
			for (int i = 0; i < shown; i++) {
				assertEquals(tick, res(grid.getChildAt(i).findViewById(R.id.choose_image)));
			}
			// Select-all counts only the cells on screen, which is why the total is compared with
			// shown.
			assertEquals(tick == R.drawable.check_ok ? shown : 0, BBActivity.urls.size());
		}

		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			grid.getChildAt(i).findViewById(R.id.choose_image).performClick();
			names.add(text(grid.getChildAt(i), R.id.name));
		}
		bb.findViewById(R.id.download_btn).performClick();
		next(bb, DownloadList.class);
		for (String name : names) {
			waitDone(name);
			assertEquals(SIZE, apk(name).length());
		}
		// The second chosen game's stored value is "28".
		assertEquals("28", Storage.getString(app, names.get(1) + "download_id"));
	}

	@Test
	public void mustHaveClosesItsDialogWhenTheServerCannotBeReached() throws Exception {
		serverReachable(false);
		BBActivity bb = Robolectric.buildActivity(BBActivity.class).setup().get();
		waitFor("the loading dialog to close", () -> !bb.dlg.isShowing());
	}

	@Test
	public void downloadListPausesResumesInstallsShowsInfoAndDeletes() throws Exception {
		String url = APK + "1.apk";
		// Fetched through the stub server first, to compare against the file after the resume.
		byte[] full = fetch(url);
		CountDownLatch release = new CountDownLatch(1);
		int port = stall(full, release);
		Activity list;
		try {
			// Only the first download request goes to the stalling proxy. The finally block
			// restores the stub server, so the resumed request reaches it.
			System.setProperty("http.proxyPort", String.valueOf(port));
			list = download(game("1", "剑影江湖", url));
			// Content-Length from stall() gives the total, so the "/307 kB" label appears while
			// only HALF has arrived.
			waitFor("running row", () -> item(list, "剑影江湖") != null
					&& text(item(list, "剑影江湖"), R.id.size_text).endsWith("/307 kB"));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		View item = item(list, "剑影江湖");
		// The only group header is the day group of today's download.
		assertEquals(Arrays.asList("今天"), texts(((ViewGroup) list.findViewById(R.id.download_list)).getChildAt(0)));
		assertEquals("正在下载", text(item, R.id.status_text));
		TextView button = (TextView) item.findViewById(R.id.pause_btn);
		assertEquals("暂停", button.getText().toString());

		button.performClick();
		// Releasing the held connection after the pause ends the worker's read, and the button
		// label changes at once.
		release.countDown();
		assertEquals("继续", button.getText().toString());
		waitFor("paused row", () -> "已暂停".equals(text(item(list, "剑影江湖"), R.id.status_text)));
		// The provider reads 4 once the download is paused.
		assertEquals(4, row("剑影江湖")[1]);
		// bytes_so_far settles at HALF once the worker has written all it got.
		waitFor("worker stopped", () -> row("剑影江湖")[2] == HALF);
		assertEquals(HALF, apk("剑影江湖").length());
		item(list, "剑影江湖").findViewById(R.id.pause_btn).performClick();
		File file = apk("剑影江湖");
		waitInstaller(file);
		// The resumed download must add the rest after the first HALF bytes, giving the same file
		// as a full fetch.
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));

		View done = item(list, "剑影江湖");
		assertEquals("下载完成", text(done, R.id.status_text));
		assertEquals(View.GONE, done.findViewById(R.id.download_progress).getVisibility());
		assertEquals("安装", text(done, R.id.pause_btn));
		// On a finished row the button runs the installer again for the same file.
		done.findViewById(R.id.pause_btn).performClick();
		waitInstaller(file);

		View hint = done.findViewById(R.id.hint_layout);
		assertEquals(View.GONE, hint.getVisibility());
		done.findViewById(R.id.show_layout).performClick();
		assertEquals(View.VISIBLE, hint.getVisibility());
		// show_layout toggles the hint panel open and shut.
		done.findViewById(R.id.show_layout).performClick();
		assertEquals(View.GONE, hint.getVisibility());

		done.findViewById(R.id.info_layout).performClick();
		Intent info = lastStarted();
		assertEquals(GameInfoActicity.class.getName(), info.getComponent().getClassName());
		assertEquals("1", info.getStringExtra("game_id"));
		assertEquals("剑影江湖", info.getStringExtra("game_name"));

		// Delete removes the provider row and the file, and the list falls back to its empty view.
		done.findViewById(R.id.delete_layout).performClick();
		waitFor("row removed", () -> item(list, "剑影江湖") == null);
		assertNull(row("剑影江湖"));
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void gamePageDownloadButtonShowsProgressThenInstall() throws Exception {
		Intent in = new Intent(app, GameInfoActicity.class).putExtra("game_id", "5")
				.putExtra("game_name", "龙城霸业");
		GameInfoActicity page = Robolectric.buildActivity(GameInfoActicity.class, in).setup().get();
		TextView label = (TextView) page.findViewById(R.id.download_text);
		ProgressBar bar = (ProgressBar) page.findViewById(R.id.download_progress);
		waitFor("game page", () -> text(page.getWindow().getDecorView(), R.id.name).startsWith("龙城霸业"));
		assertEquals("立即下载", label.getText().toString());
		bar.performClick();
		List<String> seen = new ArrayList<String>();
		// Every label seen while polling is kept, to prove a progress label appeared before "安装".
		waitFor("安装", () -> {
			seen.add(label.getText().toString());
			return label.getText().toString().equals("安装");
		});
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.endsWith("/307 kB")));
		assertEquals(SIZE, apk("龙城霸业").length());
		assertEquals("5", Storage.getString(app, "龙城霸业download_id"));
	}

	@Test
	public void downLoadDaoRecordsFollowTitleUrlAndState() {
		DownLoadDAO dao = new DownLoadDAO(app);
		// The fields are, in order, an unread first value, title, state, url and icon.
		assertTrue(dao.addModel(new DownLoad("x", "A", "1", "u1", "i1")));
		assertTrue(dao.addModel(new DownLoad("y", "A", "2", "u2", "i2")));
		assertTrue(dao.addModel(new DownLoad("z", "B", "1", "u2", "i3")));
		// With two records titled "A", the record added later is expected.
		assertEquals("2", dao.findByTitle("A").getState());
		assertNull(dao.findByTitle("C"));
		// Two records have url u2; the later one, B, is expected.
		assertEquals("B", dao.findByUrl("u2").getTitle());
		assertEquals("i3", dao.findByUrl("u2").getIcon());
		assertNull(dao.findByUrl("u9"));
		// titles() sorts, so the query's own order does not matter.
		assertEquals(Arrays.asList("A", "B"), titles(dao.findBystate("1")));
		assertTrue(dao.findBystate("9").isEmpty());
		assertEquals(Arrays.asList("A", "A", "B"), titles(dao.findByAll()));
		Cursor ids = new DBService(app).query(DBService.DOWNLOAD2, new String[] { "id" }, "title=?",
				new String[] { "B" }, null, null, null);
		assertTrue(ids.moveToFirst());
		// The id column of B's record holds the title "B".
		assertEquals("B", ids.getString(0));
		ids.close();

		// Updates go by title and reach both "A" records; a title with no record gives false.
		assertTrue(dao.updateModel(new DownLoad("q", "A", "8", "u3", "i4")));
		assertFalse(dao.updateModel(new DownLoad("q", "C", "8", "u3", "i4")));
		assertEquals(Arrays.asList("A", "A"), titles(dao.findBystate("8")));
		// Deletes report whether anything was removed, so the second call gives false.
		assertTrue(dao.deleteModelUrl("u3"));
		assertFalse(dao.deleteModelUrl("u3"));
		assertEquals(Arrays.asList("B"), titles(dao.findByAll()));
		assertTrue(dao.deleteModelTitle("B"));
		assertFalse(dao.deleteModelTitle("B"));
		assertTrue(dao.findByAll().isEmpty());
		dao.addModel(new DownLoad("x", "A", "1", "u1", "i1"));
		// deleteModel empties the table, and gives false when it is already empty.
		assertTrue(dao.deleteModel());
		assertFalse(dao.deleteModel());
		assertTrue(dao.findByAll().isEmpty());
	}

	@Test
	public void statusLabelsFailedDownloadEmptyUrlAndInstallSetting() throws Exception {
		// Turns off installing as soon as a download finishes.
		Storage.saveString(app, "setting_downloadokinstall", "false");
		click(game("7", "空地址", ""));
		// An empty url is rejected with a toast: no activity starts and no download is queued.
		assertEquals("下载地址出错!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(row("空地址"));

		download(game("2", "仙途问道", APK + "2.apk"));
		waitDone("仙途问道");
		Activity list = download(game("9", "坏包", "http://dl.gamebox.example/missing"));
		waitFor("failure", () -> row("坏包") != null && row("坏包")[1] == 16);
		// reason holds the HTTP status of the failed request, 404 for the missing path.
		assertEquals(404, row("坏包")[4]);
		View failed = item(list, "坏包");
		assertEquals("下载失败", text(failed, R.id.status_text));
		assertEquals(View.GONE, failed.findViewById(R.id.download_progress).getVisibility());
		Intent started;
		// Reads every started intent; none may be the installer, since installing on finish is
		// turned off.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			assertNotEquals(Intent.ACTION_VIEW, started.getAction());
		}

		MatrixCursor c = new MatrixCursor(new String[] { "_id", "title", "status", "reason",
				"total_size", "bytes_so_far", "media_type", "last_modified_timestamp", "local_uri" });
		// Rows: status 1 with unknown total -1; status 4 with reason 3 at 50 of 100 bytes; status
		// 16; status 2 with size 0.
		c.addRow(new Object[] { 1, "a.apk", 1, 0, -1, 0, null, 0, null });
		c.addRow(new Object[] { 2, "b.apk", 4, 3, 100, 50, null, 0, null });
		c.addRow(new Object[] { 3, "c.apk", 16, 0, 100, 10, null, 0, null });
		c.addRow(new Object[] { 4, "d.apk", 2, 0, 0, 0, null, 0, null });
		// newView and bindView read the cursor's current row, so each bind comes after
		// moveToPosition.
		DownloadAdapter adapter = new DownloadAdapter(app, c, null, null);
		String[][] want = { { "正在下载", "暂停" }, { "等待WiFi", "继续" } };
		for (int i = 0; i < want.length; i++) {
			c.moveToPosition(i);
			View v = adapter.newView();
			adapter.bindView(v);
			assertEquals(want[i][0], text(v, R.id.status_text));
			assertEquals(want[i][1], text(v, R.id.pause_btn));
			ProgressBar bar = (ProgressBar) v.findViewById(R.id.download_progress);
			// Only the row with an unknown size gets an indeterminate bar; 50 of 100 bytes sets
			// progress 50.
			assertEquals(i == 0, bar.isIndeterminate());
			assertEquals(i == 0 ? 0 : 50, bar.getProgress());
		}
		// One recycled row view bound in turn to paused, pending, failed and zero-size running rows.
		View v = adapter.newView();
		// The order makes each bind undo the one before: the failed row hides the bar, and the
		// zero-size running row must show it again.
		for (int i : new int[] { 1, 0, 2, 3 }) {
			c.moveToPosition(i);
			adapter.bindView(v);
			// Only the paused and failed rows offer "继续"; the pending and running rows offer "暂停".
			assertEquals(i == 1 || i == 2 ? "继续" : "暂停", text(v, R.id.pause_btn));
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, v.findViewById(R.id.download_progress).getVisibility());
		}
		c.close();
	}

	private ListView featured() throws Exception {
		// The featured list is a static field of JXFragment and is filled from the network, so the
		// test waits for more than 10 rows.
		waitFor("精选 list", () -> JXFragment.listView.getAdapter() != null
				&& JXFragment.listView.getAdapter().getCount() > 10);
		return JXFragment.listView;
	}

	private static GameModel game(String id, String name, String url) {
		GameModel g = new GameModel();
		g.setId(id);
		g.setName(name);
		g.setDownloadUrl(url);
		// An empty image and a score are set so the game row can bind without them.
		g.setImage("");
		g.setScore("4");
		return g;
	}

	/** Taps 下载 on the game's row, in a list built on the application context as GameListActivity does. */
	private void click(GameModel g) {
		GameAdapter adapter = new GameAdapter(app, Collections.singletonList(g), false);
		// No parent is passed; only the button's click handler is used.
		adapter.getView(0, null, null).findViewById(R.id.download_btn).performClick();
	}

	private Activity download(GameModel g) {
		click(g);
		// The list is started from the application context, so the intent lies in the
		// application's queue.
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadList.class.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadList.class, in).setup().get();
	}

	/** {_id, status, bytes_so_far, total_size, reason} of the download saved as name.apk, or null. */
	private long[] row(String name) {
		// A plain query without the visible-only filter DownloadList uses, so every download is
		// searched.
		Cursor c = new DownloadManager(app.getContentResolver(), app.getPackageName())
				.query(new DownloadManager.Query());
		try {
			while (c.moveToNext()) {
				// Downloads are titled with the game name plus ".apk".
				if (c.getString(c.getColumnIndex("title")).equals(name + ".apk")) {
					long[] r = new long[5];
					String[] cols = { "_id", "status", "bytes_so_far", "total_size", "reason" };
					for (int i = 0; i < 5; i++) {
						r[i] = c.getLong(c.getColumnIndex(cols[i]));
					}
					return r;
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	private void waitDone(String name) throws Exception {
		// Status 8 is the finished state seen after the installer starts.
		waitFor(name + " downloaded", () -> row(name) != null && row(name)[1] == 8);
	}

	private static File apk(String name) {
		return new File(Environment.getExternalStorageDirectory(), "91GameBox/download/" + name + ".apk");
	}

	/** The download list's row for the game, after the list has caught up with the provider. */
	private static View item(Activity list, String name) {
		// Runs the main looper so provider changes reach the list's cursor before the rows are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ViewGroup view = (ViewGroup) list.findViewById(R.id.download_list);
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			// Day-group headers are skipped; only DownloadItem rows have a title view.
			if (child instanceof DownloadItem && text(child, R.id.download_title).equals(name)) {
				return child;
			}
		}
		return null;
	}

	private Intent lastStarted() {
		Intent last = null;
		// Drains the queue and keeps the last intent, or null when none was started; later calls
		// see only newer intents.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	private void waitInstaller(File file) throws Exception {
		// A one-element array lets the lambda hand the intent out of waitFor.
		Intent[] in = { null };
		waitFor("installer", () -> (in[0] = lastStarted()) != null && Intent.ACTION_VIEW.equals(in[0].getAction()));
		assertEquals("application/vnd.android.package-archive", in[0].getType());
		assertEquals(Uri.fromFile(file), in[0].getData());
	}

	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Goes through the same JVM proxy setting as the app, so the stub server answers.
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** A proxy that answers one request with the first HALF bytes of body, then holds until released. */
	private static int stall(byte[] body, CountDownLatch release) throws Exception {
		// Backlog 1 on loopback; it only ever takes one connection.
		ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Both sockets close when the thread ends, which cuts the body short.
			try (ServerSocket g = gate; Socket s = g.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				// Reads the request headers up to the blank line and ignores them.
				for (String l; (l = in.readLine()) != null && !l.isEmpty();) {
				}
				OutputStream out = s.getOutputStream();
				// Announces the full SIZE, so the client expects more than the HALF bytes that
				// follow.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + SIZE + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body, 0, HALF);
				out.flush();
				release.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return gate.getLocalPort();
	}

	private static int res(View image) {
		// Robolectric's shadow drawable records the resource id it was created from.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static List<String> titles(List<DownLoad> rows) {
		List<String> out = new ArrayList<String>();
		for (DownLoad d : rows) {
			out.add(d.getTitle());
		}
		// Sorted so comparisons do not depend on the order the DAO returns.
		Collections.sort(out);
		return out;
	}
}
