package com.zenlelin.ui.screens

/** Default content type for bookshelf items: none. */
object BookshelfContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
