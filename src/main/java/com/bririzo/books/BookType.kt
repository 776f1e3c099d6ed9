package com.bririzo.books

import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

/**
 * A book category, as the server's booktypes map and the book_types table hold it.
 */
class BookType(override val id: Long, override val title: String) : Identified, Titled
