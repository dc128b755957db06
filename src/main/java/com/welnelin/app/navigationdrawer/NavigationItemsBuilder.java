package com.welnelin.app.navigationdrawer;

import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the drawer items from R.array.nav_menu_items, pairing each title with the icon at the
 * same index.
 */
public class NavigationItemsBuilder {
    // for navigation items icons
    public static int[] iconIds={
            0,
            0,
            R.drawable.ic_side_bar_ajura,
            0,
            R.drawable.ic_side_bar_buycredit,//buy
            R.drawable.ic_side_bar_outcall_pack,//outcall
            R.drawable.ic_side_bar_settings,//settings
            R.drawable.ic_side_bar_share,//share
            R.drawable.ic_side_bar_faq, //faq
            0, //app info
            0, //main number
            0 //roaming
    };
    /**
     * headers and listItemsHide hold title indices. Passing null means no headers or no hidden
     * items.
     */
    public static List<NavigationItem> buildNavigationItems(Context context, List<Integer>headers, List<Integer>listItemsHide){

        List<NavigationItem> items = new ArrayList<>();
        String [] titles=context.getResources().getStringArray(R.array.nav_menu_items);

        // Both flags start false and are only reassigned when their list is given, so a null list
        // leaves every item non-header or visible.
        boolean header=false;
        boolean hidden=false;

        for(int i=0;i<titles.length;i++){

            if(headers!=null){
                header=headers.contains(i);
            }

            if(listItemsHide!=null){
                AppLog.logDebug(5,"NavigationList","listItemsHide nt null");
                hidden=listItemsHide.contains(i);
            }

            // iconIds[i] requires the title array to have no more than twelve entries. A longer array
            // throws ArrayIndexOutOfBoundsException.
            items.add(new NavigationItem(titles[i], iconIds[i],header,!hidden));
        }
        return items;
    }
}
