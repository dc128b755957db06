/*
 * Hosts a four-page ViewPager (contacts, call history, dialpad, mobile top-up) linked to a
 * TabLayout. PhonePagerAdapter builds each page and records it in the fragments array so that
 * later code can call into a page by its position. onCreateView wires the pager, tabs and
 * listeners and shows page fragmentToDisplay, initially the dialpad; handleArguments may then
 * switch the page and hand a "uri" argument to the top-up page. Each page change invalidates the
 * options menu, and onPrepareOptionsMenu adds a search item on the contacts page, or a clear item
 * on the history page when the history table has rows. onResume asks the hosting MainActivity to
 * enable its drawer and to record this fragment as the current one.
 */
package com.welnelin.app.dialer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.dialer.contacts.ContactListFragment;
import com.welnelin.app.dialer.dialpad.DialpadFragment;
import com.welnelin.app.dialer.history.HistoryListFragment;
import com.welnelin.app.fragments.MobileTopUpFragment;

public class PhoneFragment extends Fragment{

    TabLayout tabLayout;
    ViewPager viewPager;
    PhonePagerAdapter pagerAdapter;

    /**
     * Holds the "uri" argument only while handleArguments passes it on; it is reset to null in the
     * same call.
     */
    Uri pendingUri = null;
    /**
     * Keyed by pager position and filled only in PhonePagerAdapter.getItem, so a position has an
     * entry only after this adapter has built that page.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    /**
     * Pager position shown when the view is created; 2 is the position getItem fills with the
     * dialpad.
     */
    private int fragmentToDisplay = 2;

    // Handle arguments passed to the fragment as a bundle
    private void handleArguments() {
        // Reads the same Bundle each time, so the putParcelable, putInt and clear calls below
        // change what a later call will see.
        Bundle args = getArguments();
        if (args != null) {
            pendingUri = args.getParcelable("uri");
            if(pendingUri != null) {
                // Any failure is logged and skipped, and the uri is still cleared below. This
                // includes the case where no page is stored at position 3, because get then
                // returns null.
                try {
                    ((MobileTopUpFragment) fragments.get(3)).applyUri(pendingUri);
                } catch (Exception e) {
                    AppLog.logWarning(Log.WARN, "PhoneFragment", e);
                }
                pendingUri = null;
                // Overwrites the stored "uri" with null, so the same value is not applied a second
                // time.
                args.putParcelable("uri", pendingUri);
                // A pick handed back to the top-up page returns to that page.
                args.putInt("fragment_to_display", 3);
            }
            // Bundle.getInt returns 0 when the key is absent, so a bundle without
            // "fragment_to_display" or "uri" opens the contacts page.
            fragmentToDisplay = args.getInt("fragment_to_display");
            showPage(fragmentToDisplay);
            // After clear the bundle is empty but still non-null, so a later handleArguments call
            // reads 0 for the page index and shows contacts.
            args.clear();
        }
    }

    // Set icons to different tabs
    private void setTabIcons() {
        // Assumes the TabLayout already has at least four tabs; setupWithViewPager creates one tab
        // per adapter page, and getCount returns 4.
        tabLayout.getTabAt(0).setIcon(R.drawable.drawable_contact_tab_icon_selector);
        tabLayout.getTabAt(1).setIcon(R.drawable.drawable_history_tab_icon_selector);
        tabLayout.getTabAt(2).setIcon(R.drawable.drawable_dialpad_tab_icon_selector);
        tabLayout.getTabAt(3).setIcon(R.drawable.drawable_mtu_tab_icon_selector);
        tabLayout.setTabTextColors(-6842168, -1);
    }

    // Show fragment for corresponding type
    public void showPage(int index) {
        viewPager.setCurrentItem(index);
    }

    // Update tab icons
    public void updateTabIcon(TabLayout.Tab tab) {
        // Picks the icon selector by position using the same mapping as setTabIcons; a position
        // outside 0 to 3 leaves the tab icon unchanged.
        int position = tab.getPosition();
        AppLog.logDebug(Log.WARN, "PhoneFragment", "position : "+position);

        if(position == 0)
            tab.setIcon(R.drawable.drawable_contact_tab_icon_selector);
        else if(position == 1)
            tab.setIcon(R.drawable.drawable_history_tab_icon_selector);
        else if(position == 2)
            tab.setIcon(R.drawable.drawable_dialpad_tab_icon_selector);
        else if(position == 3)
            tab.setIcon(R.drawable.drawable_mtu_tab_icon_selector);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in options-menu callbacks, which onPrepareOptionsMenu
        // relies on.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phone, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Uses the child fragment manager, because the pages are nested inside this fragment.
        pagerAdapter = new PhonePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Must run after setAdapter, so that one tab is created per adapter page, each titled by
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(-1, -1);

        // Runs after setupWithViewPager, because the tabs it indexes exist only from that point.
        setTabIcons();

        // Add view pager listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
           @Override
           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

           }

           @Override
           public void onPageSelected(int position) {
                // The keyboard is hidden through a posted Runnable with no delay, which runs after
                // the current page-change callback returns. invalidateOptionsMenu then makes
                // onPrepareOptionsMenu rebuild the menu for the new page.
                AppLog.logDebug(Log.INFO, "PhoneFragment", "onPageSelected");

               // Hide keyboard if visible
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       AppUtils.hideKeyboard(getActivity());
                   }

               }, 0);

               getActivity().invalidateOptionsMenu();
           }

           @Override
           public void onPageScrollStateChanged(int state) {

           }
         }
        );

        // Add tab selection listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Change tab icon selector
                updateTabIcon(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                AppLog.logDebug(Log.INFO, "PhoneFragment", "onTabReSelected");
                // Reselecting the contacts or history tab scrolls that page back to the top; other
                // pages do nothing. A missing page or a failed cast is logged instead of crashing.
                try{
                    // Reset scroll to the top of list
                    int index = viewPager.getCurrentItem();
                    if(index == 0)
                        ((ContactListFragment)fragments.get(index)).resetScroll();
                    else if(index == 1)
                        ((HistoryListFragment)fragments.get(index)).resetScroll();
                } catch(Exception e) {
                    AppLog.logWarning(Log.INFO, "PhoneFragment", e);
                }
            }
        });

        // Load corresponding fragment
        showPage(fragmentToDisplay);

        // Runs after the default showPage, so a page chosen through the arguments replaces the one
        // shown just before.
        handleArguments();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each check adds a menu item only if findItem cannot find it, so repeated prepare calls
        // on the same page do not add the item twice.
        int index = viewPager.getCurrentItem();

        if(index == 0) {
            // show search option only in contact tab
            if (menu.findItem(R.id.action_search) == null) {
                getActivity().getMenuInflater().inflate(R.menu.menu_search_bar, menu);
            }
        } else if(index == 1) {
            // show clear option only in history tab
            Cursor cursor = getActivity().getContentResolver().query(
                    HistoryTable.CONTENT_URI,
                    new String[]{"call_id"},
                    null,
                    null,
                    null
            );
            // The clear item appears only when the history table returns at least one "call_id"
            // row. The cursor is closed whether or not it had rows.
            if(cursor != null && cursor.getCount() > 0) {
                if (menu.findItem(R.id.action_delete_all) == null) {
                    getActivity().getMenuInflater().inflate(R.menu.menu_history_clear, menu);
                }
            }
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A host that is not a MainActivity causes a ClassCastException, which is logged,
            // leaving the drawer and current-fragment calls undone.
            MainActivity mainActivity = ((MainActivity)getActivity());
            mainActivity.setDrawerEnabled(true);
            mainActivity.setCurrentFragment(this);
        } catch(Exception e) {
            AppLog.logWarning(Log.WARN, "PhoneFragment", e);
        }
    }

    // Setup adapter for view pager with corresponding fragments
    class PhonePagerAdapter extends FragmentPagerAdapter {

        /**
         * Resolved with getString when the adapter is constructed in onCreateView. Its length of
         * four fixes both the page count and the number of tabs.
         */
        final String[] titles = {
                getString(R.string.VIEW_PAGER_TAB_1),
                getString(R.string.VIEW_PAGER_TAB_2),
                getString(R.string.VIEW_PAGER_TAB_3),
                getString(R.string.VIEW_PAGER_TAB_5)
        };
        public PhonePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Builds a new page for positions 0 to 3 and records it in fragments under the same
         * position. Any other position would store and return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {

                case 0:         // contact list
                    fragment = new ContactListFragment();
                    break;

                case 1:        // history list
                    fragment = new HistoryListFragment();
                    break;

                case 2:        // dialpad
                    fragment = new DialpadFragment();
                    break;

                case 3:        // mobile top up fragment
                    fragment = new MobileTopUpFragment();
                    break;

            }

            // keep reference to the fragment for later use
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexed directly, so the position must be between 0 and getCount() - 1.
            return titles[position];
        }
    }
}
