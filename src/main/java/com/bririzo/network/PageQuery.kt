/*
 * Carries a page number and page size and maps them to request query parameters.
 */
package com.bririzo.network

data class PageQuery(
    val page: Int,
    val count: Int
) {
    fun toParams(): Map<String, Any> {
        return mapOf(
                "page" to page,
                "items_per_page" to count
        )
    }
}
