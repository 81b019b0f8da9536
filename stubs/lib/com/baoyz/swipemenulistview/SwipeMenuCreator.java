/*
 * Stand-in for SwipeMenuListView's menu creator (the library is served by no registry here).
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator
{
    void create(SwipeMenu menu);
}
