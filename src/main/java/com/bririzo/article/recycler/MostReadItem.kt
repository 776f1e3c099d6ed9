/*
 * Wraps a list of articles so MostReadItemAdapter can claim them as one row.
 */
package com.bririzo.article.recycler

import com.bririzo.article.Article

class MostReadItem(
        val articles: List<Article>
)
