/*
 * Runs the main screen: a three-page ViewPager with a tab strip that follows swipes, a bottom
 * playback bar driven by the Player service, and an options menu that opens the other screens. The
 * service is started and bound on every resume and unbound on every pause. Its callbacks push
 * track start and stop into the bar. On pause the current play list is saved under id -1, and that
 * list is reloaded when a later connection finds the service's list empty. Delete mode runs
 * through "delete" broadcasts that carry a target page and an action code (0 start, 1 finish, 2
 * cancel). Config.PAYED and Config.PATH are set here as static state shared with the rest of the
 * app.
 */
package ru.obrelix;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import ru.obrelix.Friends.Friends;
import ru.obrelix.Friends.FriendsAudio;
import ru.obrelix.settings.Settings;

public class PlayerActivity extends SherlockFragmentActivity implements Player.MusicCallBack
{
	/**
	 * Page count for the pager; it must match the positions MyAdapter.getItem handles (0..2).
	 */
	public static final int NUM_ITEMS = 3;
	ActionBar mActionBar;
	public ViewPager mPager;
	MyAdapter mAdapter;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect; the button handlers check
	 * it before each use.
	 */
	Player mPlayerService = null;
	ServiceConnection mPlayerConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			mPlayerService = null;
		}

		// Sets this activity as the service's callback and brings the bar in line with the
		// service, because events fired while unbound were never received.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mPlayerService = ((Player.LocalBinder) service).getService();
			mPlayerService.setCallback(PlayerActivity.this);
			if (mPlayerService.isPlaying())
			{
				Song s = mPlayerService.getCurrentPlaying();
				((TextView) findViewById(R.id.control_artist)).setText(s.artist);
				((TextView) findViewById(R.id.control_title)).setText(s.title);
				((ImageButton) findViewById(R.id.play)).setImageResource(R.drawable.ic_media_stop);
			} else
			{
				((TextView) findViewById(R.id.control_title)).setText(R.string.not_playing);
				/*если плейлист пуст, загружаем сохранённый из базы*/
				if (mPlayerService.getPlayList().size() == 0)
				{
					// Id -1 is the slot onPause writes the current list into, so an idle service
					// with no songs gets back the list from the last pause.
					mPlayerService.addSongs(new DB(PlayerActivity.this).getPlayList(-1));
				}
				((ImageButton) findViewById(R.id.play)).setImageResource(R.drawable.ic_media_play);
			}
		}
	};
	/**
	 * Values for the "action" extra of the launching intent, read at the end of onCreate.
	 */
	public static final int ACTION_DOWNLOAD = 100;
	public static final int ACTION_PLAY = 101;

	@Override
	public void onPause()
	{
		// The service can still be null when a pause comes before the asynchronous bind has
		// completed.
		if (mPlayerService != null)
		{
			/*сохраняем текущий плейлист в базу*/
			if (mPlayerService.getPlayList() != null)
			{
				(new DB(this)).addToPlayList(-1, mPlayerService.getPlayList());
			}
		}
		// Paired with bindService in onResume; because the service was also started with
		// startService, unbinding does not stop it.
		unbindService(mPlayerConnection);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Intent i = new Intent(this, Player.class);
		// Start before bind keeps the Player running across pauses; flags 0 means the bind itself
		// never creates the service.
		startService(i);
		bindService(i, mPlayerConnection, 0);
	}

	/**
	 * Creates pages on demand: 0 artists, 1 offline, 2 playlists. Index 2 is also what
	 * onPrepareOptionsMenu and PlaylistFragment's receiver test for.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
				case 1:
					fragment = new OfflineFragment();
					break;
				case 0:
					fragment = new ArtistsFragment();
					break;
				case 2:
					fragment = new PlaylistFragment();
			}
			return fragment;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/*Тема*/
		setTheme(getSharedPreferences("VKMusic", 0).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.fragment_pager);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0, false);
		/*определение наличия донатных ништяков*/
		SharedPreferences sp = getSharedPreferences("vkmusic", Context.MODE_PRIVATE);
		// With no saved path, downloads default to a folder under external storage; the result is
		// stored globally in Config.PATH below.
		String path = sp.getString("path", (new File(Environment.getExternalStorageDirectory(), "vkmusic")).getAbsolutePath());
		String p = sp.getString("payed", "");
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with an empty string turns a null device id into the text "null" instead
		// of throwing.
		String md5 = "" + telephonyManager.getDeviceId();
		md5 = md5 + "full";
		// PAYED is recomputed on every create by comparing the stored value with Config.md5 of the
		// device id followed by "full"; it gates the friends and settings menu items.
		if (p.equals(Config.md5(md5))) Config.PAYED = true;
		else Config.PAYED = false;
		Config.PATH = new File(path);
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener()
		{
			@Override  
			public void onClick(View v)
			{
				// The service is bound asynchronously after each resume.
				if (mPlayerService == null) return;
				mPlayerService.next();
			}
		});
		findViewById(R.id.play).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mPlayerService == null) return;
				// Toggles according to the service's current state; the icon changes later through
				// onStartPlay or onStopPlay, not here.
				if (mPlayerService.isPlaying()) mPlayerService.stop();
				else mPlayerService.resume();
			}
		});
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("VKMusic");
		/*открываем экран текущего трека*/
		findViewById(R.id.up).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(PlayerActivity.this, NowPlayingActivity.class);
				startActivity(i);
			}
		});
		/*отмена/конец удаления*/
		findViewById(R.id.endDelete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Finishing hides the bar and broadcasts action 1. The target is -1 when the top
				// back-stack entry has one fixed name, and otherwise the current page index, so
				// only the matching listener reacts.
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				Intent answer = new Intent("delete");
				FragmentManager manager = getSupportFragmentManager();
				if (manager.getBackStackEntryCount() > 0)
				{
					// With an empty back stack the page index is used directly.
					FragmentManager.BackStackEntry backEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
					String tag = backEntry.getName();
					if (tag.equals("\u2013\u042f\u2013\u0457\u2013\u00b5\u2013\u0454\u2013\u0457\u2013\u0404\u2014\u0411\u2014\u0412")) answer.putExtra("target", -1);
					else answer.putExtra("target", mPager.getCurrentItem());
				} else answer.putExtra("target", mPager.getCurrentItem());
				answer.putExtra("action", 1);
				sendBroadcast(answer);
			}
		});
		// Same as the finish handler but with action 2, which listeners treat as discarding the
		// selection.
		findViewById(R.id.cancelDelete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				Intent answer = new Intent("delete");
				FragmentManager manager = getSupportFragmentManager();
				if (manager.getBackStackEntryCount() > 0)
				{
					FragmentManager.BackStackEntry backEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
					String tag = backEntry.getName();
					if (tag.equals("\u2013\u042f\u2013\u0457\u2013\u00b5\u2013\u0454\u2013\u0457\u2013\u0404\u2014\u0411\u2014\u0412")) answer.putExtra("target", -1);
					else answer.putExtra("target", mPager.getCurrentItem());
				} else answer.putExtra("target", mPager.getCurrentItem());
				answer.putExtra("action", 2);
				sendBroadcast(answer);
			}
		});
		HorizontalScrollView tabIndicator = (HorizontalScrollView) findViewById(R.id.tab_indicator);
		tabIndicator.setHorizontalScrollBarEnabled(false);
		// Consuming every touch stops the user from scrolling the tab strip by hand; it moves only
		// through the scrollTo and smoothScrollTo calls below.
		tabIndicator.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				return true;
			}
		});
		// Posted so it runs after layout, when the tabs' getLeft and getWidth are known.
		tabIndicator.post(new Runnable()
		{
			@Override
			public void run()
			{
				HorizontalScrollView indicator = (HorizontalScrollView) findViewById(R.id.tab_indicator);
				int x = ((LinearLayout) indicator.getChildAt(0)).getChildAt(0).getLeft(); //начало
				x -= indicator.getWidth() / 2; //скролл
				int offsetTab = ((LinearLayout) indicator.getChildAt(0)).getChildAt(0).getWidth() / 2;
				// Centres the first tab: left minus half the strip plus half the tab. For example,
				// left 0, tab 100 and strip 480 give 0-240+50=-190, which HorizontalScrollView
				// clamps to 0.
				int scroll = offsetTab + x;
				indicator.scrollTo(scroll, 0);
				TextView view = (TextView) ((LinearLayout) indicator.getChildAt(0)).getChildAt(0);
				/*голубой цвет активной табы*/
				view.setTextColor(Color.rgb(51, 181, 229));
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				HorizontalScrollView indicator = (HorizontalScrollView) findViewById(R.id.tab_indicator);
				// Interpolation needs a tab after position. On the last page, or when the swipe
				// has settled at offset 0, nothing changes and colours stay as last set.
				if (position + 1 >= ((LinearLayout) indicator.getChildAt(0)).getChildCount()) return;
				if (positionOffset == 0) return;
				// Slides the target point from tab position's left edge toward tab position+1's.
				// The next line subtracts half the strip and adds the blended half-widths to
				// centre it. Example: lefts 0 and 120, widths 100 and 140, offset 0.5, strip 480
				// give 60, then 60-240+25+35=-120.
				float x = ((LinearLayout) indicator.getChildAt(0)).getChildAt(position).getLeft() + Math.round((positionOffset * (((LinearLayout) indicator.getChildAt(0)).getChildAt(position + 1).getLeft() - ((LinearLayout) indicator.getChildAt(0)).getChildAt(position).getLeft())));
				x = Math.round(x - indicator.getWidth() / 2 + (((LinearLayout) indicator.getChildAt(0)).getChildAt(position).getWidth() / 2 * (1 - positionOffset)) + (((LinearLayout) indicator.getChildAt(0)).getChildAt(position + 1).getWidth() / 2 * positionOffset));

				TextView view1 = (TextView) ((LinearLayout) indicator.getChildAt(0)).getChildAt(position);
				// Tab position fades from the active blue at offset 0 toward white at offset 1,
				// and tab position+1 does the reverse. At offset 0.5 both reds are
				// 255-round(0.5*204)=153.
				view1.setTextColor(Color.rgb(255 - Math.round(((1 - positionOffset) * (255 - 51))), 255 - Math.round(((1 - positionOffset) * (255 - 181))), 255 - Math.round(((1 - positionOffset) * (255 - 229)))));
				TextView view2 = (TextView) ((LinearLayout) indicator.getChildAt(0)).getChildAt(position + 1);
				view2.setTextColor(Color.rgb(255 - Math.round((positionOffset * (255 - 51))), 255 - Math.round((positionOffset * (255 - 181))), 255 - Math.round((positionOffset * (255 - 229)))));
				indicator.smoothScrollTo(Math.round(x), 0);
			}

			@Override
			public void onPageSelected(int i)
			{
				// The add item is shown on the playlists page only (onPrepareOptionsMenu).
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{

			}
		});
		// A launching intent may carry an action extra; ACTION_DOWNLOAD selects page 0, and any
		// other value is ignored.
		Intent i = getIntent();
		int action = i.getIntExtra("action", 0);
		switch (action)
		{
			case ACTION_DOWNLOAD:
			{
				mPager.setCurrentItem(0);
				break;
			}
			default:
		}
	}

	@Override
	public void onSeek(int position, int duration)
	{

	}

	/**
	 * Called by the service when a track starts; it updates the bar the same way
	 * onServiceConnected does for a service that is already playing.
	 */
	@Override
	public void onStartPlay(Song song)
	{
		((TextView) findViewById(R.id.control_artist)).setText(song.artist);
		((TextView) findViewById(R.id.control_title)).setText(song.title);
		((ImageButton) findViewById(R.id.play)).setImageResource(R.drawable.ic_media_stop);

	}

	@Override
	public void onStopPlay()
	{
		((ImageButton) findViewById(R.id.play)).setImageResource(R.drawable.ic_media_play);
	}

	/**
	 * Click handler for the tab views: each tab's tag must be a String holding its page index, or
	 * the cast or parseInt throws.
	 */
	public void setPage(View v)
	{
		mPager.setCurrentItem(Integer.parseInt((String) v.getTag()), true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Because the menu is invalidated on every page change, add shows only on page 2.
		if (mPager.getCurrentItem() == 2) menu.findItem(R.id.add).setVisible(true);
		else menu.findItem(R.id.add).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.add:
			{
				Intent i = new Intent(this, AddPlaylistActivity.class);
				startActivity(i);
				break;
			}
			case R.id.search:
			{
				Intent i = new Intent(this, SearchActivity.class);
				startActivity(i);
				break;
			}
			case R.id.friend:
			{
				// Without PAYED, a yes/no dialog offers DonateActivity instead of opening Friends.
				if (Config.PAYED)
				{
					Intent i = new Intent(this, Friends.class);
					startActivity(i);
				} else
					new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.friends_warning).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							Intent i = new Intent(PlayerActivity.this, DonateActivity.class);
							startActivity(i);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create().show();
				break;
			}

			case R.id.my_music:
			{
				Intent i = new Intent(this, FriendsAudio.class);
				startActivity(i);
				break;
			}
			case R.id.sync:
			{
				// SyncActivity opens only from the callback, once AuthDialog returns a token,
				// which is passed as the auth_key extra.
				AuthDialog.getToken(this, new AuthDialog.AuthCallback()
				{
					public void auth(String token)
					{
						Intent i = new Intent(PlayerActivity.this, SyncActivity.class);
						i.putExtra("auth_key", token);
						startActivity(i);
					}
				});
				break;
			}
			case R.id.delete:
			{
				// удаление элементов начинается
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
				// Action 0 tells the current page's listener to start delete mode; the bar now
				// shown holds the finish and cancel buttons wired in onCreate.
				Intent i = new Intent("delete");
				i.putExtra("target", mPager.getCurrentItem());
				i.putExtra("action", 0);
				sendBroadcast(i);
				
				break;
			}
			case R.id.downloads:
			{
				Intent i = new Intent(this, DownloadActivity.class);
				startActivity(i);
				break;
			}
			case R.id.theme:
			{
				final String items[] = new String[]{getResources().getString(R.string.light),
						getResources().getString(R.string.dark)};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.theme);
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// Saves the chosen style id and then applies it. On API 11 and later
						// recreate rebuilds the activity; older versions lack recreate, so the
						// user is offered to finish the activity and get the theme on the next
						// start.
						if (item == 0)
							getSharedPreferences("VKMusic", 0).edit().putInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock).commit();
						else
							getSharedPreferences("VKMusic", 0).edit().putInt("theme", R.style.Theme_HoloEverywhereDark_Sherlock).commit();
						if (Build.VERSION.SDK_INT < 11)
						{
							new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.reset_title).setMessage(R.string.reset_message).setPositiveButton(R.string.reset_ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									PlayerActivity.this.finish();
								}
							}).setNegativeButton(R.string.reset_later, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							}).create().show();
						} else recreate();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case R.id.settings:
			{
				// Settings are gated on PAYED in the same way as friends, with the same offer to
				// donate.
				if (Config.PAYED)
				{
					Intent i = new Intent(this, Settings.class);
					startActivity(i);
				} else
					new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.settings_warning).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							Intent i = new Intent(PlayerActivity.this, DonateActivity.class);
							startActivity(i);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create().show();
				break;
			}
			default:
				// Items not handled here go to the superclass; handled ones fall through to return
				// true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The three methods match the delete broadcast actions 0 (start), 1 (finish) and 2 (cancel).
	 */
	public static interface DeleteSupport
	{
		public void startDelete();

		public void endDelete();

		public void cancelDelete();
	}
}
