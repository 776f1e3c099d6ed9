/*
 * Row data carrying an id and an optional search query.
 */
package com.bririzo.view.recycler

class SearchItem(val id: Long, val query: String?)
