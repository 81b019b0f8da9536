/*
 * Stand-in for SwipeMenuListView's menu: the items of one row's menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu
{
    private final List<SwipeMenuItem> items = new ArrayList<>();

    /**
     * The context is ignored here; the real menu keeps it for getContext.
     */
    public SwipeMenu(Context context)
    {
    }

    public void addMenuItem(SwipeMenuItem item)
    {
        items.add(item);
    }

    public SwipeMenuItem getMenuItem(int index)
    {
        return items.get(index);
    }

    List<SwipeMenuItem> getMenuItems()
    {
        return items;
    }
}
