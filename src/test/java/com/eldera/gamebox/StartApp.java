package com.eldera.gamebox;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eldera.gamebox.fragment.JXFragment;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stub server, and prints what the main
 * screen shows. Run by the README's start command; not part of the test suite.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the list has an adapter; printing earlier would find none.
		waitFor("the 精选 list", () -> JXFragment.listView.getAdapter() != null);
		System.out.println("Title: " + texts(main.findViewById(R.id.top_bar)));
		System.out.println("Tabs: " + texts(main.findViewById(R.id.tab_bar)));
		// The list has header views, so the game rows come from the wrapped adapter, starting at
		// index 0.
		ListAdapter adapter = ((HeaderViewListAdapter) JXFragment.listView.getAdapter())
				.getWrappedAdapter();
		System.out.println("精选:");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, JXFragment.listView);
			System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText());
		}
	}
}
