package com.zenlelin.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A book on the shelf and where its reading stopped. */
@Entity(tableName = "reader_books")
data class ReaderBookEntity(
    @PrimaryKey val uri: String,
    val title: String,
    val lastChapterIndex: Int = 0,
    val lastPageIndex: Int = 0,
)
