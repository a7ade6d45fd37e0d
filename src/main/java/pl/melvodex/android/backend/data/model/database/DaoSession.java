/*
 * greenDAO session that builds one DAO each for Vote, Photo and User over a shared SQLiteDatabase.
 * It registers them by entity class so the base session can route generic entity calls. Each DAO
 * gets its own copy of its configuration, with an identity scope of the requested type.
 */
package pl.melvodex.android.backend.data.model.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig voteDaoConfig;
    private final DaoConfig photoDaoConfig;
    private final DaoConfig userDaoConfig;

    private final VoteDao voteDao;
    private final PhotoDao photoDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the config in the map untouched, so this session's identity scope is its
        // own. The map needs an entry for each of the three DAO classes; otherwise get returns
        // null and clone throws NullPointerException.
        voteDaoConfig = daoConfigMap.get(VoteDao.class).clone();
        voteDaoConfig.initIdentityScope(type);

        photoDaoConfig = daoConfigMap.get(PhotoDao.class).clone();
        photoDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        voteDao = new VoteDao(voteDaoConfig, this);
        photoDao = new PhotoDao(photoDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Registration lets the inherited generic methods find the right DAO from an entity's
        // class.
        registerDao(Vote.class, voteDao);
        registerDao(Photo.class, photoDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * Empties only the in-memory identity caches. Database rows stay, and later loads read them
     * fresh.
     */
    public void clear() {
        voteDaoConfig.getIdentityScope().clear();
        photoDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
    }

    public VoteDao getVoteDao() {
        return voteDao;
    }

    public PhotoDao getPhotoDao() {
        return photoDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }
    
}
