/*
 * Finds the SwipeRefreshLayout with id mSwipeRefreshLayout inside the given view, attaches the
 * refresh listener, and applies the app's colors, default size and spinner offset. The view must
 * contain that id, or the listener call fails on null.
 */
package com.cymelio.weather.view.widget;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.cymelio.weather.R;

public class MySwipeRefreshLayoutBuilder {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public MySwipeRefreshLayoutBuilder(View view, SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(listener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // false turns off scaling; the spinner travels from 0 to 100 pixels below the top.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, 100);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }
}
