/*
 * Extends ConfirmDialog with a "don't ask again" check box. onCreateView first takes the parent's
 * view, which already has OK and Cancel wired. It then shows or hides the box and records a tick
 * through UserDataStore, using the Context given to newInstance.
 */
package pl.melvodex.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pl.melvodex.android.R;
import pl.melvodex.android.ui.utils.UserDataStore;

/**
 * Asks before a vote for a tapped photo is sent. The OK listener sends the vote and leaves the
 * dialog open; the caller dismisses it when the response arrives.
 */
public class VoteQuestionDialog extends ConfirmDialog {

    private Context context;
    private boolean showDontAskAgain;

    /**
     * With showDontAskAgain the dialog offers a "don't ask again" box. Ticking it turns the question
     * off for good (UserDataStore); later votes are sent without asking.
     */
    public static VoteQuestionDialog newInstance(Context context, boolean showDontAskAgain) {
        VoteQuestionDialog dialog = new VoteQuestionDialog();
        dialog.context = context;
        dialog.showDontAskAgain = showDontAskAgain;
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_vote_question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates dialog_vote_question and wires its buttons, so the check box is
        // looked up in that same view and the layout must contain cbDontAskAgain.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        CheckBox cbDontAskAgain = (CheckBox) v.findViewById(R.id.cbDontAskAgain);
        // GONE hides the box and frees its space; the listener is still set, but the user cannot
        // tick a hidden box.
        cbDontAskAgain.setVisibility(showDontAskAgain ? View.VISIBLE : View.GONE);
        cbDontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // There is no way back: unticking does not turn the question on again.
                if (isChecked) {
                    // The setting is written as soon as the box is ticked, even if the user then
                    // taps Cancel.
                    UserDataStore.disableShowQuestionDialog(context);
                }
            }
        });
        return v;
    }
}
