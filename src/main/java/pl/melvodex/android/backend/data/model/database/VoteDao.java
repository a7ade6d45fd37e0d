/*
 * Maps Vote entities to the VOTE table through greenDAO. createTable and dropTable manage the
 * schema. bindValues writes an entity into a prepared insert or update statement, and readKey and
 * readEntity read a cursor row back in the same column order. Column positions 0 and 1 are shared
 * by Properties, the CREATE TABLE statement and every cursor offset, so they must change together.
 * After an insert, updateKeyAfterInsert writes the new row id back into the entity.
 */
package pl.melvodex.android.backend.data.model.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table VOTE.
 */
public class VoteDao extends AbstractDao<Vote, Long> {

    public static final String TABLENAME = "VOTE";

    /**
     * Properties of entity Vote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is column _id, and true marks it as the primary key; the ordinals must match
         * the positions used by bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
    };

    /**
     * Handed to every entity this DAO loads or inserts, in attachEntity.
     */
    private DaoSession daoSession;

    public VoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, the call does nothing on an existing table instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and picks one when an insert
        // leaves it unbound.
        db.execSQL("CREATE TABLE " + constraint + "'VOTE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DESCRIPTION' TEXT);"); // 1: description
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VOTE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Vote entity) {
        // The statement is reused between entities, so earlier values are cleared first; a null
        // field stays unbound and is stored as NULL, which for a null id lets SQLite choose the
        // key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one above the column position: id is column 0 and is bound at index
            // 1.
            stmt.bindLong(1, id);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
    }

    @Override
    protected void attachEntity(Vote entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain query; a NULL
        // _id gives null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Vote readEntity(Cursor cursor, int offset) {
        Vote entity = new Vote( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // description
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Vote entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Vote entity, long rowId) {
        // rowId comes from SQLite after the insert, so an entity inserted with a null id gets its
        // key here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Vote entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh stored entities of this type.
        return true;
    }

}
