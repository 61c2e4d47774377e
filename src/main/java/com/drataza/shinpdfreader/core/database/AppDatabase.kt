/*
 * Declares the app's single Room database, with seven entity tables at schema version 1 and one
 * DAO accessor for each of five data areas. getInstance builds it lazily, once per process.
 * Callers take their DAOs from that one instance. The builder registers no migrations, so a change
 * to any listed entity needs a version bump and a migration, or Room fails when it opens the file.
 */
package com.drataza.shinpdfreader.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.drataza.shinpdfreader.data.bookmark.BookmarkDao
import com.drataza.shinpdfreader.data.bookmark.BookmarkEntity
import com.drataza.shinpdfreader.data.document.DocumentDao
import com.drataza.shinpdfreader.data.document.DocumentEntity
import com.drataza.shinpdfreader.data.ocr.OcrBlockEntity
import com.drataza.shinpdfreader.data.ocr.OcrDao
import com.drataza.shinpdfreader.data.ocr.PageOcrEntity
import com.drataza.shinpdfreader.data.ocr.PageOcrFtsEntity
import com.drataza.shinpdfreader.data.search.DocumentSearchDao
import com.drataza.shinpdfreader.data.tag.DocumentTagCrossRef
import com.drataza.shinpdfreader.data.tag.TagDao
import com.drataza.shinpdfreader.data.tag.TagEntity

/**
 * Each listed entity becomes a table in the same file. PageOcrFtsEntity is an FTS4 table whose
 * content comes from PageOcrEntity, so the two stay listed together.
 */
@Database(
    entities = [
        DocumentEntity::class,
        TagEntity::class,
        DocumentTagCrossRef::class,
        BookmarkEntity::class,
        PageOcrEntity::class,
        PageOcrFtsEntity::class,
        OcrBlockEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Room generates the concrete subclass and the implementation behind each abstract DAO accessor.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun documentDao(): DocumentDao
    abstract fun ocrDao(): OcrDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun tagDao(): TagDao
    abstract fun documentSearchDao(): DocumentSearchDao

    companion object {
        private const val DATABASE_NAME = "shin_pdf_reader.db"

        /**
         * Volatile makes the instance stored inside the synchronized block visible to threads that
         * read it in the unlocked first check.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process: the app's container and the OCR worker share it.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Second check under the lock: a thread that waited here finds the instance the
                // first thread stored and returns it, so the database is built once.
                // applicationContext keeps any Activity passed in from being held for the life of
                // the process.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { instance = it }
            }
    }
}
