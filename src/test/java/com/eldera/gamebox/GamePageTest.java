/*
 * Robolectric tests that drive the game detail screen, its collect and share actions, the collect
 * list, and the JSON parsers and DAO behind them. open builds GameInfoActicity from an Intent
 * carrying game_id and game_name, and loaded then waits until the name view shows the name
 * followed by two spaces and "v". After that, tests click views and read back the next started
 * activity, the WebView's last loaded data, drawable resource ids and the row count of the collect
 * table. Tests that switch the server off with serverReachable switch it back on before any later
 * step that needs data.
 */
package com.eldera.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldera.gamebox.db.CollectGameDAO;
import com.eldera.gamebox.fragment.GameInfoPage1;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.model.CollectGameModel;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.model.Tag;
import com.eldera.gamebox.ui.CollectGameListActivity;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.ListPhotoActivity;
import com.eldera.gamebox.ui.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game page (GameInfoActicity with its two tabs), collecting, sharing and the collect list. */
public class GamePageTest extends AppTestBase {

	/**
	 * Full name-view text for game 1: the name, two spaces, then the version. The share message
	 * must also contain it.
	 */
	static final String NAME1 = "剑影江湖  v2.3.1";

	/**
	 * Both extras are set on every game page the tests open. The activity is returned only after
	 * loaded has seen its details.
	 */
	static GameInfoActicity open(String id, String name) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), GameInfoActicity.class)
				.putExtra("game_id", id).putExtra("game_name", name);
		return loaded(Robolectric.buildActivity(GameInfoActicity.class, in).setup().get(), name);
	}

	static GameInfoActicity loaded(final GameInfoActicity a, String name) throws Exception {
		// The wait needs the version suffix after the name, so a view showing only the passed name
		// does not yet count as loaded.
		waitFor(name + " details", () -> text(a, R.id.name).startsWith(name + "  v"));
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ViewGroup group(Activity a, int id) {
		return (ViewGroup) a.findViewById(id);
	}

	static int icon(Activity a, int id) {
		// Compares by the resource id the shadow drawable was created from, so assertions can name
		// R.drawable constants instead of comparing Drawable objects.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int webLength(Activity a) {
		// The description WebView is taken as the first child of content_layout. The length of its
		// last loadDataWithBaseURL payload tells the collapsed text from the expanded one.
		WebView wv = (WebView) group(a, R.id.content_layout).getChildAt(0);
		return shadowOf(wv).getLastLoadDataWithBaseURL().data.length();
	}

	static int collected() {
		// Counts every row in the collect table, so it also reflects rows added earlier in the
		// same test.
		return new CollectGameDAO(RuntimeEnvironment.getApplication()).findByAll().size();
	}

	@Test
	public void gamePageShowsDetailsScreenshotsTagsRelatedTextAndTabs() throws Exception {
		final GameInfoActicity a = open("1", "剑影江湖");
		assertEquals(NAME1, text(a, R.id.name));
		assertEquals("角色扮演 | 56.2M", text(a, R.id.message_text));
		assertEquals("128000次下载", text(a, R.id.download_num));
		assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.score)).getRating(), 0.01);

		// Game 1 has four screenshots. Clicking child 1, the second one, must open the viewer at
		// pager item 1 with the label "2/4".
		waitFor("screenshots", () -> group(a, R.id.images_layout).getChildCount() == 4);
		group(a, R.id.images_layout).getChildAt(1).performClick();
		ListPhotoActivity photos = next(a, ListPhotoActivity.class);
		// The viewer receives every screenshot path in one comma-joined extra, so splitting it
		// gives one entry per screenshot.
		assertEquals(4, photos.getIntent().getStringExtra("path").split(",").length);
		assertEquals("1", photos.getIntent().getStringExtra("ID"));
		assertEquals("2/4", text(photos, R.id.page_num));
		android.support.v4.view.ViewPager pager =
				(android.support.v4.view.ViewPager) photos.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals("3/4", text(photos, R.id.page_num));
		// Reads the viewer's private photoViews list through reflection to check how many page
		// views it keeps.
		java.lang.reflect.Field held = ListPhotoActivity.class.getDeclaredField("photoViews");
		held.setAccessible(true);
		for (int i = 0; i < 6; i++) {
			// The expression i % 2 * 3 is evaluated as (i % 2) * 3, so the pager jumps 0, 3, 0, 3,
			// 0, 3. Afterwards the held list must be no larger than the pager's child count,
			// showing that views do not pile up across page changes.
			pager.setCurrentItem(i % 2 * 3);
			idle();
		}
		assertEquals(pager.getChildCount(), ((java.util.List<?>) held.get(photos)).size());

		ViewGroup tags = group(a, R.id.tags_layout);
		// Tags appear in the server's order. Clicking the second tag opens a list whose url
		// carries tag_id=4 and ends with an empty page parameter.
		assertEquals("[热门, 仙侠]", texts(tags).toString());
		tags.getChildAt(1).performClick();
		GameListActivity list = next(a, GameListActivity.class);
		assertEquals("仙侠", list.getIntent().getStringExtra("title"));
		assertEquals("all2?tag_id=4&page=", list.getIntent().getStringExtra("url"));

		waitFor("related games", () -> group(a, R.id.xg_layout).getChildCount() == 4);
		View related = group(a, R.id.xg_layout).getChildAt(0);
		// The first text in a related-game row is its name, and the started intent must carry that
		// same name.
		String relatedName = texts(related).get(0);
		related.performClick();
		// peekNextStartedActivity leaves the intent queued, so next can still take it and open
		// that game page.
		Intent in = shadowOf(a).peekNextStartedActivity();
		assertEquals(relatedName, in.getStringExtra("game_name"));
		loaded(next(a, GameInfoActicity.class), relatedName);

		// btn toggles between the zhankai_image and shouqi_image icons. The first click must load
		// longer data; the second must restore both the icon and the exact original length.
		int shortText = webLength(a);
		a.findViewById(R.id.btn).performClick();
		assertEquals(R.drawable.shouqi_image, icon(a, R.id.btn));
		assertTrue(webLength(a) > shortText);
		a.findViewById(R.id.btn).performClick();
		assertEquals(R.drawable.zhankai_image, icon(a, R.id.btn));
		assertEquals(shortText, webLength(a));
		// as HTML: in a data: URL the '#' of its font colour would cut the page short
		WebView wv = (WebView) group(a, R.id.content_layout).getChildAt(0);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("《剑影江湖》是一款"));

		// a failed refresh of the related games closes the loading dialog
		serverReachable(false);
		a.findViewById(R.id.refresh_btn).performClick();
		final android.app.Dialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		waitFor("dialog closed", () -> !dlg.isShowing());
		serverReachable(true);

		// the page's view made again: its screenshots still give the viewer four paths
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment info = fm.findFragmentById(R.id.info_fragment_layout);
		fm.beginTransaction().detach(info).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(info).commit();
		fm.executePendingTransactions();
		waitFor("screenshots again", () -> group(a, R.id.images_layout).getChildCount() == 4);
		group(a, R.id.images_layout).getChildAt(0).performClick();
		assertEquals(4, next(a, ListPhotoActivity.class).getIntent().getStringExtra("path").split(",").length);

		ScrollView scroll = (ScrollView) a.findViewById(R.id.scrollview);
		View stay = a.findViewById(R.id.theviewstay);
		// idle lets layout run first, so theview's getTop is measured before it is used as a
		// scroll target.
		idle();
		// Scrolling 10 px past theview's top must reveal the pinned copy theviewstay, and
		// returning to the top must hide it again.
		scroll.scrollTo(0, a.findViewById(R.id.theview).getTop() + 10);
		idle();
		assertEquals(View.VISIBLE, stay.getVisibility());
		scroll.scrollTo(0, 0);
		idle();
		assertEquals(View.GONE, stay.getVisibility());

		// pl_btn switches to the comments tab. With no comments it shows 暂无评论, and the first tab's
		// screenshot strip is no longer shown.
		a.findViewById(R.id.pl_btn).performClick();
		idle();
		assertTrue(texts(a.findViewById(R.id.info_fragment_layout)).contains("暂无评论"));
		assertFalse(group(a, R.id.images_layout).isShown());
	}

	@Test
	public void gamePageWithoutScreenshots() throws Exception {
		// No network is involved: GameInfoPage1 is hosted in a bare FragmentActivity with a model
		// that has empty screenshot and tag arrays. It must add no image views and exactly one
		// content child.
		GameModel game = new GameModel();
		game.setContent("<p>无截图</p>");
		game.setScreenshots(new String[0]);
		game.setTags(new ArrayList<Tag>());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, GameInfoPage1.newInstance(game)).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals(0, group(host, R.id.images_layout).getChildCount());
		assertEquals(1, group(host, R.id.content_layout).getChildCount());
	}

	@Test
	public void gamePageThatCannotLoadClosesItsDialogAndKeepsTabsInert() throws Exception {
		serverReachable(false);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), GameInfoActicity.class)
				.putExtra("game_id", "1").putExtra("game_name", "剑影江湖");
		// The server is off before setup, so the details never arrive. The dialog must still
		// close, and neither tab button may add anything to info_fragment_layout.
		GameInfoActicity a = Robolectric.buildActivity(GameInfoActicity.class, in).setup().get();
		waitFor("the loading dialog to close", () -> !a.dlg.isShowing());
		a.findViewById(R.id.pl_btn).performClick();
		a.findViewById(R.id.jj_btn2).performClick();
		assertEquals(0, group(a, R.id.info_fragment_layout).getChildCount());
	}

	@Test
	public void collectTogglesOneRowAndTheIcon() throws Exception {
		GameInfoActicity a = open("1", "剑影江湖");
		assertEquals(R.drawable.collect_image, icon(a, R.id.collect_btn));
		// Expected row counts after each of three clicks, 1, 0 and 1, with the icon collect_image2
		// when a row exists and collect_image otherwise.
		int[] rows = { 1, 0, 1 };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(R.id.collect_btn).performClick();
			assertEquals(rows[i], collected());
			assertEquals(rows[i] == 1 ? R.drawable.collect_image2 : R.drawable.collect_image,
					icon(a, R.id.collect_btn));
		}
		// A freshly opened page reads the saved state, so it starts on collect_image2. One click
		// then removes the row left by the loop.
		GameInfoActicity again = open("1", "剑影江湖");
		assertEquals(R.drawable.collect_image2, icon(again, R.id.collect_btn));
		again.findViewById(R.id.collect_btn).performClick();
		assertEquals(0, collected());
	}

	@Test
	public void shareShowsTitleAndLink() throws Exception {
		GameInfoActicity a = open("1", "剑影江湖");
		a.findViewById(R.id.share_btn).performClick();
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(msg, msg.contains(NAME1));
		// The shared link embeds the game id from the intent.
		assertTrue(msg, msg.contains("http://m.gamebox.example/app/1.html"));
	}

	@Test
	public void collectListShowsCollectedGamesAndOpensThem() throws Exception {
		ActivityController<CollectGameListActivity> c =
				Robolectric.buildActivity(CollectGameListActivity.class).setup();
		final CollectGameListActivity a = c.get();
		// With an empty table the no-data layout shows. Rows are then inserted, and pause/resume
		// makes the activity show them.
		waitFor("no data", () -> a.findViewById(R.id.loading_no_data_layout).isShown());
		CollectGameDAO dao = new CollectGameDAO(a);
		dao.addModel(game("1", "剑影江湖"));
		dao.addModel(game("6", "蜀山剑侠"));
		c.pause().resume();
		final ListView list = (ListView) a.findViewById(R.id.list);
		waitFor("collect list", () -> list.getAdapter() != null);
		assertFalse(a.findViewById(R.id.loading_no_data_layout).isShown());
		android.widget.ListAdapter rows =
				((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(2, rows.getCount());
		TextView row2 = (TextView) rows.getView(1, null, list).findViewById(R.id.name);
		// The row name joins the name and the version with no space between them.
		assertEquals("蜀山剑侠v1.0", row2.getText().toString());
		// Position 2 resolves to the second data row, game 6, which shows that one header view
		// sits before the rows.
		list.performItemClick(null, 2, 0);
		Intent in = shadowOf(a).peekNextStartedActivity();
		assertEquals("6", in.getStringExtra("game_id"));
		loaded(next(a, GameInfoActicity.class), "蜀山剑侠");
	}

	static CollectGameModel game(String id, String name) {
		// Fixture whose fields are fixed except id and name; its version "1.0" is what the list
		// row appends.
		return new CollectGameModel(id, name, "1.0", "角色扮演", "1M", "9", "", "", "4.0");
	}

	@Test
	public void jsonParsersDropGamesMissingAField() {
		// A minimal game object. Each check below renames one key so that field is missing.
		String app = "{\"id\":\"1\",\"category_id\":\"30\",\"name\":\"A\",\"icon\":\"i\",\"version\":\"1\","
				+ "\"size\":\"1M\",\"score\":\"4\",\"download\":\"d\",\"cp_download\":\"\",\"goods\":\"0\","
				+ "\"hits_all\":\"5\",\"category_name\":\"c\",\"content\":\"x\","
				+ "\"screenshots\":[\"s1\",\"s2\"],\"tags\":[{\"id\":\"4\",\"name\":\"仙侠\"}]}";
		assertEquals("仙侠", AnalysisJsonUtil.analysisGameInfo("{\"app\":" + app + "}").getTags()
				.get(0).getName());
		// analysisGameInfo returns null for the whole result when tags or screenshots are absent.
		assertNull(AnalysisJsonUtil.analysisGameInfo(
				"{\"app\":" + app.replace("\"tags\"", "\"t\"") + "}"));
		assertNull(AnalysisJsonUtil.analysisGameInfo(
				"{\"app\":" + app.replace("\"screenshots\"", "\"s\"") + "}"));
		assertEquals(1, AnalysisJsonUtil.analysisTjList(
				"[{\"app_id\":\"1\",\"title\":\"A\",\"image\":\"i\"}]").size());
		// One item without an image makes analysisTjList return null for the entire list, not a
		// shorter list.
		assertNull(AnalysisJsonUtil.analysisTjList(
				"[{\"app_id\":\"1\",\"title\":\"A\",\"image\":\"i\"},{\"app_id\":\"2\",\"title\":\"B\"}]"));
		// List items carry abstract where the detail object carries content, and a missing
		// hits_all makes analysisGameList return null.
		String item = app.replace(",\"content\":\"x\"", ",\"abstract\":\"x\"");
		assertEquals(1, AnalysisJsonUtil.analysisGameList("{\"data\":[" + item + "]}").size());
		assertNull(AnalysisJsonUtil.analysisGameList(
				"{\"data\":[" + item.replace("\"hits_all\"", "\"h\"") + "]}"));
	}

	@Test
	public void collectDaoFindsUpdatesAndDeletesById() {
		CollectGameDAO dao = new CollectGameDAO(RuntimeEnvironment.getApplication());
		dao.addModel(game("1", "剑影江湖"));
		dao.addModel(game("6", "蜀山剑侠"));
		assertEquals("蜀山剑侠", dao.findById("6").getName());
		assertNull(dao.findById("7"));
		// updateModel reports true only for an existing id, and deleteModelToId returns false when
		// the row is already gone, leaving one row.
		assertTrue(dao.updateModel(game("6", "新名字")));
		assertEquals("新名字", dao.findById("6").getName());
		assertFalse(dao.updateModel(game("7", "无")));
		assertTrue(dao.deleteModelToId("1"));
		assertNull(dao.findById("1"));
		assertFalse(dao.deleteModelToId("1"));
		assertEquals(1, collected());
	}
}
