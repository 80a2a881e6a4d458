package com.synolix.thegoattv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that cannot be scrolled by dragging. A tap counts as a click only when it is released
 * on the same row it was pressed on.
 */
public class ScrollDisabledListView extends ListView {

    public ScrollDisabledListView(Context context) {
        super(context);
    }
    private int downPosition;

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        final int actionMasked = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Keep a reference of the touched item
            downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

            return super.dispatchTouchEvent(ev);
        }
        else if (actionMasked == MotionEvent.ACTION_MOVE) {
            // Move events are consumed without reaching ListView, so it never sees a drag and
            // never scrolls.
            return true;
        }
        else if (actionMasked == MotionEvent.ACTION_UP) {
            // Get the item we were pressing on (ACTION_UP)
            final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Releasing over another row, or over no row, clears the pressed look and swallows the
            // release, so no item click fires.
            if (position != downPosition) {
                // It's moved to another item so it's only "focused"
                setPressed(false);
                invalidate();
                return true;
            }
            else {
                // It's selected. This will take care of onItemClick(ListView) event
                return super.dispatchTouchEvent(ev);
            }
        }

        // In all other cases feed the parents event manager
        return super.dispatchTouchEvent(ev);
    }
}
