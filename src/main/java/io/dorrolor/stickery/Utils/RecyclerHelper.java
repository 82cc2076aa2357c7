package io.dorrolor.stickery.Utils;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a horizontal list so that an item lines up with the list's start. It may be attached to a
 * recycled RecyclerView that already has a helper.
 */
public class RecyclerHelper extends LinearSnapHelper {

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // A RecyclerView takes one fling listener, and a bound row may still hold the previous one.
        recyclerView.setOnFlingListener(null);
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        OrientationHelper h = OrientationHelper.createHorizontalHelper(layoutManager);
        return new int[]{h.getDecoratedStart(targetView) - h.getStartAfterPadding(), 0};
    }

    /**
     * The first visible item when at least half of it shows, else the next one.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        View firstView = manager.findViewByPosition(first);
        OrientationHelper h = OrientationHelper.createHorizontalHelper(layoutManager);
        if (h.getDecoratedEnd(firstView) >= h.getDecoratedMeasurement(firstView) / 2) {
            return firstView;
        }
        return manager.findViewByPosition(first + 1);
    }
}
