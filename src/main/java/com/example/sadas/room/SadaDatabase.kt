/*
 * Declares the Room database that holds the media play record table. The companion builds one
 * shared instance on first access, and callers reach the table through mediaPlayRecordDao.
 */
package com.example.sadas.room

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.example.sadas.SadaApplication
import com.example.sadas.room.dao.MediaPlayRecordDao
import com.example.sadas.room.table.MediaPlayRecordEntity

@Database(
    entities = [MediaPlayRecordEntity::class],
    version = 1,
    exportSchema = false,
    autoMigrations = []
)
abstract class SadaDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var database: SadaDatabase? = null

        /**
         * The volatile field is read without a lock first, then checked again inside synchronized,
         * so racing first callers build only one database.
         */
        val instance: SadaDatabase
            get() = database ?: synchronized(this) {
            database ?: Room
                .databaseBuilder(
                    SadaApplication.application,
                    SadaDatabase::class.java,
                    "sada_database"
                )
                .allowMainThreadQueries()
                .build()
                .also { database = it }
        }
    }

    abstract fun mediaPlayRecordDao(): MediaPlayRecordDao
}
