package pl.melvodex.android.ui.activity.base;

public abstract class RoboSherlockFragment extends com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment {}
