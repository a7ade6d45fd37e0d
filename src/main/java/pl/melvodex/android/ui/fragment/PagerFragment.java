/*
 * Shows one image loaded from a URL, with either vote up and down buttons or result percentages,
 * plus an optional place number. newInstance fills the fields, which onSaveInstanceState stores
 * and onCreate restores after recreation. onViewCreated fills the labels, starts the image load
 * and attaches the click listeners. Button and result visibility is settled only when the image
 * has loaded.
 */
package pl.melvodex.android.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.ui.view.MelvoDexImageView;

public class PagerFragment extends Fragment{
	
	private ImageLoader imageLoader = ImageLoader.getInstance();	
	/**
	 * True shows the vote buttons and hides the result frames; false hides the buttons and shows
	 * the results.
	 */
	private boolean buttonState;
	private String sentUrl;
	private long positiveValue;
	private long negativeValue;
	private MelvoDexImageView ivPagerImage;
	private ProgressBar progressBar;
	private ImageButton ibVoteUp;
	private ImageButton ibVoteDown;
	private TextView tvResultsNegative;
	private TextView tvResultsPositive;
	private TextView tvResultsPlace;
	/**
	 * Sentinel -1 passed as the positive value to hide the percentage results.
	 */
	public static final int DONT_SHOW_PERCENTAGES = -1;
	private int place;
	public static final int DONT_SHOW_PLACE = -1;
	private FrameLayout flResultsNegative;
	private FrameLayout flResultsPositive;
	private View.OnClickListener onVoteUpListener;
	private View.OnClickListener onVoteDownListener;
	/**
	 * The three click listeners are not saved in the state bundle, so after recreation they stay
	 * null unless the setters are called again before onViewCreated.
	 */
	private View.OnClickListener onVoteClickListener;

	/**
	 * Values are stored in fields rather than fragment arguments. After recreation only the five
	 * fields saved in onSaveInstanceState come back.
	 */
	public static PagerFragment newInstance(String sentUrl, boolean buttonState, long positive, long negative, int votePlace) {
		PagerFragment fragment = new PagerFragment();
		fragment.sentUrl = sentUrl;
		fragment.buttonState = buttonState;
		fragment.positiveValue = positive;
		fragment.negativeValue = negative;
		fragment.place = votePlace;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so the restored values are in place when the views are filled.
		retriveData(savedInstanceState);
		
	}
	
	private void retriveData(Bundle savedInstanceState) {
		// With no saved state the values passed to newInstance remain.
		if (savedInstanceState != null) {
			sentUrl = savedInstanceState.getString("sentUrl");
			buttonState = savedInstanceState.getBoolean("buttonState");
			positiveValue = savedInstanceState.getLong("positive");
			negativeValue = savedInstanceState.getLong("negative");
			place = savedInstanceState.getInt("place");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager, container, false);
		ivPagerImage = (MelvoDexImageView)v.findViewById(R.id.ivPagerImage);
		progressBar = (ProgressBar)v.findViewById(R.id.pgProgressBar);
		ibVoteUp = (ImageButton)v.findViewById(R.id.ibVoteUp);
		ibVoteDown = (ImageButton)v.findViewById(R.id.ibVoteDown);
		tvResultsNegative = (TextView)v.findViewById(R.id.tvResultsNegative);
		tvResultsPositive = (TextView)v.findViewById(R.id.tvResultsPositive);
		tvResultsPlace = (TextView)v.findViewById(R.id.tvResultsPlace);
		flResultsNegative = (FrameLayout)v.findViewById(R.id.flResultsNegative);
		flResultsPositive = (FrameLayout)v.findViewById(R.id.flResultsPositive);

		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The percentage text is set unless positiveValue is DONT_SHOW_PERCENTAGES. For example,
		// 60 and 40 become "60%" and "40%".
		if (positiveValue != DONT_SHOW_PERCENTAGES || positiveValue != DONT_SHOW_PERCENTAGES) {
			tvResultsNegative.setText(Long.toString(negativeValue)+"%");
			tvResultsPositive.setText(Long.toString(positiveValue)+"%");
		}
		if (place != DONT_SHOW_PLACE) {
			tvResultsPlace.setText(Integer.toString(place));
		}

		// Text is filled in before the load starts, but visibility is decided only in
		// onLoadingComplete, so buttons and results appear together with the image.
		imageLoader.displayImage(sentUrl, ivPagerImage, AppConfig.IMAGE_LOADER_DEFAULT, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
				ivPagerImage.setVisibility(View.GONE);
				ibVoteUp.setVisibility(View.GONE);
				ibVoteDown.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
				ivPagerImage.setVisibility(View.VISIBLE);
				if (buttonState){
					ibVoteUp.setVisibility(View.VISIBLE);
					ibVoteDown.setVisibility(View.VISIBLE);
					flResultsNegative.setVisibility(View.GONE);
					flResultsPositive.setVisibility(View.GONE);
				} else {
					ibVoteUp.setVisibility(View.GONE);
					ibVoteDown.setVisibility(View.GONE);
					// With buttons hidden, the result frames appear only when percentages were
					// given.
					if (positiveValue != DONT_SHOW_PERCENTAGES || positiveValue != DONT_SHOW_PERCENTAGES) {
						flResultsNegative.setVisibility(View.VISIBLE);
						flResultsPositive.setVisibility(View.VISIBLE);
					}
				}
				
				if (place != DONT_SHOW_PLACE) {
					tvResultsPlace.setVisibility(View.VISIBLE);
				} else {
					tvResultsPlace.setVisibility(View.GONE);
				}

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
								
			}
		});

		// The listeners are read at this point, so a setter called after onViewCreated does not
		// reach the views.
		ivPagerImage.setOnClickListener(onVoteClickListener);
		ibVoteUp.setOnClickListener(onVoteUpListener);
		ibVoteDown.setOnClickListener(onVoteDownListener);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in retriveData.
		outState.putBoolean("buttonState", buttonState);
		outState.putString("sentUrl", sentUrl);
		outState.putLong("positive", positiveValue);
		outState.putLong("negative", negativeValue);
		outState.putInt("place", place);
	}
	
	/**
	 * Call before the view is created; the listener is attached in onViewCreated.
	 */
	public void setVoteClickListener(View.OnClickListener onVoteClickListener) {
		this.onVoteClickListener = onVoteClickListener;
	}

	public void setVoteUpListener(View.OnClickListener onVoteUpListener) {
		this.onVoteUpListener = onVoteUpListener;
	}

	public void setVoteDownListener(View.OnClickListener onVoteDownListener) {
		this.onVoteDownListener = onVoteDownListener;
	}
}
