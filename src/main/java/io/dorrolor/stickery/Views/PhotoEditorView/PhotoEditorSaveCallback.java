/*
 * Receives either the saved bitmap or the exception the save failed with.
 */
package io.dorrolor.stickery.Views.PhotoEditorView;

import android.graphics.Bitmap;

public interface PhotoEditorSaveCallback {
    void onSaveSuccess(Bitmap bitmap);
    void onSaveFailure(Exception exception);
}
