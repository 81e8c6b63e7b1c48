/*
 * Creates the app's Room database for reader_books rows and reuses one instance per application
 * context; callers reach the table only through readerBookDao.
 */
package com.zenlelin.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ReaderBookEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun readerBookDao(): ReaderBookDao

    companion object {
        /**
         * Pairs the application context with its database, so a call made under a different
         * application context builds and keeps a new database.
         */
        private var instance: Pair<Context, AppDatabase>? = null

        /** One database per application. */
        fun getInstance(context: Context): AppDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.first === app }?.second
                ?: Room.databaseBuilder(app, AppDatabase::class.java, "zenlelin.db").build().also { instance = app to it }
        }
    }
}
