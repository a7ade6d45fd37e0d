/*
 * Uploads a batch of photos in a started service and reports the outcome with a local broadcast.
 * onStartCommand reads the batch from intent extras and starts one AsyncTask per path. The tasks
 * share timesCompleted, which chooses the next photo and counts successes, and the URL arrays it
 * fills. When the count reaches photoNumber, ACTION_PHOTOS_UPLOADED carries both arrays, null
 * after a failure, and the service stops, so onDestroy deletes the files recorded for uploaded
 * photos.
 */
package pl.melvodex.android.backend.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.melvodex.android.backend.data.model.UploadPhotoResponseApi;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.backend.processor.PhotoUploadProcessor;

public class PhotoUploadService extends Service {

    public static final String ACTION_PHOTOS_UPLOADED = "pl.melvodex.android.ACTION_PHOTOS_UPLOADED",
            TAG = "PhotoUploadService";
    private Vote vote;
    private String[] photosToUpload, photosToDelete;
    private long voteId;
    private int photoNumber;
    private String[] uploadedPhotosBigUrls, uploadedPhotosSmallUrls;
    private List<String> filesToDelete = new ArrayList<String>();

    /**
     * Index of the next photo to upload and count of successful uploads; set to photoNumber on
     * failure so later tasks stop.
     */
    private int timesCompleted = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            photoNumber = intent.getIntExtra("photoNumber", 0);
            voteId = intent.getLongExtra("voteID", 0);
            photosToUpload = intent.getStringArrayExtra("photosToUploadArray");
            photosToDelete = intent.getStringArrayExtra("photosToDeleteArray");
            vote = VotingRepository.getVoteForId(this, voteId);

            // Sized from the photoNumber extra, not from the path array; slot k receives the URLs
            // of the k-th successful upload.
            uploadedPhotosBigUrls = new String[photoNumber];
            uploadedPhotosSmallUrls = new String[photoNumber];

            uploadPhotos();
        }
        // If the system restarts the service without an intent, the null check above leaves it
        // idle.
        return super.onStartCommand(intent, flags, startId);
    }

    private void uploadPhotos() {
        final PhotoUploadProcessor uploadProcessor = new PhotoUploadProcessor();

        // With an empty path array nothing is broadcast; the service just stops.
        if (photosToUpload.length > 0) {
            for (int i = 0; i < photosToUpload.length; i++) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // After a failed upload the task is cancelled: it uploads nothing and
                        // skips onPostExecute, so the failure is broadcast once.
                        if (timesCompleted == photoNumber) {
                            cancel(false);
                            return null;
                        }
                        UploadPhotoResponseApi response = new UploadPhotoResponseApi();
                        try {
                            // The photo is chosen by the shared counter, not by the loop index i.
                            response = uploadProcessor.uploadPhoto(photosToUpload[timesCompleted]);
                        } catch (Exception e) {
                            // Null arrays are how the broadcast reports failure; this run still
                            // reaches onPostExecute and sends it.
                            uploadedPhotosBigUrls = null;
                            uploadedPhotosSmallUrls = null;
                            timesCompleted = photoNumber; //force break
                            return null;
                        }

                        Log.d("ZXC", "RESPONSE" + response);

                        timesCompleted++;
                        // Delete entries pair with upload entries by index: after the second
                        // success timesCompleted is 2, so photosToDelete[1] is queued and slot 1
                        // of each URL array filled.
                        filesToDelete.add(photosToDelete[timesCompleted - 1]);
                        uploadedPhotosBigUrls[timesCompleted - 1] = (response.getBigPictureUrl().toString());
                        uploadedPhotosSmallUrls[timesCompleted - 1] = (response.getSmallPictureUrl().toString());

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // Only the run that brought the counter to photoNumber broadcasts; with
                        // photoNumber 3, calls seeing 1 and 2 do nothing.
                        if (timesCompleted == photoNumber) {
                            Intent i = new Intent(ACTION_PHOTOS_UPLOADED);
                            i.putExtra("UploadedPhotosBigUrls", uploadedPhotosBigUrls);
                            i.putExtra("UploadedPhotosSmallUrls", uploadedPhotosSmallUrls);
                            LocalBroadcastManager.getInstance(PhotoUploadService.this).sendBroadcast(i);
                            stopSelf();
                        }
                    }
                }.execute();
            }
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        deleteTempFiles();
        super.onDestroy();
    }

    private void deleteTempFiles() {
        // Entries are removed through the content resolver as URIs; the following log shows
        // whether a file still exists at the raw string.
        if (filesToDelete != null && filesToDelete.size() != 0) {
            for (int i = 0; i <= filesToDelete.size()-1; i++) {
                Log.d("ABC", "Uri:" + filesToDelete.get(i));
                getContentResolver().delete(Uri.parse(filesToDelete.get(i)), null, null);
                Log.d("ABC", "" + new File(filesToDelete.get(i)).exists());
            }
        }
    }
}
