/*
 * Binds ConfirmDialog to the dialog_delete_vote_photo layout; newInstance takes no arguments, and
 * OK does only what the caller's listener does.
 */
package pl.melvodex.android.ui.dialog;

import pl.melvodex.android.R;

/**
 * Asks before one photo is removed from the voting being created. The OK listener
 * (CreateVoteActivity) removes the photo and dismisses the dialog itself.
 */
public class DeleteVotePhotoDialog extends ConfirmDialog {

    public static DeleteVotePhotoDialog newInstance() {
        return new DeleteVotePhotoDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_vote_photo;
    }
}
