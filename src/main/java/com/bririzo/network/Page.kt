package com.bririzo.network

/**
 * Pagination result item with info.
 */
data class Page(val number: Int, val pageItems: Int, val totalItems: Int,
                val nextPageUrl: String?)
