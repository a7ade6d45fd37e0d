/*
 * Maps Photo entities to the PHOTO table for greenDAO. The Properties indexes, createTable
 * columns, bindValues positions and readEntity offsets all follow one order: id, votingID,
 * fromCamera, uri. Adding or moving a column therefore means changing all four together. The DAO
 * also runs the query behind Vote.getPhotoList, which is built once and reused.
 */
package pl.melvodex.android.backend.data.model.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table PHOTO.
 */
public class PhotoDao extends AbstractDao<Photo, Long> {

    public static final String TABLENAME = "PHOTO";

    /**
     * Properties of entity Photo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks this property as the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VotingID = new Property(1, Long.class, "votingID", false, "VOTING_ID");
        public final static Property FromCamera = new Property(2, Boolean.class, "fromCamera", false, "FROM_CAMERA");
        public final static Property Uri = new Property(3, String.class, "uri", false, "URI");
    };

    /**
     * Built lazily in _queryVote_PhotoList and then shared; each thread uses its own copy from
     * forCurrentThread.
     */
    private Query<Photo> vote_PhotoListQuery;

    public PhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so a photo inserted without an
        // id gets a fresh one.
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'VOTING_ID' INTEGER," + // 1: votingID
                "'FROM_CAMERA' INTEGER," + // 2: fromCamera
                "'URI' TEXT);"); // 3: uri
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Photo entity) {
        // The statement is reused between rows, so old bindings are cleared first. A null field
        // then stays unbound and is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long votingID = entity.getVotingID();
        if (votingID != null) {
            stmt.bindLong(2, votingID);
        }

        Boolean fromCamera = entity.getFromCamera();
        if (fromCamera != null) {
            // SQLite has no boolean type, so true is stored as 1 and false as 0.
            stmt.bindLong(3, fromCamera ? 1L : 0L);
        }

        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(4, uri);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Photo readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus the property index, so the same code works when the
        // photo's columns start later in the cursor. When reading fromCamera back, any non-zero
        // value counts as true.
        Photo entity = new Photo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // votingID
                cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // fromCamera
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // uri
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Photo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVotingID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFromCamera(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(Photo entity, long rowId) {
        // Copies the rowid that SQLite gave the new row into the entity. For example, a photo
        // inserted with a null id holds 7 afterwards if 7 was the new rowid.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Photo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "photoList" to-many relationship of Vote. */
    public List<Photo> _queryVote_PhotoList(Long votingID) {
        synchronized (this) {
            // The check and build run under the DAO's lock, so two concurrent first calls still
            // build the query only once.
            if (vote_PhotoListQuery == null) {
                QueryBuilder<Photo> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real voting id is set on each call
                // below.
                queryBuilder.where(Properties.VotingID.eq(null));
                vote_PhotoListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own query instance here, so setting the parameter does not disturb
        // another thread's query.
        Query<Photo> query = vote_PhotoListQuery.forCurrentThread();
        query.setParameter(0, votingID);
        return query.list();
    }

}
