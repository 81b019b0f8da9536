/*
 * Stand-in for SwipeMenuListView (served by no registry here): a ListView on which a swipe in the
 * set direction over a row opens that row's menu, built by the creator, beside the row. A tap on a
 * menu item calls the listener with the row's position and the item's index; the menu closes when
 * the listener returns false. A swipe the other way closes it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView
{
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int direction = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int openPosition = INVALID_POSITION;
    private MenuAdapter menuAdapter;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(int direction)
    {
        this.direction = direction;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator)
    {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    private void setOpenPosition(int position)
    {
        openPosition = position;
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A swipe is taken once the horizontal move passes the touch slop and outweighs
                // the vertical; the row does not follow the finger, unlike the real list, which
                // drags the row open.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY))
                {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (swiping)
                {
                    swiping = false;
                    // DIRECTION_LEFT opens on a swipe towards the left, a negative dx.
                    boolean open = (ev.getX() - downX) * direction < 0;
                    // Any swipe past the slop opens the menu on release, whereas the real list
                    // opens it only after a fling or a drag past half the menu's width; nothing
                    // animates, since the rows are simply rebuilt.
                    setOpenPosition(open ? downPosition : INVALID_POSITION);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps each row of the app's adapter in a horizontal box with its menu, shown on the open row.
     */
    private class MenuAdapter extends BaseAdapter
    {
        /**
         * Unlike the real wrapper, this is no WrapperListAdapter and passes on no view types, so
         * the app's adapter sees a single row type.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter)
        {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated()
                {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount()
        {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null)
            {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
            }
            View content = adapter.getView(position, row.getChildCount() > 0 ? row.getChildAt(0) : null, row);
            row.removeAllViews();
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (position == openPosition && menuCreator != null)
            {
                final SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                for (int i = 0; i < menu.getMenuItems().size(); i++)
                {
                    row.addView(itemView(menu, i, position), new LinearLayout.LayoutParams(
                            menu.getMenuItem(i).width, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            return row;
        }

        private View itemView(final SwipeMenu menu, final int index, final int position)
        {
            SwipeMenuItem item = menu.getMenuItem(index);
            TextView view = new TextView(getContext());
            view.setText(item.title);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            view.setTextColor(item.titleColor);
            view.setBackground(item.background);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> {
                boolean keepOpen = onMenuItemClickListener != null
                        && onMenuItemClickListener.onMenuItemClick(position, menu, index);
                if (!keepOpen) setOpenPosition(INVALID_POSITION);
            });
            return view;
        }
    }
}
