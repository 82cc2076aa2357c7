package io.dorrolor.stickery.Utils;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a horizontal list to an item. It may be attached to a recycled RecyclerView that already
 * has a helper.
 */
public class RecyclerHelper extends LinearSnapHelper {

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // A RecyclerView takes one fling listener, and a bound row may still hold the previous one.
        recyclerView.setOnFlingListener(null);
        // super throws IllegalStateException when a fling listener is already set, which clearing
        // it above prevents.
        super.attachToRecyclerView(recyclerView);
    }
}
