/*
 * A title-less progress dialog whose text follows statusId. updateStatus stores a string resource
 * id and sets it on the TextView once that view exists, and onCreateView applies any stored id.
 * Because of this, show() and updateStatus may be called in either order.
 */
package pl.melvodex.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import pl.melvodex.android.R;

/**
 * Progress dialog of the voting creation steps. CreateVoteActivity shows it once and then reports
 * each step through updateStatus.
 */
public class LoadingDialog extends DialogFragment {

    /**
     * 0 means no step was reported yet; the layout's default text stays.
     */
    private int statusId;
    /**
     * Null until onCreateView runs, which is why updateStatus checks it.
     */
    private TextView tvDialogMessage;

    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    /**
     * May run right after show(), before the view exists. The id is kept and shown once the view
     * is created.
     */
    public void updateStatus(int stringResId) {
        statusId = stringResId;
        if (tvDialogMessage != null) {
            tvDialogMessage.setText(statusId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_loading, container, false);
        tvDialogMessage = (TextView) v.findViewById(R.id.tvDialogMessage);
        // An id stored before the view existed is shown now, for example a step reported right
        // after show().
        if (statusId != 0) {
            tvDialogMessage.setText(statusId);
        }
        return v;
    }

    /**
     * CreateVoteActivity also calls this when the dialog was never shown or is already gone. Such
     * a dialog belongs to no FragmentManager, so there is nothing to remove.
     */
    @Override
    public void dismiss() {
        // getFragmentManager() is null while the fragment is not added, so the call is skipped
        // instead of reaching DialogFragment.dismiss.
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }
}
