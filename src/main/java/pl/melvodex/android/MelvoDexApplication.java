/*
 * Sets up the process-wide services when the app process starts. It opens the SQLite database
 * through the generated DaoMaster and keeps one DaoSession for the whole process. It then
 * initializes the image loader singleton, and finally counts the app start and reports it to
 * analytics.
 */
package pl.melvodex.android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import pl.melvodex.android.backend.data.model.database.DaoMaster;
import pl.melvodex.android.backend.data.model.database.DaoSession;
import pl.melvodex.android.ui.utils.MixPanelTools;
import pl.melvodex.android.ui.utils.UserDataStore;

public class MelvoDexApplication extends Application {

    private static final String DATABASE_NAME = "melvodex-db";

    /**
     * Stays null until onCreate has run setupDatabase; every caller of getDaoSession shares this
     * single session.
     */
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        setupDatabase();
        // Must run before any screen displays an image through ImageLoader, which works only once
        // it has a configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Counted once per app start; CommentOthersFragment shows its toast on the first one.
        UserDataStore.incrementAppStartCount(this);
        MixPanelTools.trackAppStart(MixpanelAPI.getInstance(this, AppConfig.MIXPANEL_TOKEN));
    }

    /**
     * The session scope hands out the same entity instance for the same key, so changes made to a
     * loaded entity are seen by the next load.
     */
    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DATABASE_NAME, null);
        // On first run, opening the database writable creates the tables. If SCHEMA_VERSION has
        // risen, DevOpenHelper drops and recreates them, losing stored data.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession(IdentityScopeType.Session);
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
