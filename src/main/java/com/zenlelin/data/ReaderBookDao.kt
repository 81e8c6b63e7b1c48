/*
 * Gives Room access to reader_books: a flow of all rows ordered by title that emits again when the
 * table changes, a whole-row insert-or-update, and updates or deletes matched by uri.
 */
package com.zenlelin.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ReaderBookDao {
    @Query("SELECT * FROM reader_books ORDER BY title")
    fun observeAll(): Flow<List<ReaderBookEntity>>

    @Upsert
    suspend fun upsert(book: ReaderBookEntity)

    /**
     * Rewrites only the saved chapter and page; an unknown uri matches no row and changes nothing.
     */
    @Query("UPDATE reader_books SET lastChapterIndex = :chapter, lastPageIndex = :page WHERE uri = :uri")
    suspend fun updatePosition(uri: String, chapter: Int, page: Int)

    @Query("DELETE FROM reader_books WHERE uri = :uri")
    suspend fun deleteByUri(uri: String)
}
