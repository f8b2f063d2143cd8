/*
 * Room database with the bookmarks table at schema version 1, built lazily once per process.
 * getDatabase reads the volatile instance without a lock once it exists. The second null check
 * inside synchronized stops a thread that lost the race from building a second database.
 */
package com.calnolia.xtplushpaper.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 应用本地数据库（目前只有书签缓存）
 */
@Database(entities = [BookmarkEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun bookmarkDao(): BookmarkDao

    companion object {
        private const val DATABASE_NAME = "xtplushpaper.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build()
                    .also { instance = it }
            }
        }
    }
}
