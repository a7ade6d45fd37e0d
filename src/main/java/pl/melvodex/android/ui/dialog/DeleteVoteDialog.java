/*
 * Binds ConfirmDialog to the dialog_delete_vote layout; newInstance takes no arguments, and OK
 * does only what the caller's listener does.
 */
package pl.melvodex.android.ui.dialog;

import pl.melvodex.android.R;

/**
 * Asks before one of the user's votings is deleted. The OK listener (MyVotingsFragment) sends the
 * delete request; its response listener dismisses the dialog.
 */
public class DeleteVoteDialog extends ConfirmDialog {

    public static DeleteVoteDialog newInstance() {
        return new DeleteVoteDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_vote;
    }
}
