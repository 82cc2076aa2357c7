/*
 * Declares two no-argument callbacks that an implementer receives: one for changes, one for
 * completion.
 */
package io.dorrolor.stickery.Views.ClayView.view;

public interface ClayListener {
    void onClayChanged();
    void onClayFinished();
}
