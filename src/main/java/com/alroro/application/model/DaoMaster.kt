package com.alroro.application.model

import android.content.Context
import org.greenrobot.greendao.AbstractDaoMaster
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper
import org.greenrobot.greendao.identityscope.IdentityScopeType

/**
 * Entry point to the schema: registers the DAO classes and opens sessions on the database.
 */
class DaoMaster(db: Database) : AbstractDaoMaster(db, SCHEMA_VERSION) {
    init {
        registerDaoClass(LibraryEntityDao::class.java)
    }

    override fun newSession() = DaoSession(db, IdentityScopeType.Session, daoConfigMap)

    override fun newSession(type: IdentityScopeType) = DaoSession(db, type, daoConfigMap)

    /**
     * Creates the tables when the database is first opened.
     */
    abstract class OpenHelper(context: Context, name: String) : DatabaseOpenHelper(context, name, SCHEMA_VERSION) {
        override fun onCreate(db: Database) {
            LibraryEntityDao.createTable(db, false)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
