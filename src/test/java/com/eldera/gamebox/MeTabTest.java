/*
 * Tests the 我的 tab of MainActivity and the screens it opens: the app manager, feedback, settings
 * with its update check, and about. Each test opens a screen by clicking on the 我的 page, then
 * checks the started Intent, the latest toast or dialog, files on external storage, Storage
 * values, or what the stub server recorded. Clicks go through find, so ids that game rows reuse on
 * other pages don't match first. Network state is set on the shadowed ConnectivityManager, and the
 * ShadowToast reset in me() gives tests that expect no toast a clean start.
 */
package com.eldera.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.eldera.gamebox.fragment.JXFragment;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.server.StubServer;
import com.eldera.gamebox.ui.AboutActivity;
import com.eldera.gamebox.ui.AppManagerActivity;
import com.eldera.gamebox.ui.CollectGameListActivity;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.ui.SettingActivity;
import com.eldera.gamebox.ui.TicklingActivity;
import com.jallemex.providers.downloads.ui.DownloadList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab and the screens behind it: app manager, feedback, settings (update, about). */
public class MeTabTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Root for the fake apks, the image cache and the update download, so tests can set and read
	 * file sizes there.
	 */
	private final File sd = Environment.getExternalStorageDirectory();

	/** MainActivity on its 我的 tab; started offline, as the game lists are not needed here. */
	private MainActivity me() {
		NetworkInfo net = cm().getActiveNetworkInfo();
		// Clearing the active network makes MainActivity set up offline; the saved network is put
		// back right after so the screens opened later can reach the stub server.
		shadowOf(cm()).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(cm()).setActiveNetworkInfo(net);
		// Drops toasts raised during setup, so later toast() and assertNull(toast()) checks see
		// only what the test's own clicks produced.
		ShadowToast.reset();
		main.findViewById(R.id.tab_me).performClick();
		return main;
	}

	/** The view with the id; in MainActivity, the one on the 我的 page (game rows reuse ids). */
	private static View find(Activity a, int id) {
		ViewGroup pages = (ViewGroup) a.findViewById(R.id.main_content);
		// Picks the page that holds setting_btn and searches only inside it. When there is no
		// main_content or no page holds that button, as in the other activities, it falls back to
		// a whole-activity lookup.
		for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).findViewById(R.id.setting_btn) != null) {
				return pages.getChildAt(i).findViewById(id);
			}
		}
		return a.findViewById(id);
	}

	private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		find(from, button).performClick();
		// Clicks the entry, then uses next to get the started screen of the given class.
		return next(from, screen);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static File sized(File file, long length) throws Exception {
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength creates the file if needed and fixes its byte count, which is what the
			// size labels are checked against.
			f.setLength(length);
		}
		return file;
	}

	private ConnectivityManager cm() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** network: a ConnectivityManager TYPE_, or -1 for none. */
	private void network(int type) {
		// A negative type clears the active network, which reads as no connection. Any other type
		// gets a connected, available NetworkInfo with subtype 0.
		shadowOf(cm()).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void meEntriesOpenTheirScreens() {
		MainActivity main = me();
		// entries and screens are parallel arrays: clicking entries[i] must start screens[i].
		// getNextStartedActivity takes each Intent off the queue, so every loop step sees only its
		// own click.
		int[] entries = { R.id.download_layout, R.id.yingyongguanli_btn, R.id.collect_btn,
				R.id.ticking_btn, R.id.setting_btn };
		Class<?>[] screens = { DownloadList.class, AppManagerActivity.class,
				CollectGameListActivity.class, TicklingActivity.class, SettingActivity.class };
		for (int i = 0; i < entries.length; i++) {
			find(main, entries[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		find(main, R.id.comment_btn).performClick();
		// The comment entry starts no screen and only shows a toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("评论功能即将开通,敬请期待!", toast());
	}

	// ---- 应用管理

	private void install(String pkg, String label, int flags, File apk) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = "2.3";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = flags;
		// sourceDir points at a real file so the app manager can read the app's size from it.
		p.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	private static ListView appList(AppManagerActivity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.lv_app_manager);
		// The list's adapter is only set once the apps have loaded, so this waits for it instead
		// of reading an empty ListView.
		waitFor("the app list", () -> list.getAdapter() != null);
		return list;
	}

	/** The row showing the app, or null. */
	private static View appRow(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated fresh (no convertView), and the first row whose name matches is
			// returned.
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.tv_app_manager_name).equals(label)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void appManagerListsUserAppsAndUninstalls() throws Exception {
		// 12636 bytes / 1024 = 12.3398, so the row must read 大小:12.34KB.
		File apk = sized(new File(sd, "cards.apk"), 12636);
		install("com.example.cards", "纸牌大师", 0, apk);
		// A plain system app must be left out of the list.
		install("com.example.clock", "系统时钟", ApplicationInfo.FLAG_SYSTEM, apk);
		AppManagerActivity a = open(me(), R.id.yingyongguanli_btn, AppManagerActivity.class);
		ListView list = appList(a);
		View row = appRow(list, "纸牌大师");
		assertTrue(texts(row).containsAll(Arrays.asList("卸载", "当前版本:2.3", "大小:12.34KB")));
		assertNull(appRow(list, "系统时钟"));

		row.findViewById(R.id.uninstall_btn).performClick();
		Intent delete = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.cards", delete.getDataString());
		// No real uninstall happens, so the test sends the removal broadcast itself. After idle
		// the row must be gone and a success toast shown.
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.cards")));
		idle();
		assertNull(appRow(list, "纸牌大师"));
		assertEquals("卸载\"纸牌大师\"成功", toast());
	}

	@Test
	public void appManagerKeepsUpdatedSystemAppsAndIgnoresOtherRemovals() throws Exception {
		install("com.example.browser", "浏览器",
				ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
				sized(new File(sd, "browser.apk"), 3 << 19));
		AppManagerActivity a = open(me(), R.id.yingyongguanli_btn, AppManagerActivity.class);
		ListView list = appList(a);
		assertTrue(texts(appRow(list, "浏览器")).contains("大小:1.50MB"));
		int rows = list.getAdapter().getCount();
		// A removal for a package not in the list must leave the row count alone and raise no
		// toast.
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
		idle();
		assertEquals(rows, list.getAdapter().getCount());
		assertNull(toast());
	}

	@Test
	public void appManagerTakesRemovalsOnlyWhileItsListIsShown() throws Exception {
		install("com.example.cards", "纸牌大师", 0, sized(new File(sd, "cards.apk"), 10));
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.cards"));
		org.robolectric.android.controller.ActivityController<AppManagerActivity> c =
				Robolectric.buildActivity(AppManagerActivity.class).create();
		// This broadcast comes after create but before the list has loaded; loading must still
		// finish below.
		app.sendBroadcast(removed); // before the list has loaded
		idle();
		appList(c.get());
		// After the full lifecycle through destroy, a removal broadcast must raise no toast.
		c.start().resume().pause().stop().destroy();
		ShadowToast.reset();
		app.sendBroadcast(removed);
		idle();
		assertNull(toast());
	}

	// ---- 反馈

	private static void submit(TicklingActivity a, String content, String email) {
		((EditText) a.findViewById(R.id.edit_content)).setText(content);
		((EditText) a.findViewById(R.id.edit_email)).setText(email);
		a.findViewById(R.id.submit_btn).performClick();
	}

	@Test
	public void feedbackIsSent() throws Exception {
		TicklingActivity a = open(me(), R.id.ticking_btn, TicklingActivity.class);
		// Records how many entries the stub server already holds, so only this submission is
		// counted.
		int kept = StubServer.feedback().size();
		submit(a, "下载太慢 & 卡顿?", "player@example.com");
		waitFor("反馈成功!", () -> "反馈成功!".equals(toast()));
		List<String> feedback = StubServer.feedback();
		assertEquals(kept + 1, feedback.size());
		// The stub server's entry holds the content and the email joined by a tab.
		assertEquals("下载太慢 & 卡顿?\tplayer@example.com", feedback.get(kept));
		// A successful send closes the feedback screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackRejectsMissingFieldsBadEmailsAndServerRefusals() throws Exception {
		TicklingActivity a = open(me(), R.id.ticking_btn, TicklingActivity.class);
		int kept = StubServer.feedback().size();
		// Each case is content, email and the expected toast. The email also serves as the
		// assertion message.
		String[][] cases = { { "", "player@example.com", "请输入反馈内容和邮箱!" },
				{ "好玩", "", "请输入反馈内容和邮箱!" },
				// the server would take this one: only the app's check keeps it back
				{ "好玩", "player@example.c", "输入邮箱格式不正确!" } };
		for (String[] c : cases) {
			submit(a, c[0], c[1]);
			assertEquals(c[1], c[2], toast());
		}
		// Whitespace-only content passes the app's own checks but is refused by the server: the
		// failure toast shows, nothing is stored and the screen stays open.
		submit(a, "   ", "player@example.com");
		waitFor("反馈失败!", () -> "反馈失败!".equals(toast()));
		assertEquals(kept, StubServer.feedback().size());
		assertFalse(a.isFinishing());
	}

	// ---- 设置

	private static CompoundButton sb(Activity a, int id) {
		return (CompoundButton) a.findViewById(id);
	}

	@Test
	public void settingsSwitchesCacheAndAbout() throws Exception {
		// The image cache directory under the app's external data folder, which the settings
		// screen sizes and clears.
		File cache = new File(sd, "Android/data/com.eldera.gamebox.ui/cache");
		// (3 << 19) + 1024 = 1573888 bytes, which is 1.50098 MB; the label must read 1.51 M.
		sized(new File(cache, "icon"), (3 << 19) + 1024); // 1.501 MB, shown rounded up
		MainActivity main = me();
		SettingActivity s = open(main, R.id.setting_btn, SettingActivity.class);
		View root = s.getWindow().getDecorView();
		// The size label starts at 0 M and is filled in later, so this waits for it to change.
		waitFor("the cache size", () -> !text(root, R.id.cache_size).equals("0 M"));
		assertEquals("1.51 M", text(root, R.id.cache_size));

		assertTrue(sb(s, R.id.sb_1).isChecked() && sb(s, R.id.sb_2).isChecked());
		// Both switches start on; each click turns one off and stores "false" under its Storage
		// key.
		sb(s, R.id.sb_1).performClick();
		sb(s, R.id.sb_2).performClick();
		assertEquals("false", Storage.getString(app, "setting_loading_image_2g_3g"));
		assertEquals("false", Storage.getString(app, "setting_downloadokinstall"));
		// A second settings screen must read the stored values back, showing both switches off.
		SettingActivity again = open(main, R.id.setting_btn, SettingActivity.class);
		assertFalse(sb(again, R.id.sb_1).isChecked() || sb(again, R.id.sb_2).isChecked());
		sb(again, R.id.sb_2).performClick();
		assertEquals("true", Storage.getString(app, "setting_downloadokinstall"));

		// Clearing uses the first settings screen, whose cache label must drop back to 0 M.
		s.findViewById(R.id.clear_btn).performClick();
		waitFor("清除缓存成功!", () -> "清除缓存成功!".equals(toast()));
		assertEquals("0 M", text(root, R.id.cache_size));
		// list() returns null if the directory itself was removed, so either an empty or a deleted
		// cache passes.
		assertTrue(cache.list() == null || cache.list().length == 0);

		AboutActivity about = open(s, R.id.about_btn, AboutActivity.class);
		assertTrue(texts(about.getWindow().getDecorView()).containsAll(Arrays.asList("GameBox", "版本 1.0")));
	}

	private static AlertDialog dialog(String message) throws Exception {
		// Matches only a showing dialog whose message is exactly the expected text, so a dialog
		// left over from an earlier step doesn't count.
		waitFor(message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent installer(Activity a, File apk) throws Exception {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda pass the Intent it took off the queue back out,
		// since a lambda cannot assign a local variable.
		waitFor("the installer", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		return started[0];
	}

	@Test
	public void updateDownloadsTheNewVersionAndInstallsIt() throws Exception {
		SettingActivity s = open(me(), R.id.setting_btn, SettingActivity.class);
		serverReachable(false); // no answer: the check ends and says so
		s.findViewById(R.id.update_btn).performClick();
		waitFor("网络不给力!", () -> "网络不给力!".equals(toast()));
		// After the failed check, the screen's dlg must be closed.
		assertFalse(s.dlg.isShowing());
		serverReachable(true);
		s.findViewById(R.id.update_btn).performClick();
		AlertDialog offer = dialog("1. 新增专题分享\n2. 下载更稳定\n3. 修复若干问题");
		assertEquals("版本升级", shadowOf(offer).getTitle().toString());
		// Accepting the offer starts the download and its progress dialog.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idling would also run the download's progress posts to its end, so run just the click
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Polls for up to 20 seconds until the progress is strictly between 0 and max, so the
		// dialog is seen partway through the download.
		long end = System.currentTimeMillis() + 20000;
		int done;
		while (((done = progress.getProgress()) == 0 || done == progress.getMax())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		assertTrue(done + " of " + progress.getMax(), done > 0 && done < progress.getMax());
		File apk = new File(sd, "91GameBox/download/91GameBox1.1.apk");
		installer(s, apk);
		// The downloaded apk must be 307200 bytes, that is 300 KB.
		assertEquals(307200, apk.length());
		waitFor("the progress dialog to close", () -> !progress.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void updateWhenCurrentOrAlreadyDownloaded() throws Exception {
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Setting the installed version to 1.1 makes the check report that the app is current.
		self.versionName = "1.1";
		SettingActivity s = open(me(), R.id.setting_btn, SettingActivity.class);
		s.findViewById(R.id.update_btn).performClick();
		dialog("当前是最新版本!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		self.versionName = "1.0";
		// With the apk already at the download path, the check must go straight to the installer.
		// No offer dialog may be left showing.
		File apk = sized(new File(sd, "91GameBox/download/91GameBox1.1.apk"), 10);
		s.findViewById(R.id.update_btn).performClick();
		installer(s, apk);
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		Field answer = SettingActivity.class.getDeclaredField("update_l"); // update info it cannot read
		answer.setAccessible(true);
		((Response.Listener<JSONObject>) answer.get(s)).onResponse(new JSONObject("{\"url\":\"x\"}"));
		idle();
		assertEquals("获取服务器更新信息失败", ShadowToast.getTextOfLatestToast());
	}

	// ---- networks

	@Test
	public void mobileNetworkAndNoNetworkRules() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This test starts online, not through me(), so the 精选 list loads. It waits for more than
		// 10 rows.
		ListView games = JXFragment.listView;
		waitFor("the 精选 list", () -> games.getAdapter() != null && games.getAdapter().getCount() > 10);
		// Unwraps the header adapter so row indexes count games only.
		ListAdapter rows = ((HeaderViewListAdapter) games.getAdapter()).getWrappedAdapter();
		ImageLoader loader = ImageLoader.getInstance();
		// With mobile image loading turned off, Wi-Fi must still load pictures while mobile must
		// not.
		Storage.saveString(app, "setting_loading_image_2g_3g", "false");
		network(ConnectivityManager.TYPE_WIFI);
		View row = rows.getView(0, null, games);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		assertNotNull(loader.getLoadingUriForView(image));
		network(ConnectivityManager.TYPE_MOBILE);
		rows.getView(1, row, games); // the recycled row drops the other game's picture
		assertNull(loader.getLoadingUriForView(image));
		assertNull(image.getDrawable());
		Storage.saveString(app, "setting_loading_image_2g_3g", "true");
		rows.getView(1, row, games);
		assertNotNull(loader.getLoadingUriForView(image));
		assertNotNull(image.getDrawable());

		// With no network, feedback must fail with 请检查网络! and nothing may reach the server.
		network(-1);
		main.findViewById(R.id.tab_me).performClick();
		TicklingActivity feedback = open(main, R.id.ticking_btn, TicklingActivity.class);
		int kept = StubServer.feedback().size();
		submit(feedback, "好玩", "player@example.com");
		idle();
		assertEquals("请检查网络!", toast());
		assertEquals(kept, StubServer.feedback().size());
	}
}
