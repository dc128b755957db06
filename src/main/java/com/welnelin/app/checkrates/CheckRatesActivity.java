/*
 * Shows a rates screen with two tabs, roaming and outgoing, each holding its own fragment, under a
 * toolbar whose up arrow acts as back. onCreate finds the TabHost, builds both tabs with custom
 * indicator views, puts a fragment into each tab's content container, and then opens on the
 * outgoing tab. Switching tabs hides the soft keyboard.
 */
package com.welnelin.app.checkrates;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppUtils;

public class CheckRatesActivity extends AppCompatActivity {

    private TabHost tabHost;

    /**
     * The indicator comes from the roaming layout only when the label equals the roaming string,
     * and from the outgoing layout for any other label. Both layouts get the label in their
     * R.id.text view. Inflating against android.R.id.tabs with attach false gives the view its
     * layout params without adding it to the tab strip.
     */
    private TabHost.TabSpec createTab(String tag, String label, int contentId) {
        View tabview = null;

        if(label.equals(getString(R.string.roaming))) {
            tabview = LayoutInflater.from(this).inflate(R.layout.tab_roaming_rates, (ViewGroup) findViewById(android.R.id.tabs), false);
            TextView tv = (TextView) tabview.findViewById(R.id.text);
            tv.setText(label);
        }
        else {
            tabview = LayoutInflater.from(this).inflate(R.layout.tab_outgoing_rates, (ViewGroup) findViewById(android.R.id.tabs), false);
            TextView tv = (TextView) tabview.findViewById(R.id.text);
            tv.setText(label);
        }
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setIndicator(tabview);
        spec.setContent(contentId);
        return spec;
    }

    private void setupTabs() {
        // setup() must run before addTab when the TabHost is not inside a TabActivity, or adding
        // tabs fails.
        tabHost.setup();

        // Roaming is added first, so it is tab 0 and the current tab until onCreate switches to
        // outgoing.
        tabHost.addTab(createTab("roaming", getString(R.string.roaming), R.id.tabRoaming));
        tabHost.addTab(createTab("outgoing", getString(R.string.outgoing),R.id.tabOutgoing));

        tabHost.getTabWidget().setStripEnabled(false);
        tabHost.getTabWidget().setDividerDrawable(null);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tab) {
                AppUtils.hideKeyboard(CheckRatesActivity.this);
            }
        });
    }

    /**
     * This runs on every onCreate, so each container's fragment is replaced by a new instance. The
     * fragment tags match the tab tags.
     */
    private void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = new RoamingRatesFragment();
        fm.beginTransaction().replace(R.id.tabRoaming, fragment, "roaming").commit();

        fragment = new OutgoingRatesFragment();
        fm.beginTransaction().replace(R.id.tabOutgoing, fragment, "outgoing").commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_rates);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(mToolbar);

        // Home button for back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.check_rates);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        setupTabs();
        setupFragments();

        tabHost.setCurrentTabByTag("outgoing");
    }

}
