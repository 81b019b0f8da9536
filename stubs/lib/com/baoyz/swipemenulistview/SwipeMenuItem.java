/*
 * Stand-in for SwipeMenuListView's menu item: id, title, its size and colour, background, width.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem
{
    int id;
    String title;
    int titleSize;
    int titleColor;
    Drawable background;
    int width;

    /**
     * The context is ignored; the real item keeps it to resolve resource ids.
     */
    public SwipeMenuItem(Context context)
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTitleSize(int titleSize)
    {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor)
    {
        this.titleColor = titleColor;
    }

    public void setBackground(Drawable background)
    {
        this.background = background;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }
}
