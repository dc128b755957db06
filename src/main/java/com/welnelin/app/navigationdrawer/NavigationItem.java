package com.welnelin.app.navigationdrawer;

/**
 * One drawer entry as built by NavigationItemsBuilder: its title, its icon (0 for none), whether it
 * is a header row (not selectable) and whether it is shown.
 */
public class NavigationItem {
    public String title;
    public int iconResId;
    public boolean header;
    public boolean visible;

    public NavigationItem(String title, int iconResId, boolean header, boolean visible) {
        this.title = title;
        this.iconResId = iconResId;
        this.header = header;
        this.visible = visible;
    }
}
