/*
 * Shows a freshly taken camera photo for a vote, lets the user edit it in the Feather editor,
 * optionally stamps a chosen brand icon onto it, and stores it as one of the vote's photos. The
 * current photo is tracked by takenPhotoURL and editedPhotoURI. Each file write or accepted edit
 * first deletes the files those fields name through deleteAllCurrentPhotosFromMemory, so only the
 * newest version stays on disk. addPhotoToDatabase clears both fields once the photo is stored, so
 * the cleanup in onDestroy then deletes nothing. After the image loader displays the photo, its
 * listener positions the edit button and the brand icon over the photo's on-screen area.
 */
package pl.melvodex.android.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.aviary.android.feather.FeatherActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.base.BaseActivity;
import pl.melvodex.android.ui.adapter.MarkAdapter;
import pl.melvodex.android.ui.dialog.DeletePhotoDialog;
import pl.melvodex.android.ui.utils.AppTools;
import pl.melvodex.android.ui.utils.MixPanelTools;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class PreviewActivity extends BaseActivity {

    /**
     * Sentinel for selectedBrandId. Brand choices are list positions 0 and up, so -1 never
     * collides with a real choice.
     */
    public static final int NO_BRAND = -1;

    /**
     * Request code given to startActivityForResult for the editor; onActivityResult ignores
     * results with any other code.
     */
    public static final int ACTION_REQUEST_FEATHER = 123;

    @InjectView(R.id.btnCreateVote)
    private Button btnCreateVote;
    @InjectView(R.id.btnAddAnotherPhoto)
    private Button btnAddAnotherPhoto;

    @InjectView(R.id.btnEdit)
    private ImageButton btnEdit;
    @InjectView(R.id.ivBrand)
    private ImageView ivBrand;

    @InjectView(R.id.btnSetMark)
    private ImageButton btnSetMark;
    @InjectView(R.id.rlDropDownContainer)
    private RelativeLayout rlDropDownContainer;
    @InjectView(R.id.etMarks)
    private EditText etMarks;
    @InjectView(R.id.lvDropDownList)
    private ListView lvDropDownList;

    @InjectView(R.id.ivTakenPhoto)
    private ImageView ivTakenPhoto;

    private MarkAdapter markAdapter;
    private ImageLoader imageLoader;
    private Vote vote;
    private long voteId;
    private String waterMarkedPhotoURL;
    private String takenPhotoURL;
    /**
     * Content URI returned by the editor. It is non-null only between an accepted edit and the
     * next file write or storage.
     */
    private Uri editedPhotoURI;
    /**
     * State for the toggle in handleDropDownOptions; it must match the container's actual
     * visibility.
     */
    private boolean isDropDownVisible;
    /**
     * List position of the chosen brand. It is reset to NO_BRAND whenever the list is opened.
     */
    private int selectedBrandId = NO_BRAND;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Fills voteId from the intent on first launch or from the saved state on recreation, so
        // it has to run before the repository lookup below.
        retriveData(savedInstanceState);
        Log.d("QWERTY", "VOTE ID: " + voteId);
        vote = VotingRepository.getVoteForId(this, voteId);
        // The "PhotoURI" extra is a plain path; the prefix makes it a URL the image loader
        // accepts. On recreation this value is replaced a few lines below by the saved one.
        takenPhotoURL = "file://" + getIntent().getExtras().getString("PhotoURI");
        imageLoader = ImageLoader.getInstance();

        if (savedInstanceState == null) {
            // Runs only on first creation. The crop deletes the file the intent names, so after
            // recreation the restored takenPhotoURL is used instead.
            adjustPhotoSize();
        } else {    //  recreated: the photo and edit that onDestroy kept
            takenPhotoURL = savedInstanceState.getString("takenPhotoURL");
            editedPhotoURI = savedInstanceState.getParcelable("editedPhotoURI");
        }
        setupButtons();
        setupEditTextView();
        setupDropDownList();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_preview);
    }

    private void retriveData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            voteId = getIntent().getExtras().getLong("voteID");
        } else {
            voteId = savedInstanceState.getLong("voteID");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so the photo-count check behind btnAddAnotherPhoto works on the
        // current list.
        vote = VotingRepository.getVoteForId(this, voteId);
        // Also refreshes the display after an edit that the editor reported as unchanged, because
        // onActivityResult runs before onResume.
        setupPreview();
        btnEdit.setVisibility(View.VISIBLE);
    }

    private void adjustPhotoSize() {

        Bitmap takenImageBitmap = BitmapFactory.decodeFile(takenPhotoURL.substring(7));
        // The centred square of the shorter side, for either orientation. For a 2448x3264 photo,
        // yPosition = (3264 - 2448) / 2 = 408, so rows 408 to 2855 are kept.
        int side = Math.min(takenImageBitmap.getWidth(), takenImageBitmap.getHeight());
        int xPosition = (takenImageBitmap.getWidth() - side) / 2;
        int yPosition = (takenImageBitmap.getHeight() - side) / 2;
        //  crop to a square and scale it to 1200x1200
        Bitmap croppedBitmap = Bitmap.createBitmap(takenImageBitmap, xPosition, yPosition, side, side);
        Bitmap result = croppedBitmap;

        // Skips the second bitmap when the square is already 1200 wide. A 2448 square is scaled
        // down, and anything under 1200 is scaled up.
        if (croppedBitmap.getWidth() != 1200) {
            result = Bitmap.createScaledBitmap(croppedBitmap, 1200, 1200, true);
        }
        // Writing the result also deletes the original camera file, because takenPhotoURL still
        // names it when the cleanup runs.
        updateNewBitmapDirectory(result);
    }

    /**
     * Saves the bitmap as a quality-100 JPEG in a new file from AppTools.getOutputMediaFile,
     * deletes the previous photo files, and makes the new file the current photo.
     */
    private void updateNewBitmapDirectory(Bitmap mergedBitmaps) {

        try {

            File photo = AppTools.getOutputMediaFile();
            FileOutputStream outStream = new FileOutputStream(photo);
            try {
                mergedBitmaps.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            } finally {
                // Closing in finally releases the stream even if compress or flush throws. The
                // exception then reaches the catches below, and the fields stay unchanged.
                outStream.close();
            }
            // Must run before the fields are reassigned, because it deletes whatever takenPhotoURL
            // and editedPhotoURI name at this moment.
            deleteAllCurrentPhotosFromMemory();
            waterMarkedPhotoURL = "file://" + photo.getAbsolutePath();
            takenPhotoURL = waterMarkedPhotoURL;
            // The edited content is now folded into the new file and was just deleted, so nothing
            // is left for this URI to name.
            editedPhotoURI = null;

        } catch (FileNotFoundException e) {
            Log.d("ABC", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("ABC", "Error accessing file: " + e.getMessage());
        }
    }

    private void setupPreview() {
        // The listener places btnEdit and ivBrand only after the image is displayed, because it
        // needs the displayed scale.
        imageLoader.displayImage(takenPhotoURL, ivTakenPhoto, AppConfig.IMAGE_LOADER_DEFAULT, new ImageLoadingListener());      //  display taken photo
    }

    private void setupButtons() {
        btnCreateVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // etMarks holds the chosen brand's name, or is empty after resetBrand. The same
                // text goes to the Mixpanel helper and to Google Analytics.
                MixPanelTools.trackChosenMark(getMixpanel(), etMarks.getText().toString());
                EasyTracker easyTracker = EasyTracker.getInstance(PreviewActivity.this);
                easyTracker.send(MapBuilder.createEvent("Chosen brand", etMarks.getText().toString(), "", null).build());
                // The merge must come before storing: it writes a new file and points
                // takenPhotoURL at it, so addPhotoToDatabase saves the stamped version.
                mergeWaterMarkWithPhoto();      //  merge watermark if brand is selected
                Intent intent = new Intent(PreviewActivity.this, CreateVoteActivity.class);
                intent.putExtra("voteID", voteId);
                addPhotoToDatabase();
                startActivity(intent);
                finish();
            }
        });
        btnAddAnotherPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixPanelTools.trackChosenMark(getMixpanel(), etMarks.getText().toString());
                EasyTracker easyTracker = EasyTracker.getInstance(PreviewActivity.this);
                easyTracker.send(MapBuilder.createEvent("Chosen brand", etMarks.getText().toString(), "", null).build());
                // A photo is added only while the vote holds fewer than two, so this button never
                // brings the total above two. A null list also shows the limit toast.
                if (vote.getPhotoList() != null && vote.getPhotoList().size() < 2) {
                    mergeWaterMarkWithPhoto();      //  merge watermark if brand is selected
                    addPhotoToDatabase();
                    Toast.makeText(PreviewActivity.this, getString(R.string.toast_photoAdded), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PreviewActivity.this, CameraActivity.class);
                    intent.putExtra("voteID", voteId);
                    // With CLEAR_TOP, an existing CameraActivity in the task is brought forward
                    // and the activities above it are removed, instead of stacking a new camera
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(PreviewActivity.this, getString(R.string.toast_photosLimitReached), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {	//	edit photo button
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(PreviewActivity.this, FeatherActivity.class);
                // After a previous edit this is the editor's content URI, so edits can be applied
                // one after another.
                newIntent.setData(Uri.parse(takenPhotoURL));    //  send uri to feather

                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());    //  settings related with feather edit tools (crop, brightness...)
                newIntent.putExtra("output-quality", 85);

                newIntent.putExtra("tools-list", new String[] {
                        "ADJUST", "BRIGHTNESS", "SHARPNESS", "TEXT", "COLORTEMP", "CONTRAST", "CROP"
                });

                newIntent.putExtra("effect-enable-fast-preview", true);
                newIntent.putExtra("max-image-size", 800);

                newIntent.putExtra("hide-exit-unsave-confirmation", true);

                newIntent.putExtra("tools-vibration-disabled", false);

                newIntent.putExtra("save-on-no-changes", true);
                startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
            }
        });

        btnSetMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and the text field share this one toggle.
                handleDropDownOptions();
            }
        });
    }

    private void setupEditTextView() {
        etMarks.setTextColor(getResources().getColor(R.color.gray555555));
        // A null key listener stops keyboard input, so the text only comes from the list; taps
        // still reach the click listener below.
        etMarks.setKeyListener(null);

        etMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDropDownOptions();
            }
        });
    }

    private void handleDropDownOptions() {
        // Opens only when the list is closed and the adapter has items; every other case closes
        // it. Opening clears the current brand, so the user either picks again or ends with none.
        if (!isDropDownVisible && markAdapter.getCount() != 0) {
            rlDropDownContainer.setVisibility(View.VISIBLE);
            isDropDownVisible = true;
            resetBrand();
        } else {
            rlDropDownContainer.setVisibility(View.GONE);
            isDropDownVisible = false;
        }
    }

    private void resetBrand() {
        selectedBrandId = NO_BRAND;
        etMarks.setText("");
        ivBrand.setVisibility(View.GONE);
    }

    private void setupDropDownList() {
        markAdapter = new MarkAdapter(this);
        lvDropDownList.setAdapter(markAdapter);

        lvDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      //  select brand
                // The list position is stored as the brand id. selectBitmap maps the same index to
                // the same drawable, so both switches must follow MarkAdapter's item order.
                etMarks.setText(markAdapter.getItem(position));
                selectedBrandId = position;
                switch (position) {
                    case 0: ivBrand.setImageResource(R.drawable.ic_asos);
                            ivBrand.setVisibility(View.VISIBLE);
                            break;
                    case 1: ivBrand.setImageResource(R.drawable.ic_bershka);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 2: ivBrand.setImageResource(R.drawable.ic_hm);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 3: ivBrand.setImageResource(R.drawable.ic_newlook);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 4: ivBrand.setImageResource(R.drawable.ic_pullbear);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 5: ivBrand.setImageResource(R.drawable.ic_stradivarius);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 6: ivBrand.setImageResource(R.drawable.ic_topshop);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    case 7: ivBrand.setImageResource(R.drawable.ic_zara);
                        ivBrand.setVisibility(View.VISIBLE);
                        break;
                    // Positions above 7 only hide the icon; selectedBrandId still keeps that
                    // position.
                    default: ivBrand.setVisibility(View.GONE);
                        break;
                }
                // The list is open at this point, so this call closes it.
                handleDropDownOptions();
            }
        });
    }

    private void mergeWaterMarkWithPhoto() {

        // With NO_BRAND the photo stays as it is, and the URL stored later is the unstamped one.
        if (selectedBrandId != NO_BRAND) {
            ContentResolver cr = this.getContentResolver();
            Bitmap waterMarkBitmap = selectBitmap(selectedBrandId);
            // An edited photo is a content URI, not a path, so it is read through the
            // ContentResolver.
            if (editedPhotoURI != null) {   //  photo was edited in feather
                try {
                    InputStream in = cr.openInputStream(editedPhotoURI);
                    Bitmap takenImageBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    Bitmap mergedBitmaps = mergeBitmaps(takenImageBitmap, waterMarkBitmap);
                    // Replaces the edited content with a new file; the cleanup inside removes the
                    // edited item through the ContentResolver.
                    updateNewBitmapDirectory(mergedBitmaps);

                } catch (FileNotFoundException e) {
                    Log.d("ABC", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("ABC", "Error accessing file: " + e.getMessage());
                }
            } else { //  photo was not edited in feather
                Bitmap takenImageBitmap = BitmapFactory.decodeFile(takenPhotoURL.substring(7));
                Bitmap mergedBitmaps = mergeBitmaps(takenImageBitmap, waterMarkBitmap);
                updateNewBitmapDirectory(mergedBitmaps);
            }
        }
    }

    /**
     * Decodes the drawable for the list index and scales it to a fixed 56x56 pixels without
     * filtering, so the stamp has the same pixel size on every photo.
     */
    private Bitmap selectBitmap(int selectedBrandId) {
        Bitmap waterMarkBitmap;
        switch (selectedBrandId) {
            case 0: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_asos);
                break;
            case 1: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bershka);
                break;
            case 2: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_hm);
                break;
            case 3: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_newlook);
                break;
            case 4: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pullbear);
                break;
            case 5: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stradivarius);
                break;
            case 6: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_topshop);
                break;
            case 7: waterMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_zara);
                break;
            default: waterMarkBitmap = null;
        }

        return Bitmap.createScaledBitmap(waterMarkBitmap, 56, 56, false);
    }

    private Bitmap mergeBitmaps(Bitmap takenImageBitmap, Bitmap waterMarkBitmap) {

        // The blank copy takes the photo's size and pixel config. The photo is then drawn
        // unchanged at 0,0 with the identity matrix.
        Bitmap bmOverlay = Bitmap.createBitmap(takenImageBitmap.getWidth(), takenImageBitmap.getHeight(), takenImageBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(takenImageBitmap, new Matrix(), null);
        // The icon's top-left corner sits 84 pixels in from the right and bottom edges, leaving a
        // 28-pixel margin around the 56-pixel icon. On a 1200x1200 photo it covers pixels 1116 to
        // 1171 on both axes.
        canvas.drawBitmap(waterMarkBitmap, takenImageBitmap.getWidth() - 84, takenImageBitmap.getHeight() - 84, null);
        return bmOverlay;
    }

    private void addPhotoToDatabase() {
        // Both branches set the same vote id and camera flag. The URI comes from takenPhotoURL
        // when it is set, and otherwise from the edited URI.
        Photo photo = new Photo();

        if (takenPhotoURL != null) {
            photo.setVotingID(voteId);
            photo.setFromCamera(true);
            photo.setUri(takenPhotoURL);
            // Keeps the in-memory list of the vote in step with the row written below.
            vote.getPhotoList().add(photo);
        } else {
            photo.setVotingID(voteId);
            photo.setFromCamera(true);
            photo.setUri(editedPhotoURI.toString());
            vote.getPhotoList().add(photo);
        }
        UserDataStore.userAddedPhotoFromCamera(this);
        PhotoRepository.insertOrUpdate(PreviewActivity.this, photo);
        editedPhotoURI = null;  //  stored now, so onDestroy must not delete it
        takenPhotoURL = null;
    }

    private void deleteAllCurrentPhotosFromMemory() {
        //  delete original photo (after an edit takenPhotoURL is the content URI, which names no
        //  file)
        if (takenPhotoURL != null) {
            new File(Uri.parse(takenPhotoURL).getPath()).delete();
        }
        //  delete edited photo
        if (editedPhotoURI != null) {
            // The edited item is removed through its provider rather than as a file path.
            getContentResolver().delete(editedPhotoURI, null, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes leave the current photo and its files
        // untouched.
        if (requestCode == ACTION_REQUEST_FEATHER) {
            if (resultCode == RESULT_OK) {
                deleteAllCurrentPhotosFromMemory(); //  drop previous photos before using the edited one
                editedPhotoURI = data.getData();
                // From here on, the preview, merge, storage and next edit all use the content URI.
                takenPhotoURL = editedPhotoURI.toString();

                //bitmap is modified
                Bundle extra = data.getExtras();
                if (extra != null) {
                    // The view is refreshed here only when the editor reports a changed bitmap.
                    // Otherwise onResume's setupPreview loads the new URI.
                    if (extra.getBoolean("bitmap-changed")) {
                        imageLoader.displayImage(takenPhotoURL, ivTakenPhoto, AppConfig.IMAGE_LOADER_DEFAULT, new ImageLoadingListener());
                    }
                }
            }
        }
    }

    /**
     * Positions btnEdit inside the top-right corner of the displayed photo and ivBrand inside its
     * bottom-right corner, as absolute margins in the RelativeLayout.
     */
    private class ImageLoadingListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            //  calculate layout params of takenPhoto
            int screenWidthInPx = AppTools.getScreenWidth(PreviewActivity.this);
            int screenHeightInPx = AppTools.getScreenHeight(PreviewActivity.this);
            // The margin and button sizes are in dp and the bar and icon sizes are in sp, all
            // converted to pixels for the margins below.
            int marginInPx = (int)AppTools.convertToPx(20, PreviewActivity.this);
            int buttonWidthInPx = (int)AppTools.convertToPx(48, PreviewActivity.this);
            int spinnerAndAcitonBarSizeInPx = (int)AppTools.convertSpToPx(96, PreviewActivity.this);
            int waterMarkSize = (int)AppTools.convertSpToPx(64, PreviewActivity.this);

            float[] f = new float[9];
            // The ImageView's matrix holds the scale applied to the drawable. Multiplying the
            // intrinsic size by it gives the shown size; for example, a 1200-pixel drawable at
            // scale 0.9 shows as 1080 pixels.
            ivTakenPhoto.getImageMatrix().getValues(f);

            final float scaleX = f[Matrix.MSCALE_X];
            final float scaleY = f[Matrix.MSCALE_Y];

            final int origW = ((ImageView) view).getDrawable().getIntrinsicWidth();
            final int origH = ((ImageView) view).getDrawable().getIntrinsicHeight();

            final int actW = Math.round(origW * scaleX);
            final int actH = Math.round(origH * scaleY);

            int marginLeftforButton;
            int marginTopforButton;

            int marginLeftforBrand;
            int marginTopforBrand;

            // For a photo taller than it is wide, the photo is treated as centred horizontally.
            // With screen 1080 and actW 900, its left edge is at 90, and the button sits at 990
            // minus the margin and the button width. Vertically, the photo is centred in the
            // height left after the 96sp of bars, and the button drops half a margin.
            if (actW < actH) {
                marginLeftforButton = ((screenWidthInPx) - actW)/2 + actW - marginInPx - buttonWidthInPx;
                marginTopforButton = (screenHeightInPx - spinnerAndAcitonBarSizeInPx - actH)/2 + marginInPx/2;

                marginLeftforBrand = ((screenWidthInPx) - actW)/2 + actW - marginInPx - waterMarkSize;
                // The icon's top is the photo's bottom minus the icon size and one and a half
                // margins.
                marginTopforBrand = (screenHeightInPx - spinnerAndAcitonBarSizeInPx - actH)/2 + actH - waterMarkSize -marginInPx - marginInPx/2;
            } else {
                // Otherwise the button is measured from x=0, while the brand icon still uses the
                // centred formula. The two agree when actW equals the screen width.
                marginLeftforButton = actW - marginInPx - buttonWidthInPx;
                marginTopforButton = (screenHeightInPx - spinnerAndAcitonBarSizeInPx - actH)/2 + marginInPx/2;

                marginLeftforBrand = ((screenWidthInPx) - actW)/2 + actW - marginInPx - waterMarkSize;
                marginTopforBrand = (screenHeightInPx - spinnerAndAcitonBarSizeInPx - actH)/2 + actH - waterMarkSize -marginInPx - marginInPx/2;
            }

            //  calculate layout params of edit photo button
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginLeftforButton, marginTopforButton, 0, 0);
            btnEdit.setLayoutParams(params);

            //  calculate layout params of brand icon photo
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(waterMarkSize, waterMarkSize);
            // The icon is a fixed waterMarkSize square, so its margins alone decide where it
            // appears.
            params2.setMargins(marginLeftforBrand, marginTopforBrand, 0, 0);
            ivBrand.setLayoutParams(params2);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {		//	save voteID connected with taken photo
        // These keys are read back by retriveData and onCreate. Keeping editedPhotoURI lets a
        // recreated activity still stamp and store the edit.
        outState.putLong("voteID", voteId);
        outState.putString("takenPhotoURL", takenPhotoURL);
        outState.putParcelable("editedPhotoURI", editedPhotoURI);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {    //  else the recreated preview goes on with them
            // After addPhotoToDatabase both fields are null, so a stored photo is not deleted
            // here.
            deleteAllCurrentPhotosFromMemory();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The dialog gets both photo references and the vote id. On OK the user returns to the
        // camera and this activity finishes, after which onDestroy deletes any files the fields
        // still name.
        DeletePhotoDialog dialog = DeletePhotoDialog.newInstance(PreviewActivity.this, editedPhotoURI, takenPhotoURL, voteId);
        dialog.setOnOkClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreviewActivity.this, CameraActivity.class);
                intent.putExtra("voteID", voteId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "deletePhotoDialog");
    }
}
