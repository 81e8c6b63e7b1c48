/*
 * Suspending block that deletes the stored reader-book row whose URI equals the captured entity's,
 * through the database's reader-book DAO.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.AppDatabase
import com.zenlelin.data.ReaderBookEntity

import kotlinx.coroutines.CoroutineScope

internal class ReaderScreenReaderScreenClosure14x3x1x1(
    private val db: AppDatabase,
    private val entity: ReaderBookEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        db.readerBookDao().deleteByUri(entity.uri)
    }
}
