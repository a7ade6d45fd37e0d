/*
 * A title-less dialog that only inflates dialog_vote_list_loading and holds no state, so showing
 * and dismissing it are left to the caller.
 */
package pl.melvodex.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import pl.melvodex.android.R;

/**
 * Shown while a vote is being sent. The caller dismisses it when the response arrives.
 */
public class VoteListLoadingDialog extends DialogFragment {

    public static VoteListLoadingDialog newInstance() {
        return new VoteListLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title request must come before the dialog's content is set, which happens after
        // this view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_vote_list_loading, container, false);
    }
}
