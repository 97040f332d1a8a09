package com.dorrivio.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.phoneutils.crosspromotion.BaseActivity;
import com.whatsup.whatsap.recordercall.whatsapp.R;

/**
 * Shows one page chosen by the "extra_fragment" int: 1 recordings, 2 day wise, 3 favourites.
 */
public class Home extends BaseActivity {

	private ViewPager pager;

	private HomePagerAdapter pagerAdapter;

	private TabLayout tabLayout;

	/**
	 * Stays 1 when the intent has no "extra_fragment"; values outside 1 to 3 get the "Recordings"
	 * title.
	 */
	private int selectedFragment = 1;

	public Toolbar toolbar;
	final Handler handler = new Handler();

	int extraCounterC = 0;

	int extraCounterD = 0;
	private boolean adAvailable = true;

	private String getTabTitle() {
		String tabTitle = "";
		switch (selectedFragment) {
		case 1:
			tabTitle = "Recordings";
			break;

		case 2:
			tabTitle = "Day Wise";
			break;

		case 3:
			tabTitle = "Favourites";
			break;

		default:
			tabTitle = "Recordings";
			break;
		}

		return tabTitle;
	}

	public void openSettings() {
		startActivity(new Intent(this, SettingsActivity.class));

	}

	public void openHelp() {
		startActivity(new Intent(this, HelpActivity.class));
	}

	public void refreshRecordings() {

	}

	public void refreshDayWise() {

	}

	public void refreshFavourites() {

	}

	/**
	 * The first back press shows an interstitial and consumes the press; later presses leave
	 * normally.
	 */
	@Override
	public void onBackPressed() {
		if (adAvailable) {
			adAvailable = false;
			showInterstitial();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initBanner();

		if (getIntent() != null) {
			if (getIntent().hasExtra("extra_fragment")) {
				selectedFragment = getIntent().getIntExtra("extra_fragment", 1);
			}
		}

		pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
				selectedFragment);
		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		toolbar.setTitle(R.string.app_name);
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		setSupportActionBar(toolbar);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// The tab bar is hidden and holds one tab titled after the selected fragment.
		tabLayout.setVisibility(View.GONE);
		tabLayout.addTab(tabLayout.newTab().setText(getTabTitle()));
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				pager.setCurrentItem(tab.getPosition());

			}

			@Override
			public void onTabUnselected(TabLayout.Tab arg0) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab arg0) {

			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * fragmentType alone decides the fragment that getItem(int) returns; the position is ignored. Type 1
	 * and 2 have their own fragments, any other value gets RecordingListFragment.
	 */
	public static class HomePagerAdapter extends FragmentPagerAdapter {

		private int fragmentType;

		public HomePagerAdapter(FragmentManager fm, int type) {
			super(fm);
			this.fragmentType = type;

		}

		private String[] titles = { "Recordings", "Day Wise", "Favourites" };

		@Override
		public Fragment getItem(int i) {

			Fragment f = null;
			switch (fragmentType) {
			case 1:
				f = new RecordingListFragment2();
				f.setArguments(new Bundle());
				break;

			case 2:
				f = new RecordingListFragment3();
				f.setArguments(new Bundle());
				break;

			default:
				f = new RecordingListFragment();
				f.setArguments(new Bundle());
				break;
			}

			return f;
		}

		/**
		 * Always one page, so titles is read only at position 0.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
