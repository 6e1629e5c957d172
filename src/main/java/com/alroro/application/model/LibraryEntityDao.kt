/*
 * Maps LibraryEntity to and from the LIBRARY_ENTITY table for greenDAO. The order in Properties
 * sets the column positions: readEntity reads id, category, title and file at offset through
 * offset+3, and bindValues binds them to parameters 1 to 4 in the same order. The key is the
 * nullable id, and an entity inserted without one takes the SQLite row id.
 */
package com.alroro.application.model

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

/**
 * DAO for the LIBRARY_ENTITY table, in the form greenDAO's generator gives.
 */
class LibraryEntityDao(config: DaoConfig, daoSession: DaoSession) : AbstractDao<LibraryEntity, Long>(config, daoSession) {

    object Properties {
        /**
         * Id is the only primary-key property and maps to the _id column.
         */
        @JvmField val Id = Property(0, Long::class.javaObjectType, "id", true, "_id")
        @JvmField val Category = Property(1, String::class.java, "category", false, "CATEGORY")
        @JvmField val Title = Property(2, String::class.java, "title", false, "TITLE")
        @JvmField val File = Property(3, String::class.java, "file", false, "FILE")
    }

    /**
     * Id and category may be NULL in the table; title and file are NOT NULL, so they are read
     * without a null check.
     */
    override fun readEntity(cursor: Cursor, offset: Int) = LibraryEntity(
            if (cursor.isNull(offset)) null else cursor.getLong(offset),
            if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1),
            cursor.getString(offset + 2),
            cursor.getString(offset + 3))

    override fun readEntity(cursor: Cursor, entity: LibraryEntity, offset: Int) {
        entity.id = if (cursor.isNull(offset)) null else cursor.getLong(offset)
        entity.category = if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1)
        entity.title = cursor.getString(offset + 2)
        entity.file = cursor.getString(offset + 3)
    }

    override fun readKey(cursor: Cursor, offset: Int): Long? = if (cursor.isNull(offset)) null else cursor.getLong(offset)

    override fun bindValues(stmt: DatabaseStatement, entity: LibraryEntity) {
        // Clearing first matters because the statement is reused. A null id or category leaves its
        // parameter unbound, which SQLite treats as NULL, and a NULL _id makes SQLite assign the
        // key.
        stmt.clearBindings()
        entity.id?.let { stmt.bindLong(1, it) }
        entity.category?.let { stmt.bindString(2, it) }
        stmt.bindString(3, entity.title)
        stmt.bindString(4, entity.file)
    }

    override fun bindValues(stmt: SQLiteStatement, entity: LibraryEntity) = bindValues(StandardDatabaseStatement(stmt), entity)

    /**
     * Writes the new row id back into the entity, so after the insert hasKey is true.
     */
    override fun updateKeyAfterInsert(entity: LibraryEntity, rowId: Long): Long {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: LibraryEntity?): Long? = entity?.id

    override fun hasKey(entity: LibraryEntity) = entity.id != null

    override fun isEntityUpdateable() = true

    companion object {
        const val TABLENAME = "LIBRARY_ENTITY"

        fun createTable(db: Database, ifNotExists: Boolean) {
            // DaoMaster.OpenHelper.onCreate passes false, so the statement fails if the table
            // already exists.
            db.execSQL("CREATE TABLE " + (if (ifNotExists) "IF NOT EXISTS " else "") + "\"LIBRARY_ENTITY\" (" +
                    "\"_id\" INTEGER PRIMARY KEY ," +
                    "\"CATEGORY\" TEXT," +
                    "\"TITLE\" TEXT NOT NULL ," +
                    "\"FILE\" TEXT NOT NULL );")
        }
    }
}
