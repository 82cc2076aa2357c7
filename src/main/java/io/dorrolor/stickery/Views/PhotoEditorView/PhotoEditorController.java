/*
 * The controller owns the list of items and the single selected item, and select draws the white
 * frame on exactly that item and clears it on the rest. Every add goes through addItem, which
 * tags, centres, registers touches and selects the new item before telling the listener, so
 * setListener must be called before any item is added or the canvas is tapped. Items move through
 * their translation and scale rather than through layout, and saveAsBitmap replays those
 * transforms onto a bitmap of the source image. Instances come only from PhotoEditorBuilder.
 */
package io.dorrolor.stickery.Views.PhotoEditorView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrolor.stickery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds text, image and emoji items over a PhotoEditorView. A tap selects an item (it shows a
 * frame), a drag moves it, a pinch scales it when text scaling is on, and a tap on the empty
 * canvas clears the selection. Each item's type is kept as its tag.
 */
public class PhotoEditorController {

    /**
     * Items in the order they were added; the indexes reported to the listener come from this
     * list.
     */
    public List<View> items = new ArrayList<>();
    private final Context context;
    private final PhotoEditorView photoEditorView;
    private final boolean textScaling;
    private PhotoEditorListener listener;
    /**
     * Null while nothing is selected.
     */
    private View selected;

    private PhotoEditorController(PhotoEditorBuilder builder) {
        context = builder.context;
        photoEditorView = builder.photoEditorView;
        textScaling = builder.textScaling;
        // Taps on an item are consumed by that item's touch listener, so only taps on the bare
        // editor reach here.
        photoEditorView.setOnClickListener(v -> {
            clearSelection();
            listener.onAllPanelsClosed();
        });
    }

    public void setListener(PhotoEditorListener listener) {
        this.listener = listener;
    }

    /**
     * A plain list of emoji characters, the emoticons block U+1F600 to U+1F64F.
     */
    public static ArrayList<String> getEmojiNames(Context context) {
        ArrayList<String> emojis = new ArrayList<>();
        // 0x1F64F - 0x1F600 + 1 = 80 strings, each one supplementary code point made of two UTF-16
        // chars by Character.toChars.
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        return emojis;
    }

    public void addText(String text, int color) {
        View item = LayoutInflater.from(context).inflate(R.layout.photo_editor_text_item, photoEditorView, false);
        TextView textView = item.findViewById(R.id.boxContent);
        textView.setText(text);
        textView.setTextColor(color);
        addItem(item, PhotoEditorItemType.TEXT);
    }

    /**
     * Changes the text in place, leaving position, scale and selection as they are.
     */
    public void editText(View itemView, String text) {
        ((TextView) itemView.findViewById(R.id.boxContent)).setText(text);
    }

    public void addImage(Bitmap bitmap) {
        // The FrameLayout is the item that takes the tag, frame and touch listener; the ImageView
        // inside only shows the bitmap.
        FrameLayout item = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        item.addView(imageView);
        addItem(item, PhotoEditorItemType.IMAGE);
    }

    /**
     * Takes the emoji chosen from getEmojiNames and adds it as a text item.
     */
    public void addEmoji(String emoji) {
        View item = LayoutInflater.from(context).inflate(R.layout.photo_editor_text_item, photoEditorView, false);
        ((TextView) item.findViewById(R.id.boxContent)).setText(emoji);
        addItem(item, PhotoEditorItemType.EMOJI);
    }

    public void clearSelection() {
        if (selected == null) return;
        // The view is kept before select(null) so its type and index can still be reported once
        // the selection is gone.
        View released = selected;
        select(null);
        listener.onItemReleased((PhotoEditorItemType) released.getTag(), items.indexOf(released));
    }

    /**
     * Draws the source image and the items over it, without selection frames, at the source
     * image's own size; items outside the image are cut off.
     */
    public void saveAsBitmap(PhotoEditorSaveCallback callback) {
        try {
            // Clearing the selection first removes the frame, so it is not drawn into the result.
            clearSelection();
            ImageView source = photoEditorView.getSource();
            Drawable image = source.getDrawable();
            // A drawable without an intrinsic size reports -1, so createBitmap throws and the save
            // ends in onSaveFailure.
            Bitmap result = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // From the editor view's coordinates to the image's pixels.
            Matrix toImage = new Matrix(source.getImageMatrix());
            // The image matrix maps drawable pixels into the source view's content area, so the
            // view's position and padding are added to reach editor coordinates; inverting gives
            // editor to image. E.g. with the image shown at half size, items come out at double
            // size in the result.
            toImage.postTranslate(source.getLeft() + source.getPaddingLeft(), source.getTop() + source.getPaddingTop());
            toImage.invert(toImage);
            canvas.concat(toImage);
            // The children are drawn without the editor view's own background.
            for (int i = 0; i < photoEditorView.getChildCount(); i++) {
                // Each child is placed by its layout position and then its own matrix, which holds
                // the translation and scale set by drags and pinches, as on screen.
                View child = photoEditorView.getChildAt(i);
                canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                canvas.concat(child.getMatrix());
                child.draw(canvas);
                canvas.restore();
            }
            callback.onSaveSuccess(result);
        } catch (Exception e) {
            // Any exception, a missing drawable included, is reported here instead of thrown.
            callback.onSaveFailure(e);
        }
    }

    // Puts the item in the middle of the editor, selected.
    private void addItem(View item, PhotoEditorItemType type) {
        item.setTag(type);
        // Layout keeps every item centred; dragging changes only its translation, never this
        // position.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        photoEditorView.addView(item, params);
        items.add(item);
        listenToTouches(item, type);
        select(item);
        // The count passed is the size after adding, so the first item reports 1.
        listener.onItemAdded(item, type, items.size());
    }

    private void select(View item) {
        selected = item;
        for (View v : items) {
            if (v == item) {
                // A new frame drawable per selection; the stroke width of 2 is in pixels.
                GradientDrawable frame = new GradientDrawable();
                frame.setStroke(2, Color.WHITE);
                v.setBackground(frame);
            } else {
                v.setBackground(null);
            }
        }
    }

    private void listenToTouches(View item, PhotoEditorItemType type) {
        // One detector per item, so a pinch scales only the item receiving the gesture.
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is multiplied in, so scales compound: 1.0 followed by factors 1.1 and
                // 1.1 gives 1.21.
                item.setScaleX(item.getScaleX() * detector.getScaleFactor());
                item.setScaleY(item.getScaleY() * detector.getScaleFactor());
                return true;
            }
        });
        item.setOnTouchListener(new View.OnTouchListener() {
            // Raw coordinates, since the item moves under the finger.
            float lastX;
            float lastY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event before the switch, so a two-finger move both
                // scales and drags the item.
                if (textScaling) scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        // moved is reset on each touch, so a plain tap never calls the edit
                        // callbacks.
                        moved = false;
                        select(v);
                        listener.onItemSelected(v, type);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!moved) {
                            moved = true;
                            listener.onItemEditStarted(type);
                        }
                        // The raw delta is added to the translation, e.g. a finger going from raw
                        // x 100 to 130 adds 30.
                        v.setTranslationX(v.getTranslationX() + event.getRawX() - lastX);
                        v.setTranslationY(v.getTranslationY() + event.getRawY() - lastY);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Pairs with onItemEditStarted, so both fire only for touches that moved.
                        if (moved) listener.onItemEditEnded(type);
                        break;
                }
                // Returning true keeps the whole gesture on this item and keeps the editor's click
                // listener from firing.
                return true;
            }
        });
    }

    public static class PhotoEditorBuilder {
        private final Context context;
        private final PhotoEditorView photoEditorView;
        /**
         * False unless setTextScaling(true) is called, so pinches are ignored by default.
         */
        private boolean textScaling;

        public PhotoEditorBuilder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.photoEditorView = photoEditorView;
        }

        /**
         * Lets a pinch scale the items.
         */
        public PhotoEditorBuilder setTextScaling(boolean textScaling) {
            this.textScaling = textScaling;
            return this;
        }

        public PhotoEditorController build() {
            // The builder's values are copied into final fields, so later builder calls do not
            // change a built controller.
            return new PhotoEditorController(this);
        }
    }
}
