/*
 * Reads the whole file behind the entity's URI, decodes it to text and parses it into chapters,
 * returning any thrown error as a failed Result instead of throwing it.
 */
package com.zenlelin.ui.screens

import android.content.Context
import android.net.Uri

import com.zenlelin.data.ReaderBookEntity
import com.zenlelin.reader.TxtChapter
import com.zenlelin.reader.TxtNovelParser

import kotlinx.coroutines.CoroutineScope

import java.io.FileNotFoundException

internal class ReaderScreenReaderScreenParsedClosure12x1x1(
    private val context: Context,
    private val entity: ReaderBookEntity
) : suspend (CoroutineScope) -> Result<List<TxtChapter>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<TxtChapter>> {
        return runCatching {
            // A null stream becomes a FileNotFoundException that names the URI, so it ends up in
            // the failure result.
            val stream = context.contentResolver.openInputStream(Uri.parse(entity.uri))
                ?: throw FileNotFoundException(entity.uri)
            val bytes = stream.use { it.readBytes() }
            TxtNovelParser.parse(TxtNovelParser.decode(bytes))
        }
    }
}
