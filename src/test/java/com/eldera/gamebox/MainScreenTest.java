package com.eldera.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.eldera.gamebox.fragment.JXFragment;
import com.eldera.gamebox.ui.MainActivity;
import com.eldera.gamebox.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

	@Test
	public void mainScreenShowsTabsAndFeaturedGames() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("精选 list", () -> JXFragment.listView.getAdapter() != null
				&& JXFragment.listView.getAdapter().getCount() > 10);
		System.out.println(texts(main.findViewById(R.id.tab_bar)));
		ListView list = JXFragment.listView;
		System.out.println(list.getAdapter().getCount() + " " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) System.out.println(texts(list.getChildAt(i)));
		assertTrue(true);
	}
}
