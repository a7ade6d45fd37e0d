/*
 * Static helpers that run Photo persistence through the PhotoDao of the application's DaoSession.
 * The DAO is looked up again from the context on each call. insertOrUpdate replaces any row with
 * the same key, and getPhotoForId returns null when no row matches.
 */
package pl.melvodex.android.backend.data.repository;

import android.content.Context;

import java.util.List;

import pl.melvodex.android.MelvoDexApplication;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.model.database.PhotoDao;

public class PhotoRepository {

    public static void insertOrUpdate(Context c, Photo photo) {
        getPhotoDao(c).insertOrReplace(photo);
    }

    public static void clearPhotos(Context c) {
        // Removes every stored photo row.
        getPhotoDao(c).deleteAll();
    }

    public static List<Photo> getAllPhotos(Context c) {
        return getPhotoDao(c).loadAll();
    }

    public static Photo getPhotoForId(Context c, long photoId) {
        return getPhotoDao(c).load(photoId);
    }

    /**
     * The application object must be a MelvoDexApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static PhotoDao getPhotoDao(Context c) {
        return ((MelvoDexApplication)c.getApplicationContext()).getDaoSession().getPhotoDao();
    }
}
