/*
 * Builds the session's LibraryEntityDao from a clone of the master's config, so the identity scope
 * set here belongs to this session only, and registers the DAO for LibraryEntity. The !! fails if
 * DaoMaster did not register the DAO class.
 */
package com.alroro.application.model

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.greenrobot.greendao.internal.DaoConfig

/**
 * Holds one DAO per entity, each with its own identity scope.
 */
class DaoSession(db: Database, type: IdentityScopeType,
                 daoConfigMap: Map<Class<out AbstractDao<*, *>>, DaoConfig>) : AbstractDaoSession(db) {
    val libraryEntityDao: LibraryEntityDao

    init {
        val libraryEntityDaoConfig = daoConfigMap[LibraryEntityDao::class.java]!!.clone()
        libraryEntityDaoConfig.initIdentityScope(type)
        libraryEntityDao = LibraryEntityDao(libraryEntityDaoConfig, this)
        registerDao(LibraryEntity::class.java, libraryEntityDao)
    }
}
