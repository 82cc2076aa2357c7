/*
 * Builds and shows the app's dialogs: option rows, confirm dialogs, a sliding option picker, a
 * sticker preview and one shared progress dialog. createOptionView makes the rows that
 * showConfirmDialog and showOptionPicker stack into their options container, where a view tagged
 * "cancel" is rewired to close its dialog. The static currentDialog holds the progress dialog, so
 * showProgressDialog, updateProgressText, dismissProgressDialog and showCloseDialog all act on it,
 * while the other dialogs are only returned to the caller. Every method touches views, so calls
 * belong on the main thread.
 */
package io.dorrolor.stickery.Utils;

import android.animation.Animator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.StickeryApp;

public class DialogHelper {

    /**
     * The shared progress dialog; showProgressDialog reuses it while it is showing instead of
     * stacking a second one.
     */
    private static Dialog currentDialog;

    /**
     * Colors the row text by optionType: 0 near-black, 1 red, 2 grey and tagged "cancel", 3 blue,
     * 4 grey without the tag. Any other value keeps the layout's color.
     */
    public static View createOptionView(String optionValue, int optionType, View.OnClickListener onClickListener){
        LayoutInflater layoutInflater = LayoutInflater.from(StickeryApp.getAppContext());
        // With a null parent the root's layout_ attributes are not applied; the container that
        // adds this view later gives it default parameters.
        View optionView = layoutInflater.inflate(R.layout.option_item, null);

        TextView optionValueTextView;

        optionValueTextView = optionView.findViewById(R.id.optionItemValue);
        optionValueTextView.setText(optionValue);

        if(optionType == 0){
            optionValueTextView.setTextColor(Color.parseColor("#181818"));
        } else if(optionType == 1){
            optionValueTextView.setTextColor(Color.parseColor("#FF3B3B"));
        } else if(optionType == 2){
            optionValueTextView.setTextColor(Color.parseColor("#A5A5A5"));
            // showConfirmDialog and showOptionPicker look for this tag on the views they receive.
            optionValueTextView.setTag("cancel");
        } else if(optionType == 3){
            optionValueTextView.setTextColor(Color.parseColor("#1A83DB"));
        } else if(optionType == 4){
            optionValueTextView.setTextColor(Color.parseColor("#A5A5A5"));
        }

        optionValueTextView.setOnClickListener(onClickListener);

        return optionView;
    }

    /**
     * Clears currentDialog after dismissing, so it keeps no closed activity alive; later calls
     * create a new one.
     */
    public static void dismissProgressDialog(){
        if(currentDialog != null){
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Closes the shared dialog if it is showing, then shows a confirm dialog titled with text and
     * holding one grey close option. The new dialog is not stored in currentDialog, so
     * dismissProgressDialog leaves it open. Any exception is swallowed.
     */
    public static void showCloseDialog(Context context, String text){

        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }

        try {
            View closeOption = createOptionView(context.getResources().getString(R.string.close), 2, null);
            showConfirmDialog(context, text, null,closeOption);
        } catch(Exception e){

        }
    }

    /**
     * A non-null name fills the second text view and shrinks the title to 16sp at 70% opacity;
     * otherwise the name view is removed from the layout. Actions are appended in order, so none
     * may already have a parent, since adding such a view throws.
     */
    public static Dialog showConfirmDialog(Context context,
                                          String title, String name,
                                          View... actions){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.titleDialog);
        dialogTitle.setText(title);

        TextView dialogName = dialog.findViewById(R.id.nameDialog);

        if(name != null){
            dialogName.setText(name);

            dialogTitle.setTextSize(16);
            dialogTitle.setAlpha(0.7f);
        } else {
            dialogName.setVisibility(View.GONE);
        }

        LinearLayout actionsView = dialog.findViewById(R.id.optionsContainer);

        // A view tagged "cancel" loses any listener it had and now only dismisses this dialog.
        for(final View view : actions){
            actionsView.addView(view);

            if(view.getTag() != null && view.getTag().equals("cancel")){
                view.setOnClickListener(cview -> {
                    dialog.dismiss();
                });
            }
        }

        dialog.show();

        Window window = dialog.getWindow();

        // The transparent background leaves only what the layout draws. Width fills the screen and
        // height wraps the content.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    public static void showLoadingDialog(Context context, String message){
        showProgressDialog(context, message, false);
    }

    /**
     * While the shared dialog is showing, only its text changes and no_circle is ignored.
     * Otherwise a new ProgressDialog replaces currentDialog, using loading_dialog_dark when
     * no_circle is true. Exceptions are swallowed silently.
     */
    public static void showProgressDialog(Context context, String message, boolean no_circle){
        try {
            if(currentDialog != null && currentDialog.isShowing()){
                updateProgressText(message);
            } else {
                currentDialog = new ProgressDialog(context);
                // The layout is set only after show because ProgressDialog installs its own
                // content when first shown, and that would replace a layout set earlier.
                currentDialog.show();

                if(no_circle){
                    currentDialog.setContentView(R.layout.loading_dialog_dark);
                } else {
                    currentDialog.setContentView(R.layout.loading_dialog);
                }

                TextView textView = currentDialog.findViewById(R.id.progressBarText);
                textView.setText(message);

                if(!message.equalsIgnoreCase("")){
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                currentDialog.setTitle("");
                // Back presses and outside taps do nothing; only dismissProgressDialog or
                // showCloseDialog closes it.
                currentDialog.setCancelable(false);
            }
        } catch(Exception e){
        }
    }

    /**
     * Full-screen dialog whose options panel slides up from below. A tap on the backdrop or on a
     * view tagged "cancel" slides the panel down and then dismisses. Other options keep their own
     * listeners and can close the returned dialog themselves.
     */
    public static Dialog showOptionPicker(Context context, View... options){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.option_picker);
        RelativeLayout parentDialog = dialog.findViewById(R.id.parentDialog);

        LinearLayout actionsView = dialog.findViewById(R.id.optionsContainer);

        // Hides the panel by moving it down 38dp per option plus 60dp; for example, 3 options give
        // 114 + 60 = 174dp. setStartDelay(0) is needed because the view's animator keeps the 200ms
        // delay set by the show animation. Dismissing on both end and cancel closes the dialog
        // even when the slide is interrupted.
        View.OnClickListener onClickListener = view -> {

            //Hide Animation
            actionsView.animate().translationY(AppUtils.dpToPx(options.length * 38) + AppUtils.dpToPx(60.0f))
                    .setDuration(200)
                    .setStartDelay(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();

        };

        for(final View view : options){
            actionsView.addView(view);

            if(view.getTag() != null && view.getTag().equals("cancel")){
                view.setOnClickListener(onClickListener);
            }

        }

        //Show Animation
        actionsView.animate().translationY(AppUtils.dpToPx(options.length * 38) + AppUtils.dpToPx(60.0f)).setDuration(0).start();

        // The line above first jumps the panel, with zero duration, to the hidden offset. This
        // call then waits 200ms and slides the panel over 200ms to 15dp above its laid-out
        // position.
        actionsView.animate().translationY(AppUtils.dpToPx(-15.0f)).setDuration(200).setStartDelay(200).start();

        parentDialog.setOnClickListener(onClickListener);

        dialog.show();
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Filling the screen in both directions lets the backdrop cover everything and catch
            // outside taps.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        return dialog;
    }

    /**
     * Shows one sticker; bitmap may be null, leaving the layout's default image. The options button
     * keeps its space when hidden, since INVISIBLE is used, not GONE.
     */
    public static Dialog showStickerDialog(Context context, Sticker sticker, Bitmap bitmap, boolean hide_option_btn, View.OnClickListener clickListener){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sticker_dialog);

        Button optionsBtn = dialog.findViewById(R.id.optionsButton);
        ImageView closeBtn = dialog.findViewById(R.id.closeButton);
        ImageView stickerImageView = dialog.findViewById(R.id.stickerImage);

        if(hide_option_btn){
            optionsBtn.setVisibility(View.INVISIBLE);
        } else {
            optionsBtn.setVisibility(View.VISIBLE);
        }

        //Show or Hide Tray Icon
        View trayIcon = dialog.findViewById(R.id.tray_icon);
        // The marker shows when realmGet$is_tray_icon() is true. INVISIBLE keeps its space, so the
        // layout does not shift.
        if(sticker.realmGet$is_tray_icon()) {
            trayIcon.setVisibility(View.VISIBLE);
        } else {
            trayIcon.setVisibility(View.INVISIBLE);
        }

        if(bitmap != null){
            stickerImageView.setImageBitmap(bitmap);
        }

        closeBtn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // A null clickListener leaves the options button doing nothing.
        optionsBtn.setOnClickListener(clickListener);

        dialog.show();

        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /**
     * Acts only on a showing shared dialog; with none showing the call is ignored. An empty
     * message hides the text view, and message must not be null.
     */
    public static void updateProgressText(String message){
        if(currentDialog != null && currentDialog.isShowing()){
            TextView textView = currentDialog.findViewById(R.id.progressBarText);
            if(!message.equalsIgnoreCase("")){
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            textView.setText(message);
        }
    }

}
