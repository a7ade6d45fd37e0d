/*
 * Binds ConfirmDialog to the dialog_delete_vote_create layout; newInstance takes no arguments, and
 * OK does only what the caller's listener does.
 */
package pl.melvodex.android.ui.dialog;

import pl.melvodex.android.R;

/**
 * Asks before the voting being created is dropped. The OK listener (CreateVoteActivity) deletes
 * its photos, leaves the screen and dismisses the dialog itself.
 */
public class DeleteVoteCreateDialog extends ConfirmDialog {

    public static DeleteVoteCreateDialog newInstance() {
        return new DeleteVoteCreateDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_vote_create;
    }
}
