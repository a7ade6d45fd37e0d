package pl.melvodex.android.ui.activity.base;

public class RoboSherlockFragmentActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {}
