/*
 * Holds one page of parsed items plus optional pagination data, null when absent.
 */
package com.bririzo.network

data class QueryResult<T>(
    val items: List<T>,
    val page: Page? = null
)
