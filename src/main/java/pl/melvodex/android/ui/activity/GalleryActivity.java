/*
 * Lets the user pick gallery images for a vote while keeping the vote at no more than three photos
 * in total. The grid lists every external image path, newest first, and the adapter together with
 * toggledPhotosList tracks the picked grid positions, which also survive recreation through saved
 * state. Saving decodes each pick, center-crops it to a square, scales it down to at most 1200
 * pixels, writes it as a JPEG file and stores a Photo row for the vote, then clears the picks. The
 * user then moves on to vote creation or the camera, and Back returns to MainActivity.
 */
package pl.melvodex.android.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.base.BaseActivity;
import pl.melvodex.android.ui.adapter.PhotosGridAdapter;
import pl.melvodex.android.ui.utils.AppTools;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class GalleryActivity extends BaseActivity {

    private long voteId;

    @InjectView(R.id.gvPhotos)
    private GridView gvPhotos;
    @InjectView(R.id.btnCreateVote)
    private Button btnCreateVote;
    @InjectView(R.id.btnGoToCamera)
    private Button btnGoToCamera;

    private PhotosGridAdapter photosGalleryAdapter;
    /**
     * Grid positions restored from saved state; null on a first launch.
     */
    private int[] toggledPhotoArray;
    private Vote vote;
    private ArrayList<String> fileURIList = new ArrayList<String>();
    /**
     * Grid positions currently picked, kept in step with the adapter's picks so they can be saved
     * and later unpicked.
     */
    private List<Integer> toggledPhotosList = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        initActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // voteId must be read before the vote lookup, and the adapter built before reTogglePhotos,
        // which toggles through it.
        retriveData(savedInstanceState);
        vote = VotingRepository.getVoteForId(this, voteId);

        setupButtons();
        setupAdapter();
        reTogglePhotos(toggledPhotoArray);
        setupGallery();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_gallery);
    }

    private void retriveData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            voteId = getIntent().getExtras().getLong("voteID");
        } else {
            voteId = savedInstanceState.getLong("voteID");
            toggledPhotoArray = savedInstanceState.getIntArray("toggledPhotos");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume, so the photo count used by the limits reflects what the
        // repository holds now.
        vote = VotingRepository.getVoteForId(this, voteId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("voteID", voteId);
        // Only positions are saved; after recreation they are applied to a freshly queried list
        // and point at the same images only if the query returns the same order.
        outState.putIntArray("toggledPhotos", AppTools.toIntArray(toggledPhotosList));
        super.onSaveInstanceState(outState);
    }

    private void setupButtons() {
        btnCreateVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing needs at least one photo, either already stored for the vote or
                // picked now.
                if (vote.getPhotoList().size() == 0 && toggledPhotosList.size() == 0) {
                    AppTools.showShortToast(GalleryActivity.this, getString(R.string.details_choose_picture));
                } else {

                    savePhotosInDataBase();

                    goToCreateVote();
                }
            }
        });
        btnGoToCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two or fewer after saving leaves room for one camera shot: 1 stored plus 1
                // picked gives 2 and proceeds, 2 plus 1 gives 3 and shows the limit toast.
                if (vote.getPhotoList().size() +
                        photosGalleryAdapter.getPickedPhotos().size() <= 2) {
                    savePhotosInDataBase();
                    goToCamera();
                } else {
                    //zdjec nie moze byc wiecej niz 3
                    Toast.makeText(GalleryActivity.this, getString(R.string.toast_photosLimitReached), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void savePhotosInDataBase() {

        List<String> photosToUpload = new ArrayList<String>();
        photosToUpload.addAll( returnListWithResizedPhotos());

        UserDataStore.userAddedPhotoFromGallery(this);

        // Iterates over the resized list, which holds no entry for a photo that could not be
        // read or written.
        for (int i = 0; i <= photosToUpload.size()-1; i++) {
            Photo photo = new Photo();
            photo.setVotingID(voteId);
            photo.setFromCamera(false);
            photo.setUri( photosToUpload.get(i));
            // Adding to the in-memory vote too lets the limit checks count the photo without a
            // reload.
            vote.getPhotoList().add(photo);
            PhotoRepository.insertOrUpdate(this, photo);
        }

        // The saved picks are unpicked, so a later save does not store them again.
        for (int position : toggledPhotosList) {
            // Each listed position is currently picked, so toggling it unpicks it.
            photosGalleryAdapter.togglePhoto(position);
        }
        toggledPhotosList.clear();
        photosGalleryAdapter.notifyDataSetChanged();
    }

    private List<String> returnListWithResizedPhotos() {
        List<String> resizedPhotos = null;

        if (photosGalleryAdapter.getPickedPhotos() != null) {
            List<String> photosToResize = new ArrayList<String>();
            resizedPhotos = new ArrayList<String>();

            photosToResize.addAll(photosGalleryAdapter.getPickedPhotos());

            for (int i = 0; i <= photosToResize.size()-1; i++) {

                // strip the "file://" prefix
                Bitmap tempPhoto = BitmapFactory.decodeFile(photosToResize.get(i).substring(7));
                Bitmap tempCroppedPhoto = cropBitmapToSquare(tempPhoto), result;
                if (tempCroppedPhoto == null) {
                    continue;   // not readable as an image, e.g. a deleted file
                }

                // The bitmap is square here, so width alone decides: a 3000x4000 photo crops to
                // 3000x3000 and scales to 1200x1200, while an 800x600 one crops to 600x600 and
                // stays.
                if (tempCroppedPhoto.getWidth() > 1200) {
                    result = Bitmap.createScaledBitmap(tempCroppedPhoto, 1200, 1200, true);
                } else {
                    result = tempCroppedPhoto;
                }

                // The written copy, not the original image, is what gets stored for the vote.
                File photo = AppTools.getOutputMediaFile();
                try {
                    FileOutputStream outStream = new FileOutputStream(photo);
                    try {
                        result.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                    } finally {
                        // The stream is closed even when compress or flush throws, and the path is
                        // listed only after the write finished.
                        outStream.close();
                    }
                    resizedPhotos.add("file://" + photo.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    Log.d("ABC", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("ABC", "Error accessing file: " + e.getMessage());
                }
            }
        }
        return resizedPhotos;
    }

    /**
     * Cuts the centered square whose side is the shorter edge: a 1000x1600 bitmap gives yPosition
     * (1600-1000)/2 = 300 and keeps rows 300 to 1299; a 1600x1000 one gives xPosition 300. Null
     * input yields null.
     */
    private Bitmap cropBitmapToSquare(Bitmap bitmapToCrop) {

        if (bitmapToCrop != null) {
            if (bitmapToCrop.getWidth() < bitmapToCrop.getHeight()) {
                int yPosition = (bitmapToCrop.getHeight() - bitmapToCrop.getWidth()) / 2;
                bitmapToCrop = Bitmap.createBitmap(bitmapToCrop,
                        0,
                        yPosition,
                        bitmapToCrop.getWidth(), bitmapToCrop.getWidth());
                return bitmapToCrop;
            } else if (bitmapToCrop.getWidth() > bitmapToCrop.getHeight()) {
                int xPosition = (bitmapToCrop.getWidth() - bitmapToCrop.getHeight()) / 2;
                bitmapToCrop = Bitmap.createBitmap(bitmapToCrop,
                        xPosition,
                        0,
                        bitmapToCrop.getHeight(), bitmapToCrop.getHeight());
                return bitmapToCrop;
            } else if (bitmapToCrop.getHeight() == bitmapToCrop.getWidth()){
                return bitmapToCrop;
            }
        }

        return null;
    }


    private void goToCreateVote() {
        Intent intent = new Intent(this, CreateVoteActivity.class);
        intent.putExtra("voteID", voteId);
        startActivity(intent);
    }

    private void goToCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("voteID", voteId);
        startActivity(intent);
        // Unlike goToCreateVote, this closes the gallery, so leaving the camera does not return
        // here.
        finish();
    }
    /**
     * Gridview stuff ...
     */

    private void setupAdapter() {
        //== get photos from device
        fillPhotosGrid();

        //== set grid images sizes
        int screenWidth = AppTools.getScreenWidth(this), gridObjectSize;

        // Four columns with 8 pixels taken from each; a 720-pixel screen gives 180 - 8 = 172.
        gridObjectSize = (screenWidth/4) - 8;
        gvPhotos.setColumnWidth(gridObjectSize);

        //== set adapter
        photosGalleryAdapter = new PhotosGridAdapter(this, fileURIList);
        gvPhotos.setAdapter(photosGalleryAdapter);
    }

    private void reTogglePhotos(int[] array) {
        //photos can be temporary selected and reloaded during device rotation
        if (array != null) {
            toggledPhotoArray = array;

            // Each restored position is picked in the adapter and recorded again, rebuilding
            // toggledPhotosList, which starts empty after recreation.
            for (int i = 0; i <= toggledPhotoArray.length-1; i++) {
                photosGalleryAdapter.togglePhoto(toggledPhotoArray[i]);
                toggledPhotosList.add(toggledPhotoArray[i]);
            }
        }
    }

    private void fillPhotosGrid() {

        String[] projection = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID
        };
        Cursor photoCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, "datetaken desc");

        if (photoCursor != null) {
            int photoDataColumn =  photoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

            // An empty result adds nothing and leaves the grid empty; the cursor is closed either
            // way.
            if (photoCursor.moveToFirst()) {
                do {
                    String path = photoCursor.getString(photoDataColumn);
                    fileURIList.add("file://" + path);
                } while (photoCursor.moveToNext());
            }
            photoCursor.close();
        }
    }

    private void setupGallery() {
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!photosGalleryAdapter.isPicked(position)) {
                    // not picked yet
                    if (photosGalleryAdapter.getPickedPhotos().size() < 3 - vote.getPhotoList().size()) {
                        photosGalleryAdapter.togglePhoto(position);
                        toggledPhotosList.add(position);
                    } else {
                        //zdjec nie moze byc wiecej niz 3
                        Toast.makeText(GalleryActivity.this, getString(R.string.toast_photosLimitReached), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //already picked
                    photosGalleryAdapter.togglePhoto(position);
                    // indexOf turns the value into a list index, since remove(position) with an
                    // int removes by index rather than the entry equal to position.
                    toggledPhotosList.remove(
                            toggledPhotosList.indexOf(position)
                    );
                }
                photosGalleryAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(GalleryActivity.this, MainActivity.class);
                intent.putExtra("voteID", voteId);
                // CLEAR_TOP brings back an existing MainActivity by closing the activities above
                // it in the task, and returning true keeps the default Back handling from running.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
