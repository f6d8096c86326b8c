package ru.obrelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void opensWithItsPages() {
		Host.start();
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).create().start().postCreate(null).resume();
		PlayerActivity a = c.get();
		// taps before the player service is bound do nothing
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.play).performClick();
		c.visible();
		Host.idle();
		assertEquals(3, a.mPager.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_warning).getVisibility());
		assertEquals(a.getString(R.string.not_playing), ((TextView) a.findViewById(R.id.control_title)).getText().toString());
		assertEquals(0, addItems(a));
		a.setPage(a.findViewById(R.id.tab_indicator).findViewWithTag("2"));
		assertEquals(2, a.mPager.getCurrentItem());
		assertEquals(1, addItems(a));
		a.setPage(a.findViewById(R.id.tab_indicator).findViewWithTag("0"));
		assertEquals(0, addItems(a));
	}

	/** How many "add playlist" items the action bar shows, once laid out. */
	static int addItems(PlayerActivity a) {
		Host.idle();
		Host.layout(a);
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.add_playlist), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.size();
	}

	@Test
	public void themeItemSwitchesTheTheme() {
		Host.start();
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
		Host.idle();
		shadowOf(c.get()).clickMenuItem(R.id.theme);
		AlertDialog d = Host.dialog();
		assertEquals(2, d.getListView().getAdapter().getCount());
		shadowOf(d.getListView()).performItemClick(1);
		Host.idle();
		PlayerActivity recreated = c.get();
		assertEquals(R.style.Theme_HoloEverywhereDark_Sherlock, recreated.getSharedPreferences("VKMusic", 0).getInt("theme", 0));
		assertEquals(R.style.Theme_HoloEverywhereDark_Sherlock, (int) shadowOf(recreated).callGetThemeResId());
	}
}
