/*
 * Bottom sheet that offers bundled ornament images and emoji in one grid and hands the chosen one
 * to a listener. setupDialog inflates the sheet, makes it dismiss when it is swiped hidden, and
 * fills a six-column grid. Ornaments come first, two columns wide, followed by one-column emoji. A
 * tap reports either the ornament's bitmap or the emoji string, with null for the other, then
 * closes the sheet.
 */
package io.dorrolor.stickery.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorController;
import io.dorrolor.stickery.c.StickerCatalog;

import java.util.ArrayList;

public class OrnamentsDialog extends BottomSheetDialogFragment {

    private OrnamentListener listener;

    /**
     * Dragging the sheet fully down only hides it, so dismiss is called here to remove the
     * fragment as well.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {}
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.studio_ornaments_fragment, null);
        dialog.setContentView(contentView);
        // The content's parent is the bottom-sheet container, and its CoordinatorLayout params
        // carry the sheet behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        RecyclerView rvEmoji = contentView.findViewById(R.id.rvEmoji);
        GridLayoutManager grid = new GridLayoutManager(getActivity(), 6);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Positions 0 to size-1 are ornaments and take 2 of 6 spans, giving three per row;
                // emoji take 1 span, giving six per row.
                return pos <= StickerCatalog.studioOrnaments().size() - 1 ? 2 : 1;
            }
        });
        rvEmoji.setLayoutManager(grid);
        rvEmoji.setAdapter(new OrnamentsAdapter());
    }

    public void setOnOrnamentChosenListener(OrnamentListener listener) {
        this.listener = listener;
    }

    public class OrnamentsAdapter extends RecyclerView.Adapter<OrnamentsAdapter.OrnamentViewHolder> {

        /**
         * Set when the adapter is constructed in setupDialog, so the activity must already be
         * attached at that point.
         */
        ArrayList<String> emojis = PhotoEditorController.getEmojiNames(getActivity());
        ArrayList<StudioItem> ornaments = StickerCatalog.studioOrnaments();

        @Override
        public int getItemCount() {
            // Ornaments fill positions 0 to n-1 and emoji follow; for example, 4 ornaments and 10
            // emoji give 14 items.
            return emojis.size() + ornaments.size();
        }

        @Override
        public void onBindViewHolder(OrnamentViewHolder holder, int position) {
            if (position <= ornaments.size() - 1) {
                // Holders are reused, so on each bind the view not in use is cleared.
                holder.emojiText.setText("");
                // The ornament image is looked up by drawable resource name inside the app's own
                // package.
                holder.ornamentImage.setImageResource(getActivity().getResources().getIdentifier(ornaments.get(position).item_image, "drawable", getActivity().getApplicationInfo().packageName));
            } else {
                holder.ornamentImage.setImageBitmap(null);
                // Example: with 4 ornaments, position 6 shows the emoji at index 2.
                holder.emojiText.setText(emojis.get(position - ornaments.size()));
            }
        }

        @Override
        public OrnamentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ornament_item, parent, false);
            return new OrnamentViewHolder(view);
        }

        class OrnamentViewHolder extends RecyclerView.ViewHolder {

            TextView emojiText;
            ImageViewButton ornamentImage;

            OrnamentViewHolder(View itemView) {
                super(itemView);
                emojiText = itemView.findViewById(R.id.emoji);
                ornamentImage = itemView.findViewById(R.id.ornament);
                itemView.setOnClickListener(this::onItemClicked);
            }

            private void onItemClicked(View view) {
                if (listener != null) {
                    if (getAdapterPosition() <= ornaments.size() - 1) {
                        // Takes the bitmap from the drawable that onBindViewHolder set for
                        // ornament positions.
                        listener.onOrnamentChosen(null, ((BitmapDrawable) ornamentImage.getDrawable()).getBitmap());
                    } else {
                        listener.onOrnamentChosen(emojis.get(getAdapterPosition() - ornaments.size()), null);
                    }
                }
                // Closes the sheet even when no listener is set.
                dismiss();
            }
        }
    }

    public interface OrnamentListener {
        public void onOrnamentChosen(String emoji, Bitmap image);
    }
}
