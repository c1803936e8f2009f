/*
 * Base for activities that show swipeable fragment pages under a page indicator. onCreate builds
 * the pager, its adapter and the indicator. Subclasses then add pages through startFragment, which
 * appends a page description to the adapter and tells both the adapter and the indicator to
 * refresh. The pager asks the adapter for a fragment by position, and the adapter creates it from
 * that page's class name and argument bundle.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.eldalix.android.babymonitoralarm.full.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabSwipeActivity extends AppCompatActivity
{
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private com.viewpagerindicator.PageIndicator pageIndicator;

	/**
	 * The page list is ordered and only appended to, so a page's position is its index in the
	 * list. The page-change callbacks do nothing.
	 */
	private static class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{

		private static class PageInfo
		{
			public final Class<? extends Fragment> fragmentClass;
			public final Bundle args;
			String title;

			public PageInfo(String title, Class<? extends Fragment> fragmentClass, Bundle args)
			{
				this.fragmentClass = fragmentClass;
				this.args = args;
				this.title = title;
			}
		}

		private List<PageInfo> pages = new ArrayList<PageInfo>();
		private final AppCompatActivity activity;

		public TabPagerAdapter(AppCompatActivity activity)
		{
			super(activity.getSupportFragmentManager());
			this.activity = activity;
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			PageInfo info = pages.get(position);
			// A new fragment is built from the class name and stored bundle when the pager
			// requests this position. FragmentPagerAdapter keeps created fragments in the fragment
			// manager and reuses them by position.
			return Fragment.instantiate(this.activity, info.fragmentClass.getName(), info.args);
		}
		@Override
		public CharSequence getPageTitle(int position)
		{
			return pages.get(position).title;
		}
		/**
		 * The title is copied to a String when the page is recorded. notifyDataSetChanged makes
		 * the pager read getCount again.
		 */
		public void addPage(CharSequence title, Class<? extends Fragment> fragment, Bundle args, boolean removable)
		{
			PageInfo pageInfo = new PageInfo(title.toString(), fragment, args);
			this.pages.add(pageInfo);
			notifyDataSetChanged();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	}

	protected void startFragment(int title, Class<? extends Fragment> fragment, Bundle args)
	{
		startFragment(title, fragment, args, false);
	}
	/**
	 * Must run after onCreate, because pagerAdapter and pageIndicator are null until then. title
	 * is a string resource id and is resolved here.
	 */
	protected void startFragment(int title, Class<? extends Fragment> fragment, Bundle args, boolean removable)
	{
		pagerAdapter.addPage(getString(title), fragment, args, removable);
		pageIndicator.notifyDataSetChanged();
	}
	public ViewGroup getCurrentPageView()
	{
		// The current item index is used directly as an index into the pager's child views.
		return (ViewGroup)viewPager.getChildAt(viewPager.getCurrentItem());
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab_swipe_activity);

        pagerAdapter = new TabPagerAdapter(this);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter);

        pageIndicator = (com.viewpagerindicator.PageIndicator)findViewById(R.id.pageIndicator);
        // The indicator is bound after the adapter is set on the pager, since it reads its pages
        // through the pager's adapter.
        pageIndicator.setViewPager(viewPager);
    }
}
