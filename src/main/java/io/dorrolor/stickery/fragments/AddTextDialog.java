/*
 * Shows a full-screen, transparent dialog with one text field, prefilled from its arguments, and
 * passes the entered text to a listener. showWithText stores the starting text in the arguments
 * bundle and shows the fragment; onViewCreated reads it back, puts the cursor at the end and opens
 * the keyboard. The keyboard's Done key and the done button both go through onDoneClicked, which
 * hides the keyboard, dismisses the dialog and reports the text only when it is non-empty.
 */
package io.dorrolor.stickery.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dorrolor.stickery.R;

public class AddTextDialog extends DialogFragment {

    public static final String TAG = AddTextDialog.class.getSimpleName();
    private InputMethodManager inputMethodManager;
    private EditText inputEdit;
    private TextView doneButton;
    private TextInputListener listener;

    public interface TextInputListener {
        void onTextSubmitted(String inputText);
    }

    /**
     * Without a listener the submitted text is dropped, since onDoneClicked checks for null before
     * calling it.
     */
    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    public static AddTextDialog show(@NonNull AppCompatActivity activity) {
        // Opens with an empty field.
        return showWithText(activity, "");
    }

    public static AddTextDialog showWithText(@NonNull AppCompatActivity activity, @NonNull String text) {
        Bundle args = new Bundle();
        // The same key is read back in onViewCreated, so the two must match.
        args.putString("extra_input_text", text);

        AddTextDialog fragment = new AddTextDialog();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.studio_text_fragment, container, false);
    }

    @Override
    public void onStart() {
        // The dialog window exists by now, so the full-screen size and transparent background
        // replace the default dialog frame.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputEdit = view.findViewById(R.id.add_text_edit_text);
        // Makes the keyboard's action key a Done key, which onEditorAction treats as submit.
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputMethodManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        doneButton = view.findViewById(R.id.add_text_done_tv);

        inputEdit.requestFocus();
        inputEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        inputEdit.setText(getArguments().getString("extra_input_text"));
        // Puts the cursor after the prefilled text; for example, "abc" gives selection 3.
        inputEdit.setSelection(inputEdit.getText().length());
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

        doneButton.setOnClickListener(v -> onDoneClicked(v));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false so the system handles them as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onDoneClicked(v);
            return true;
        }
        return false;
    }

    private void onDoneClicked(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // The text is read after dismissing; inputEdit still holds its content.
        dismiss();
        String inputText = inputEdit.getText().toString();
        // An empty field sends nothing, but whitespace-only text is passed on, because isEmpty
        // only checks the length.
        if (!TextUtils.isEmpty(inputText)) {
            if (listener != null) {
                listener.onTextSubmitted(inputText);
            }
        }
    }

}
