package com.bririzo.article.recycler

/**
 * Data class for news-related data
 */
data class NewsItem(val articleId: Long,
                    val body: CharSequence,
                    val dateHeader: String?,
                    val flash: Boolean,
                    var divider: Boolean)
