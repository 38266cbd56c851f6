package com.dalvito.rtdrive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Drop pane of the drag and drop screens: a LinearLayout that holds a ListView. The screen finds
 * the ListView itself and hands it over with setListView, so the drag listener can reach it.
 */
public class LinearLayoutListView extends LinearLayout {

    ListView listView;

    public LinearLayoutListView(Context context) {
        super(context);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
