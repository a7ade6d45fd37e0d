/*
 * Shows a fixed layout and has no logic of its own.
 */
package pl.melvodex.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.melvodex.android.R;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;

/**
 * Shown by MainActivity in place of a vote list whose first page came back empty.
 */
public class EmptyListFragment extends RoboSherlockFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null root, the layout's own layout_ attributes are not applied, and the container
        // gives the view default layout parameters when the fragment is added.
        return inflater.inflate(R.layout.fragment_empty_list, null);
    }
}
