/*
 * Kinds of item the photo editor places and reports to PhotoEditorListener.
 */
package io.dorrolor.stickery.Views.PhotoEditorView;

public enum PhotoEditorItemType {
    TEXT, IMAGE, EMOJI
}
