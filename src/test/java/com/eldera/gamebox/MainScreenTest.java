/*
 * Robolectric tests for the main activity: its top bar, its three bottom tabs, and the pages
 * inside GameFragment's ViewPager. tab() reaches a page by clicking a child of the tags header and
 * reading the pager's current item back from its FragmentPagerAdapter. rowsOf waits until the
 * adapter wrapped by HeaderViewListAdapter holds an exact row count, so header and footer views
 * never count. Two switches model failures: network() changes what ConnectivityManager reports,
 * which makes pages toast and load nothing. serverReachable makes requests fail, which makes pages
 * show their fail layout. Load-more is driven by scrolling to the end or clicking the footer, and
 * refresh by a synthetic drag on the PullRefreshLayout.
 */
package com.eldera.gamebox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.eldera.gamebox.fragment.GameFragment;
import com.eldera.gamebox.fragment.MeFragment;
import com.eldera.gamebox.fragment.SoftwareFragment;
import com.eldera.gamebox.ui.BBActivity;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.QueryActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.ui.SpecialInfoListActivity;
import com.jallemex.providers.downloads.ui.DownloadList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its tabs and GameFragment's pages (精选, 最新, 排行, 好评, 专题). */
public class MainScreenTest extends AppTestBase {
	/**
	 * JX1 is the ten-row first page of 精选 and JX2 its six-row second page. Being shorter than ten
	 * rows, JX2 ends the list.
	 */
	static final List<String> JX1 = asList("赛博猎人", "雷霆飞机大战", "水果消消乐", "暗影刺客", "部落崛起",
			"疯狂赛车手", "逍遥仙缘", "封神演义OL", "梦回大唐", "天涯明月行");
	static final List<String> JX2 = asList("蜀山剑侠", "龙城霸业", "西游降魔录", "三国群英传说", "仙途问道", "剑影江湖");

	@Test
	public void mainScreenSwitchesTabsAndOpensSearchAndDownloads() throws Exception {
		MainActivity main = start();
		assertEquals(asList("GameBox", "搜索", "下载"), texts(main.findViewById(R.id.top_bar)));
		assertEquals(asList("游戏", "软件", "我的"), texts(main.findViewById(R.id.tab_bar)));
		Fragment game = current(main);
		assertTrue(game instanceof GameFragment);

		click(main, R.id.tab_software);
		Fragment soft = current(main);
		assertTrue(soft instanceof SoftwareFragment);
		// Switching tabs hides and shows fragments rather than replacing them, so the game
		// fragment keeps its instance.
		assertTrue(game.isHidden() && !soft.isHidden());
		assertEquals(main.getResources().getColor(R.color.lan),
				((TextView) main.findViewById(R.id.tab_software)).getCurrentTextColor());
		assertEquals(asList("轻快浏览器", "随聊", "飞速视频播放器", "畅听音乐", "省电管家", "极速清理大师"),
				names(rowsOf(soft, 6)));

		click(main, R.id.tab_me);
		Fragment me = current(main);
		assertTrue(me instanceof MeFragment && soft.isHidden());
		assertEquals(asList("GameBox", "下载管理", "应用管理", "我的收藏", "评论", "反馈", "设置"), texts(me.getView()));

		click(main, R.id.tab_game);
		assertTrue(!game.isHidden() && me.isHidden());

		click(main, R.id.query_btn);
		started(main, QueryActivity.class);
		click(main, R.id.download_btn);
		started(main, DownloadList.class);
	}

	@Test
	public void featuredShowsBannerListLoadsMoreAndOpensGamesAndZones() throws Exception {
		MainActivity main = start();
		Fragment game = current(main);
		// In this adapter, position 1 is the banner block and the first data row sits at position
		// 2.
		ListView list = rowsOf(tab(game, 0), 10);
		assertEquals(JX1, names(list));
		assertEquals(asList("加载更多"), texts(footer(list)));

		// banner: recommends are games 1, 5, 14, 20; it starts on the first and rotates on a timer
		String[] ids = { "1", "5", "14", "20" }, bn = { "剑影江湖", "龙城霸业", "疯狂赛车手", "水果消消乐" };
		View top = list.getAdapter().getView(1, null, list);
		ViewPager vp = (ViewPager) top.findViewById(R.id.vp);
		assertEquals(4, vp.getAdapter().getCount());
		String pageText = ((TextView) top.findViewById(R.id.page_text)).getText().toString();
		// page_text is empty until the rotation timer first ticks, which means page 0. Otherwise
		// "k/4" maps to index k-1; for example, "3/4" gives 2, 疯狂赛车手.
		int shown = pageText.isEmpty() ? 0 : Integer.parseInt(pageText.split("/")[0]) - 1;
		assertEquals(bn[shown], ((TextView) top.findViewById(R.id.title)).getText().toString());
		// each banner page opens its own game, with id and name
		for (int i = 0; i < vp.getChildCount(); i++) {
			vp.getChildAt(i).performClick();
			Intent in = started(main, GameInfoActicity.class);
			int j = asList(ids).indexOf(in.getStringExtra("game_id"));
			assertEquals(bn[j], in.getStringExtra("game_name"));
		}

		// load more: reaching the end appends page 2 once, and the short page ends the list
		toEnd(list);
		// 10 + 6 rows gives 16. The second toEnd adds nothing because the short page ended the
		// list, and the footer loses its text.
		waitFor("page 2", () -> data(list).getCount() == 16);
		assertEquals(JX2, names(list).subList(10, 16));
		toEnd(list);
		assertEquals(16, data(list).getCount());
		assertEquals(asList(), texts(footer(list)));

		list.performItemClick(null, 2, 0);
		assertGame(started(main, GameInfoActicity.class), "32", "赛博猎人");

		// Each zone button opens a list filtered by its own category id.
		String[][] zones = { { "软件专区", "23" }, { "单机专区", "24" }, { "网游专区", "17" } };
		int[] btns = { R.id.btn1, R.id.btn2, R.id.btn3 };
		for (int i = 0; i < 3; i++) {
			top.findViewById(btns[i]).performClick();
			Intent in = started(main, GameListActivity.class);
			assertEquals(zones[i][0], in.getStringExtra("title"));
			assertEquals("all2?category_id=" + zones[i][1] + "&page=", in.getStringExtra("url"));
		}
		top.findViewById(R.id.btn4).performClick();
		started(main, BBActivity.class);
	}

	@Test
	public void newRankAndRatedTabsListTheServersOrder() throws Exception {
		MainActivity main = start();
		Fragment game = current(main);
		assertEquals(asList("赛博猎人", "轻快浏览器", "随聊", "飞速视频播放器", "畅听音乐", "省电管家", "极速清理大师",
				"迷宫探险记", "星际射手", "雷霆飞机大战"), names(rowsOf(tab(game, 2), 10)));

		ListView rank = rowsOf(tab(game, 3), 10);
		assertEquals(asList("极速清理大师", "全民斗地主", "畅听音乐", "龙城霸业", "水果消消乐", "战神传奇", "轻快浏览器",
				"三国群英传说", "疯狂赛车手", "飞速视频播放器"), names(rank));
		// Only the first three rank rows show the sort_image badge.
		for (int i = 0; i < 4; i++) {
			assertEquals("rank badge " + i, i < 3 ? View.VISIBLE : View.GONE,
					row(rank, i).findViewById(R.id.sort_image).getVisibility());
		}

		assertEquals(asList("水果消消乐", "蜀山剑侠", "赛博猎人", "畅听音乐", "极速清理大师", "雷霆飞机大战", "暗影刺客",
				"疯狂赛车手", "逍遥仙缘", "天涯明月行"), names(rowsOf(tab(game, 4), 10)));

		// a page's view made again, as a pager does with a page it lets go, fills its new list
		Fragment jx = tab(game, 0);
		FragmentManager fm = game.getChildFragmentManager();
		fm.beginTransaction().detach(jx).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(jx).commit();
		fm.executePendingTransactions();
		assertEquals(JX1, names(rowsOf(jx, 10)));
	}

	@Test
	public void specialOpensItsGamesAndAGameOpensItsInfo() throws Exception {
		MainActivity main = start();
		Fragment game = current(main);
		ListView specials = rowsOf(tab(game, 5), 4);
		assertEquals("暑期必玩仙侠大作", ((TextView) row(specials, 0).findViewById(R.id.name)).getText().toString());
		specials.performItemClick(null, 1, 0);
		SpecialInfoListActivity info = next(main, SpecialInfoListActivity.class);
		ListView games = (ListView) info.findViewById(R.id.list);
		// The count of 5 includes one header row above the four games, so item position 1 is the
		// first game.
		waitFor("special games", () -> games.getAdapter() != null && games.getCount() == 5);
		assertEquals(asList("仙途问道", "蜀山剑侠", "天涯明月行", "逍遥仙缘"), names(games));
		assertEquals("专题详情", ((TextView) info.findViewById(R.id.title)).getText().toString());
		assertEquals(asList("暑期必玩仙侠大作", "共4款游戏"), texts(games.getChildAt(0)).subList(0, 2));
		games.performItemClick(null, 1, 0);
		assertGame(started(info, GameInfoActicity.class), "2", "仙途问道");
		// as HTML: in a data: URL the "#333333" of its font tag would cut the page short
		WebView content = (WebView) games.getChildAt(0).findViewById(R.id.content);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("御剑飞行、修仙问道"));

		// a failed load shows the fail layout, and a tap on it loads again
		serverReachable(false);
		specials.performItemClick(null, 1, 0);
		SpecialInfoListActivity failed = next(main, SpecialInfoListActivity.class);
		waitFor("fail layout", () -> failed.findViewById(R.id.loading_fail_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, failed.findViewById(R.id.loading_layout).getVisibility());
		serverReachable(true);
		failed.findViewById(R.id.loading_fail_layout).performClick();
		ListView again = (ListView) failed.findViewById(R.id.list);
		waitFor("special games again", () -> again.getAdapter() != null && again.getCount() == 5);
	}

	@Test
	public void offlineTabsToastAndShowNoListUntilAPullReloads() throws Exception {
		network(false);
		// The app is built offline: every game page and the software tab toast and leave their
		// list without an adapter.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		Fragment game = current(main);
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		for (int i : new int[] { 0, 2, 3, 4, 5 }) {
			assertNull("page " + i, list(tab(game, i)).getAdapter());
		}
		ShadowToast.reset();
		click(main, R.id.tab_software);
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		assertNull(list(current(main)).getAdapter());

		click(main, R.id.tab_game);
		// Once connected, a pull alone fills the page and hides its loading layout.
		network(true);
		Fragment jx = tab(game, 0);
		pull(jx);
		assertEquals(JX1, names(rowsOf(jx, 10)));
		assertEquals(View.GONE, jx.getView().findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void pullToRefreshAfterLoadMoreShowsPageOneAgain() throws Exception {
		MainActivity main = start();
		Fragment game = current(main);
		// 精选: page 2 appended, then a pull replaces everything with page 1
		Fragment jx = tab(game, 0);
		ListView list = rowsOf(jx, 10);
		toEnd(list);
		waitFor("page 2", () -> data(list).getCount() == 16);
		pull(jx);
		waitFor("refresh", () -> data(list).getCount() != 16);
		assertEquals(JX1, names(list));

		// 排行: a load-more while offline keeps the page, so back online the next one is page 2
		Fragment sort = tab(game, 3);
		ListView rank = rowsOf(sort, 10);
		network(false);
		toEnd(rank);
		assertEquals(10, data(rank).getCount());
		assertEquals(asList("加载更多"), texts(footer(rank)));
		// a load-more that fails ends the footer and keeps the page too
		network(true);
		serverReachable(false);
		footer(rank).getChildAt(0).performClick();
		waitFor("failed load-more", () -> texts(footer(rank)).equals(asList("加载更多")));
		serverReachable(true);
		footer(rank).getChildAt(0).performClick();
		waitFor("rank page 2", () -> data(rank).getCount() == 20);
		assertEquals("剑影江湖", names(rank).get(10));
		// A pull drops the appended page and shows page 1 again, ten rows.
		pull(sort);
		waitFor("rank refresh", () -> data(rank).getCount() != 20);
		assertEquals(10, data(rank).getCount());
		assertEquals("极速清理大师", names(rank).get(0));
	}

	@Test
	public void refreshDropsALoadMoreStillInFlight() throws Exception {
		MainActivity main = start();
		Fragment newest = tab(current(main), 2);
		ListView list = rowsOf(newest, 10);
		List<String> first = names(list);
		footer(list).getChildAt(0).performClick();
		Thread.sleep(1000); // page 2 has come back and waits on the main looper
		// The list must keep its first page, so the page 2 reply is discarded rather than
		// appended. A later load-more must still fetch page 2.
		serverReachable(false); // the refresh fails, so only page 2 can change the list
		pull(newest);
		waitFor("refresh", () -> !refreshing(newest));
		assertEquals(first, names(list));
		serverReachable(true);
		toEnd(list);
		waitFor("page 2", () -> data(list).getCount() == 20);
	}

	@Test
	public void aFailedLoadOffersRetryAndATapLoads() throws Exception {
		serverReachable(false);
		MainActivity main = start();
		Fragment game = current(main);
		List<Fragment> pages = new ArrayList<Fragment>();
		for (int i : new int[] { 0, 2, 3, 4, 5 }) {
			pages.add(tab(game, i));
		}
		click(main, R.id.tab_software);
		pages.add(current(main));
		for (Fragment f : pages) {
			View fail = f.getView().findViewById(R.id.loading_fail_layout);
			waitFor(f.getClass().getSimpleName() + " failure", () -> fail.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, f.getView().findViewById(R.id.loading_layout).getVisibility());
		}
		Thread.sleep(1500); // the banner timer ticks before there is a banner
		serverReachable(true);
		// Expected rows per page in the order of pages: 精选, tabs 2 to 5, then the software tab.
		int[] rows = { 10, 10, 10, 10, 4, 6 };
		for (int i = 0; i < rows.length; i++) {
			pages.get(i).getView().findViewById(R.id.loading_fail_layout).performClick();
			rowsOf(pages.get(i), rows[i]);
		}
		ListView jx = list(pages.get(0));
		assertEquals(JX1, names(jx));
		View top = jx.getAdapter().getView(1, null, jx);
		// The banner timer must have ticked with no banner yet and still rotate once one exists.
		waitFor("the banner turns", () -> !text(top, R.id.page_text).isEmpty());
	}

	// ---- helpers

	static MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setup alone does not run posted work; idle lets the first loads and fragment
		// transactions settle.
		idle();
		return main;
	}

	static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Taps GameFragment's tab i and returns the page the ViewPager then shows. */
	static Fragment tab(Fragment gameFragment, int i) {
		View game = gameFragment.getView();
		((ViewGroup) game.findViewById(R.id.tags)).getChildAt(i).performClick();
		idle();
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager2);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.list);
	}

	/** The fragment's list once it holds n data rows. */
	static ListView rowsOf(Fragment f, int n) throws Exception {
		ListView list = list(f);
		// Polls until the exact count appears, then idles so the rows are laid out before callers
		// inspect them.
		waitFor(f.getClass().getSimpleName() + " rows", () -> list.getAdapter() != null && data(list).getCount() == n);
		idle();
		return list;
	}

	static ListAdapter data(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(ListView list, int i) {
		// Builds a fresh row view from the wrapped adapter rather than reading an on-screen child,
		// so off-screen rows can be checked.
		return data(list).getView(i, null, list);
	}

	static ViewGroup footer(ListView list) {
		// The last position of the header-wrapping adapter is the footer.
		return (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	static void toEnd(ListView list) {
		// Selects the last data row, which skips the footer views, to trigger the end-of-list
		// load.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		idle();
	}

	/** Drags the fragment's PullRefreshLayout down by 300 px and lets go. */
	static void pull(Fragment f) {
		View layout = f.getView().findViewById(R.id.refreshLayout);
		assertTrue(layout instanceof PullRefreshLayout);
		ListView list = list(f);
		// The drag only acts with the list at its top, so the list is scrolled up by half heights,
		// at most 50 times.
		for (int i = 0; i < 50 && list.canScrollVertically(-1); i++) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		long t = SystemClock.uptimeMillis();
		// Down at y 10, three moves down to 310, then up: a 300 px pull at 20 ms intervals, all at
		// x 100.
		float[] ys = { 10, 60, 200, 310, 310 };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, acts[i], 100, ys[i], 0);
			layout.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static boolean refreshing(Fragment f) {
		ViewGroup layout = (ViewGroup) f.getView().findViewById(R.id.refreshLayout);
		// Refresh is judged running while any direct child ProgressBar of refreshLayout is
		// visible.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ProgressBar && layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent from the queue. A null intent fails the
		// class-name assertion instead of throwing.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), in == null ? null : in.getComponent().getClassName());
		return in;
	}

	static void assertGame(Intent in, String id, String name) {
		assertEquals(id, in.getStringExtra("game_id"));
		assertEquals(name, in.getStringExtra("game_name"));
	}

	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline. Otherwise the ConnectivityManager reports a
		// connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
}
