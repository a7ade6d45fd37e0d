/*
 * Gives static access to the stored User rows. Each call fetches the UserDao from the
 * application's DaoSession, then loads or writes through greenDAO.
 */
package pl.melvodex.android.backend.data.repository;

import android.content.Context;

import pl.melvodex.android.MelvoDexApplication;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.model.database.UserDao;

public class UserRepository {

    /**
     * Replaces any stored user with the same key instead of failing on a duplicate.
     */
    public static void insertOrUpdate(Context c, User user) {
        // greenDAO runs INSERT OR REPLACE, so a row with the same id is overwritten in full rather
        // than merged.
        getUserDao(c).insertOrReplace(user);
    }

    /**
     * Returns null when no user has this id.
     */
    public static User getUserForId(Context c, long userId) {
        return getUserDao(c).load(userId);
    }

    /**
     * The application object must be a MelvoDexApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static UserDao getUserDao(Context c) {
        // The DAO is looked up again on every call; nothing is cached in this class.
        return ((MelvoDexApplication)c.getApplicationContext()).getDaoSession().getUserDao();
    }
}
