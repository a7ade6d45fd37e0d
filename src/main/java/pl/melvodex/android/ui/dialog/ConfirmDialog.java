/*
 * Base for yes/no dialogs. A subclass names its layout through getLayoutId; onCreateView inflates
 * that layout and wires its OK and Cancel buttons. OK goes through onOk, so a subclass can act
 * before or after the listener runs.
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
 * A question with OK and Cancel. Cancel dismisses; OK runs the listener set last by setOnOkClick
 * and leaves closing to it, unless a subclass closes the dialog itself.
 */
public abstract class ConfirmDialog extends DialogFragment {

    /**
     * Must be set before the user taps OK, since onOk calls it directly.
     */
    private View.OnClickListener onOkClick;

    public void setOnOkClick(View.OnClickListener onOkClick) {
        this.onOkClick = onOkClick;
    }

    protected abstract int getLayoutId();

    protected void onOk(View view) {
        onOkClick.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which happens
        // only after this view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(getLayoutId(), container, false);

        // Every layout used here must contain btnDialogOk and btnDialogCancel, because
        // findViewById returns null for a missing id.
        v.findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOk(view);
            }
        });
        v.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
}
