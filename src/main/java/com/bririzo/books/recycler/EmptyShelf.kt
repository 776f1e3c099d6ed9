/*
 * Id-only list item that EmptyShelfItemAdapter renders as an empty shelf.
 */
package com.bririzo.books.recycler

import com.bririzo.domain.Identified

class EmptyShelf(override val id: Long) : Identified
