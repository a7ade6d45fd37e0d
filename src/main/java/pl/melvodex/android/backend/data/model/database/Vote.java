/*
 * Entity for one row of the VOTE table, with a to-many link to its photos. Through the session
 * given to __setDaoSession, getPhotoList asks PhotoDao on first access for photos whose votingID
 * equals this id. The result is kept until resetPhotoList clears it.
 */
package pl.melvodex.android.backend.data.model.database;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table VOTE.
 */
public class Vote {

    private Long id;
    private String description;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null means the photos have not been loaded yet; an empty list means they were loaded and
     * there are none.
     */
    private List<Photo> photoList;

    public Vote() {
    }

    public Vote(Long id, String description) {
        this.id = id;
        this.description = description;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). The list is cached, so
     * photos added to it are not persisted; store them through PhotoDao as well.
     */
    public List<Photo> getPhotoList() {
        if (photoList == null) {
            if (daoSession == null) {
                // A Vote created with new and never given a session cannot load its photos and
                // fails here.
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoDao targetDao = daoSession.getPhotoDao();
            // The query runs outside the lock. If two threads race, the first to assign wins and
            // the other's list is discarded, so all callers see the same list.
            List<Photo> photoListNew = targetDao._queryVote_PhotoList(id);
            synchronized (this) {
                if (photoList == null) {
                    photoList = photoListNew;
                }
            }
        }
        return photoList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPhotoList() {
        photoList = null;
    }

}
