/*
 * Drives the category grid, the category and tag game lists and search through real activities
 * under Robolectric, with the stub server answering every request. Each test builds an activity,
 * then polls with waitFor while the main looper runs until the network-loaded views appear.
 * Network failures come from serverReachable(false), and the base class turns the server back on
 * after each test. The private helpers build GameListActivity from the same extras the category
 * screens send, check the intents those screens start, read grid cells and the list footer,
 * synthesize a pull-down gesture, and record finished Volley request URLs.
 */
package com.eldera.gamebox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.eldera.gamebox.fragment.TypeIndexFragment;
import com.eldera.gamebox.fragment.TypeListFragment;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.QueryActivity;
import com.eldera.gamebox.ui.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** 分类 grid, category/tag game lists and search. */
public class BrowseSearchTest extends AppTestBase {

	@Test
	public void categoryTabsShowChildrenAndOpenLists() throws Exception {
		// The second radio button selects pager item 1, which holds the tabbed category grid.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.tags)).getChildAt(1).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager2);
		assertEquals(1, pager.getCurrentItem());
		TypeIndexFragment type = (TypeIndexFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		final AdapterView<?> grid = (AdapterView<?>) type.getView().findViewById(R.id.list);
		// The adapter is set only once the category request has answered, so a non-null adapter
		// means the data has arrived.
		waitFor("categories", () -> grid.getAdapter() != null);
		// The first tab is shown by default, so these are its three categories.
		assertEquals(asList("角色扮演 共13款", "休闲竞技 共3款", "策略经营 共2款"), cells(grid));
		// Position 0 is the header row with the tab buttons. Clicks on this freshly built copy
		// must still change what the grid lists.
		View top = grid.getAdapter().getView(0, null, grid);
		top.findViewById(R.id.tab3).performClick();
		assertEquals(asList("系统工具 共2款", "影音播放 共2款", "社交通讯 共2款"), cells(grid));
		top.findViewById(R.id.tab2).performClick();
		assertEquals(asList("动作冒险 共3款", "益智休闲 共3款", "飞行射击 共2款"), cells(grid));

		// Positions 0 and 1 belong to the header row, so position 3 is the second cell under the 2
		// tab: "益智休闲", whose list uses category_id=41.
		grid.performItemClick(null, 3, 0);
		// Each assertList call takes the next started intent, so the checks must follow the order
		// of the clicks.
		assertList(main, "益智休闲", "all2?category_id=41&page=");
		top.findViewById(R.id.all_game_btn).performClick();
		assertList(main, "全部游戏", "all2?page=");
		top.findViewById(R.id.new_game_btn).performClick();
		assertList(main, "热门游戏", "all2?order=hits_all-desc&page=");
	}

	@Test
	public void categoriesShowFailureAndRetry() throws Exception {
		// This is switched off before the activity exists, so the very first category load fails.
		serverReachable(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.tags)).getChildAt(1).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager2);
		// Taken before the second host is built, so both fragments' failure screens can be checked
		// in one loop.
		Fragment index = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		// the older category grid, hosted alone: it loads the top categories itself
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment plain = new TypeListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, plain).commit();
		// Runs the commit now, so the fragment has a view before the loop reads it.
		host.getSupportFragmentManager().executePendingTransactions();
		for (Fragment f : asList(index, plain)) {
			final View v = f.getView();
			// The failure layout must replace the loading layout, not sit next to it.
			waitFor("failure layout", () -> v.findViewById(R.id.loading_fail_layout).isShown());
			assertFalse(v.findViewById(R.id.loading_layout).isShown());
		}
		serverReachable(true);
		for (Fragment f : asList(index, plain)) {
			final AdapterView<?> grid = (AdapterView<?>) f.getView().findViewById(R.id.list);
			// A tap on the failure layout retries with the server reachable again.
			f.getView().findViewById(R.id.loading_fail_layout).performClick();
			waitFor("categories", () -> grid.getAdapter() != null);
			assertFalse(f.getView().findViewById(R.id.loading_fail_layout).isShown());
		}
		// The grid hosted on its own ends up with the three top categories.
		assertEquals(3, ((AdapterView<?>) plain.getView().findViewById(R.id.list)).getCount());
	}

	@Test
	public void gameListPagesCategoryShowsTagAndOpensGame() throws Exception {
		// as under a finger; outside touch mode ListView selects row 1 and is never at its top
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// The app appends the page number to the url extra; the title extra becomes the screen
		// title.
		GameListActivity a = open("角色扮演", "all2?category_id=30&page=");
		final ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals("角色扮演", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// A page holds 10 games; "角色扮演 共13款" in the grid means a second page with 3 more.
		waitFor("page 1", () -> names(list).size() >= 10);
		assertEquals(asList("逍遥仙缘", "封神演义OL", "战神传奇", "梦回大唐", "魔幻大陆", "天涯明月行", "神域之光",
				"蜀山剑侠", "龙城霸业", "西游降魔录"), names(list).subList(0, 10));
		footer(list).performClick();
		waitFor("page 2", () -> names(list).size() == 13);
		assertEquals(asList("三国群英传说", "仙途问道", "剑影江湖"), names(list).subList(10, 13));
		// After the last page (10 + 3 = 13) the footer hides, so no more loads can be asked for.
		assertEquals(View.GONE, footer(list).getVisibility());

		// The list has one header, so position 13 is game index 12, "剑影江湖", as names() confirms
		// further down.
		list.performItemClick(null, 13, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(GameInfoActicity.class.getName(), info.getComponent().getClassName());
		assertEquals("1", info.getStringExtra("game_id"));
		assertEquals("剑影江湖", info.getStringExtra("game_name"));

		// pulling down starts again from page 1 instead of appending the last page again
		pull(a.findViewById(R.id.refreshLayout));
		// Waiting for any size other than 13 catches the reload without assuming it goes through
		// an empty list.
		waitFor("refresh", () -> names(list).size() != 13);
		assertEquals(10, names(list).size());
		assertEquals(View.VISIBLE, footer(list).getVisibility());

		// a failed load-more ends the footer, and the next one asks for page 2 again
		serverReachable(false);
		footer(list).performClick();
		// The footer text returning to "加载更多" marks the failed load as handled.
		waitFor("failed page 2", () -> ((TextView) footer(list)).getText().toString().equals("加载更多"));
		serverReachable(true);
		footer(list).performClick();
		// 13 again, not 16: page 2 was fetched once more and not appended twice.
		waitFor("page 2 again", () -> names(list).size() == 13);
		assertEquals("剑影江湖", names(list).get(12));

		// a failed first load shows the fail layout instead of loading forever
		serverReachable(false);
		GameListActivity failed = open("角色扮演", "all2?category_id=30&page=");
		waitFor("fail layout", () -> failed.findViewById(R.id.loading_fail_layout).getVisibility() == View.VISIBLE);
		// A failed first load must also hide the loading layout.
		assertEquals(View.GONE, failed.findViewById(R.id.loading_layout).getVisibility());
		serverReachable(true);

		// Tag lists use tag_id instead of category_id; tag 3 has 4 games, all on page 1.
		final ListView tag = (ListView) open("三国", "all2?tag_id=3&page=").findViewById(R.id.list);
		waitFor("tag list", () -> names(tag).size() == 4);
		assertEquals(asList("王国纪元", "部落崛起", "封神演义OL", "三国群英传说"), names(tag));
	}

	@Test
	public void searchFromHotKeywordsAndTypedText() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.query_btn).performClick();
		// next() builds QueryActivity from the intent MainActivity sent, with the extras it
		// carries.
		final QueryActivity q = next(main, QueryActivity.class);
		final ViewGroup hot = (ViewGroup) q.findViewById(R.id.query_tags_layout);
		// The server returns 8 hot keywords, each added as a child view.
		waitFor("hot keywords", () -> hot.getChildCount() == 8);
		assertEquals(asList("剑", "仙", "三国", "飞机", "消消乐", "西游", "赛车", "浏览器"), texts(hot));
		// Gives the layout pass time to run, so getTop and getRight hold measured values.
		idle();
		View last = hot.getChildAt(7);
		assertTrue("keywords wrap into rows", last.getTop() > hot.getChildAt(0).getTop()
				&& last.getRight() <= hot.getWidth());
		// A reload rebuilds the keyword views, so a new first child shows the refresh really ran.
		final View old = hot.getChildAt(0);
		q.findViewById(R.id.refresh_btn).performClick();
		waitFor("reloaded keywords", () -> hot.getChildCount() == 8 && hot.getChildAt(0) != old);
		assertFalse(q.dlg.isShowing());

		// Tapping keyword 1 fills the box with "仙" and starts a search, which shows the results
		// panel div2.
		hot.getChildAt(1).performClick();
		EditText box = (EditText) q.findViewById(R.id.query_edit);
		assertEquals("仙", box.getText().toString());
		View div2 = q.findViewById(R.id.div2);
		assertEquals(View.VISIBLE, div2.getVisibility());
		final ListView list = (ListView) q.findViewById(R.id.list);
		waitFor("仙 results", () -> names(list).size() == 2);
		assertEquals(asList("逍遥仙缘", "仙途问道"), names(list));

		// no keyword matches more than 10 games: page 2 must be asked for, and not repeat page 1
		final List<String> done = finished(q);
		q.onLoadMore();
		waitFor("page 2", () -> !done.isEmpty());
		assertTrue(done.get(0), done.get(0).endsWith("&page=2"));
		// Page 2 is empty, so the two page-1 results stay as they are, not doubled.
		assertEquals(asList("逍遥仙缘", "仙途问道"), names(list));

		box.setText("剑");
		q.findViewById(R.id.query_btn).performClick();
		// A typed query replaces the earlier results instead of adding to them.
		waitFor("剑 results", () -> names(list).equals(asList("蜀山剑侠", "剑影江湖")));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		q.dispatchKeyEvent(back);
		// The first back press only closes the results panel; the second one finishes the
		// activity.
		assertEquals(View.GONE, div2.getVisibility());
		assertFalse(q.isFinishing());
		q.dispatchKeyEvent(back);
		assertTrue(q.isFinishing());
	}

	@Test
	public void emptyInputsAndNoNetwork() throws Exception {
		final QueryActivity q = Robolectric.buildActivity(QueryActivity.class).setup().get();
		waitFor("hot keywords", () -> ((ViewGroup) q.findViewById(R.id.query_tags_layout)).getChildCount() == 8);
		// With an empty box, the search button shows no results panel.
		q.findViewById(R.id.query_btn).performClick();
		assertEquals(View.GONE, q.findViewById(R.id.div2).getVisibility());

		// a failed search shows the fail layout, and a tap on it searches again
		serverReachable(false);
		((EditText) q.findViewById(R.id.query_edit)).setText("仙");
		q.findViewById(R.id.query_btn).performClick();
		waitFor("fail layout", () -> q.findViewById(R.id.loading_fail_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, q.findViewById(R.id.loading_layout).getVisibility());
		serverReachable(true);
		// The retry searches again with the text still in the box.
		q.findViewById(R.id.loading_fail_layout).performClick();
		final ListView results = (ListView) q.findViewById(R.id.list);
		waitFor("仙 results", () -> names(results).size() == 2);
		// a failed keyword refresh closes its dialog
		serverReachable(false);
		q.findViewById(R.id.refresh_btn).performClick();
		// The keyword refresh fails with the server down; the dialog must still close.
		waitFor("dialog closed", () -> !q.dlg.isShowing());
		serverReachable(true);

		// every tag has games, so an unknown tag stands for an empty one
		final GameListActivity empty = open("空", "all2?tag_id=99&page=");
		waitFor("no-data layout", () -> empty.findViewById(R.id.loading_no_data_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.loading_layout).getVisibility());
		// With no data there is nothing to page, so the footer stays hidden as well.
		assertEquals(View.GONE, footer((ListView) empty.findViewById(R.id.list)).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the app's network check fail before any request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(QueryActivity.class).setup();
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		// Cleared so the next check sees only the toast from GameListActivity.
		ShadowToast.reset();
		open("角色扮演", "all2?category_id=30&page=");
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds GameListActivity from the same "title" and "url" extras that assertList expects the
	 * category screens to send.
	 */
	private static GameListActivity open(String title, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class)
				.putExtra("title", title).putExtra("url", url);
		return Robolectric.buildActivity(GameListActivity.class, intent).setup().get();
	}

	private static void assertList(Activity from, String title, String url) {
		// Takes the next intent from the activity's queue of started intents; it fails with a null
		// pointer if none was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(GameListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("title"));
		assertEquals(url, i.getStringExtra("url"));
	}

	/** Grid cells after the header row, as "name 共n款". */
	private static List<String> cells(AdapterView<?> grid) {
		List<String> out = new ArrayList<String>();
		// Starts at position 2 to skip the header row. Each cell's visible texts are joined by a
		// space, so "角色扮演" and "共13款" become "角色扮演 共13款".
		for (int i = 2; i < grid.getAdapter().getCount(); i++) {
			out.add(String.join(" ", texts(grid.getAdapter().getView(i, null, grid))));
		}
		return out;
	}

	/** XListView's "加载更多" footer text. */
	private static View footer(ListView list) {
		ListAdapter all = list.getAdapter();
		// The last adapter position is the footer, and HeaderViewListAdapter returns the footer
		// view itself. Its first child is therefore the live text view, and clicks on it reach the
		// list.
		return ((ViewGroup) all.getView(all.getCount() - 1, null, list)).getChildAt(0);
	}

	private static void pull(View layout) {
		// A drag of 390 pixels at x=50: down at y=10, moves to 100 and 400, then up at 400, with
		// event times 0 to 3.
		float[] ys = { 10, 100, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 50, ys[i], 0));
		}
	}

	/** URLs of the requests the activity's Volley queue finishes from now on. */
	private static List<String> finished(QueryActivity q) throws Exception {
		// The queue is a private field of QueryActivity, so it is reached by reflection.
		Field f = QueryActivity.class.getDeclaredField("mQueue");
		f.setAccessible(true);
		final List<String> urls = new ArrayList<String>();
		((RequestQueue) f.get(q)).addRequestFinishedListener(r -> urls.add(r.getUrl()));
		return urls;
	}
}
