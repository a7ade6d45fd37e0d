/*
 * A ConfirmDialog whose OK first removes the photo: the edited image through the ContentResolver,
 * then the taken file from disk. Only after both deletions does it run the listener and dismiss
 * itself.
 */
package pl.melvodex.android.ui.dialog;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;

import pl.melvodex.android.R;

/**
 * Asks before the photo shown in PreviewActivity is dropped. OK deletes the photo files, runs the
 * listener (which goes back to the camera for the same vote) and closes the dialog.
 */
public class DeletePhotoDialog extends ConfirmDialog {

    private Context context;
    private Uri editedPhotoURI;
    private String takenPhotoURL;

    /**
     * editedPhotoURI is the content:// image of the photo editor, or null when the photo was not
     * edited. takenPhotoURL is a file:// URL. voteId belongs to the listener's return to the camera;
     * the dialog itself does not need it.
     */
    public static DeletePhotoDialog newInstance(Context context, Uri editedPhotoURI, String takenPhotoURL, long voteId) {
        DeletePhotoDialog dialog = new DeletePhotoDialog();
        dialog.context = context;
        dialog.editedPhotoURI = editedPhotoURI;
        dialog.takenPhotoURL = takenPhotoURL;
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_photo;
    }

    @Override
    protected void onOk(View view) {
        //  delete edited photo
        if (editedPhotoURI != null) {
            context.getContentResolver().delete(editedPhotoURI, null, null);
        }
        //  delete taken photo (after an edit takenPhotoURL is the content URI, which
        //  names no file, so nothing more is deleted)
        new File(Uri.parse(takenPhotoURL).getPath()).delete();

        // The files are already gone when the listener runs, since the listener leaves for the
        // camera.
        super.onOk(view);
        dismiss();
    }
}
