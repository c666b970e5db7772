/*
 * Ties a TabHost to a ViewPager so that each page of test buttons has a hidden tab, keeps the two
 * in step, and draws a row of dots for the current page. initTabs pairs the tests, puts the pairs
 * three to a page in TestsFragment's static map, then adds one hidden tab and one dot per page.
 * getCount follows the dot list, so tabs, dots and pages stay equal in number. A tab change moves
 * the pager and repaints the dots, while a page swipe selects the matching tab and saves its index
 * in the default preferences.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * This is a helper class that implements the management of tabs and all
 * details of connecting a ViewPager with associated TabHost.  Normally a tab
 * host has a simple API for supplying a View or Intent that each tab will
 * show.  This is not sufficient for switching between pages.  So instead the
 * TabsAdapter supplies its own dummy view to show as the tab content.  It
 * listens to changes in tabs, and takes care of switching to the correct page
 * in the ViewPager whenever the selected tab changes.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    /**
     * Preference key under which onPageSelected saves the index of the last page shown.
     */
    public static final String SELECTED_TAB_INDEX_PREF_KEY = "SELECTED_TAB_INDEX";
    private final ArrayList<View> mTabIndicators = new ArrayList<View>();
    private final FragmentActivity mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Found by id in the activity's layout; initTabs empties it and refills it with the dots.
     */
    private final LinearLayout tabsIndicatorLayout;

    /**
     * Gives each tab an empty view as content, since the pages are shown by the ViewPager and not
     * by the TabHost.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);

        tabsIndicatorLayout = (LinearLayout) activity.findViewById(R.id.tabsIndicatorLayout);
    }


    /**
     * Rebuilds everything on each call: the old dots, tabs and static page map are cleared before
     * new ones are added.
     */
    public void initTabs(ArrayList<NAScreen2012Activity.TestInfo> allTests) {
        mTabIndicators.clear();
        mTabHost.setup();
        mTabHost.clearAllTabs();
        TestsFragment.ClearFragments();

        ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>> testPairs =
                new ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>>();
        // Takes tests two at a time as (left, right) pairs, e.g. 5 tests give pairs (0,1) and
        // (2,3); with an odd count the last test gets no pair and no button.
        for (int i = 0; i < allTests.size() - 1; i += 2) {
            testPairs.add(new Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>(
                    allTests.get(i), allTests.get(i + 1)));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                App.getContext());
        String earOrderStr = prefs.getString(
                App.getContext().getString(R.string.prefs_ears_displayed_order_key),
                "0");
        // "0" keeps each pair's order, and any other number swaps the two tests in every row; a
        // value that is not an integer makes parseInt throw.
        int earsDisplayedOrder = Integer.parseInt(earOrderStr);

        int fragmentsCount = 0;
        // Fills pages three pairs at a time: 7 pairs give pages 0, 1 and 2 holding 3, 3 and 1
        // pairs, and fragmentsCount ends at 3; no pairs give no pages.
        for (int i = 0; i < testPairs.size(); ) {
            for (int j = 0; j < 3 && i < testPairs.size(); j++, i++) {
                Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo> pair = testPairs.get(i);
                if (earsDisplayedOrder == 0) {
                    TestsFragment.AddTest(fragmentsCount, pair.first, pair.second);
                } else {
                    TestsFragment.AddTest(fragmentsCount, pair.second, pair.first);
                }
            }
            fragmentsCount++;
        }

        tabsIndicatorLayout.removeAllViews();

        for (int i = 0; i < fragmentsCount; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("tab" + (i + 1));
            tabSpec.setContent(new DummyTabFactory(mContext));
            View dummyIndicator = new View(mContext);
            // The tab's own indicator is hidden; the dots in tabsIndicatorLayout are shown
            // instead.
            dummyIndicator.setVisibility(View.GONE);
            tabSpec.setIndicator(dummyIndicator);

            View indicatorView = createIndicator();
            mTabIndicators.add(indicatorView);

            // The dot is added and the pager told of the new count before addTab, because adding
            // the first tab can make TabHost select it and call onTabChanged, which moves the
            // pager to that position.
            notifyDataSetChanged();
            mTabHost.addTab(tabSpec);

            // With a single page no dot is shown, though its dot still counts as a page.
            if (fragmentsCount > 1) {
                tabsIndicatorLayout.addView(indicatorView);
            }
        }

        notifyDataSetChanged();

        updateIndicators();
    }

    /**
     * Multiplies by the screen density, e.g. 10 at density 2.0 gives 20 pixels.
     */
    private int pixelsToDp(int sizeInPixels) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return (int) (sizeInPixels * metrics.density);
    }

    /**
     * Builds one dot, 10 by 10 scaled by density with 2 scaled on each side; updateIndicators sets
     * its background.
     */
    private View createIndicator() {
        View view = new View(mContext);
        int size = pixelsToDp(10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margin = pixelsToDp(2);
        params.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The dot at the current tab's index gets the selected drawable and every other dot the
     * unselected one.
     */
    private void updateIndicators() {
        int position = mTabHost.getCurrentTab();
        for (int i = 0; i < mTabIndicators.size(); i++) {
            View indicatorView = mTabIndicators.get(i);
            if (i == position) {
                indicatorView.setBackgroundResource(R.drawable.tab_selected);
            } else {
                indicatorView.setBackgroundResource(R.drawable.tab_not_selected);
            }
        }
    }

    @Override
    public int getCount() {
        return mTabIndicators.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is a new TestsFragment that knows only its position, and reads its rows from
        // the static map that initTabs filled under the same number.
        Fragment fragment = new TestsFragment();
        Bundle args = new Bundle();
        args.putInt(TestsFragment.ARG_FRAGMENT_ID, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages, so they
        // pick up the map's new contents after initTabs.
        return POSITION_NONE;
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
        updateIndicators();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // When TabHost changes the current tab, it also puts focus on it
        // when not in touch mode.
        // This hack tries to prevent this from pulling focus out of our
        // ViewPager.
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Selecting the tab fires onTabChanged, which repaints the dots.
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously on the calling thread.
        prefs.edit().putInt(SELECTED_TAB_INDEX_PREF_KEY, position).commit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
