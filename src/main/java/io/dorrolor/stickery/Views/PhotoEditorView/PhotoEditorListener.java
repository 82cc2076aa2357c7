package io.dorrolor.stickery.Views.PhotoEditorView;

import android.view.View;

/**
 * Hears what happens to the items of a PhotoEditorController.
 */
public interface PhotoEditorListener {
    // position is the number of items once this one is added.
    void onItemAdded(View addedView, PhotoEditorItemType type, int position);
    // The selected item at position was unselected.
    void onItemReleased(PhotoEditorItemType type, int position);
    /**
     * Gives the view that is now selected, and no position.
     */
    void onItemSelected(View selectedView, PhotoEditorItemType type);
    // A drag of an item starts and ends.
    void onItemEditStarted(PhotoEditorItemType type);
    void onItemEditEnded(PhotoEditorItemType type);
    // The canvas was tapped away from every item.
    void onAllPanelsClosed();
}
