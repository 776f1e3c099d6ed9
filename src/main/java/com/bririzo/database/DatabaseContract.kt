/*
 * Describes the database schema as data. Each Table object lists its Column definitions, and
 * tables is the set that DatabaseHelper turns into CREATE TABLE statements and drops on a full
 * rebuild. version is handed to SQLiteOpenHelper, so a column change here needs a version bump and
 * a migration step.
 */
package com.bririzo.database

object DatabaseContract {
    const val version = 20

    /**
     * Boolean maps to INTEGER because SQLite has no boolean storage class.
     */
    enum class Type(val sql: String) {
        Integer("INTEGER"), Text("TEXT"), Float("FLOAT"), Boolean("INTEGER")
    }

    /**
     * Values for PlaceFavorites.syncState; a row inserted without one takes SYNC_STATE_UPLOAD
     * through the column default.
     */
    const val SYNC_STATE_SYNCED = 0
    const val SYNC_STATE_UPLOAD = 1
    const val SYNC_STATE_DELETE = 2

    interface Table {
        val tableName: String
        val columns: List<Column>
    }

    /**
     * default is spliced into the SQL text unquoted, so it must already be a valid SQL literal; a
     * null default adds no DEFAULT clause, and primaryKey appends PRIMARY KEY.
     */
    class Column(val name: String, val type: Type = Type.Integer, val primaryKey: Boolean = false, val default: String? = null)

    object Books : Table {
        override val tableName = "books"
        val id = Column("id", Type.Integer, true)
        val title = Column("title", Type.Text)
        val type = Column("type", Type.Integer) // book_types.id
        val description = Column("description", Type.Text)
        val publisher = Column("publisher", Type.Text)
        val author = Column("author", Type.Text)
        val position = Column("position", Type.Text)
        val cover = Column("cover", Type.Text)
        val trial = Column("trial", Type.Text)
        val book = Column("book", Type.Text)
        val price = Column("price", Type.Text)
        val bought = Column("bought", Type.Boolean)
        val bookDownloadId = Column("book_download_id", Type.Integer)
        val trialDownloadId = Column("trial_download_id", Type.Integer)
        val searchText = Column("search_text", Type.Text)

        /**
         * The order of this list is the column order of the created table.
         */
        override val columns = listOf(id, title, type, description, publisher, author, position,
            cover, trial, book, price, bought, bookDownloadId, trialDownloadId, searchText)
    }

    object BookTypes : Table {
        override val tableName = "book_types"
        val id = Column("id", Type.Integer, true)
        val title = Column("title", Type.Text)

        override val columns = listOf(id, title)
    }

    object Articles : Table {
        override val tableName = "articles"
        val id = Column("id", Type.Integer, true)
        val title = Column("title", Type.Text)
        val issueId = Column("issue_id", Type.Integer)
        val sectionId = Column("section_id", Type.Integer)
        val saturdayNumber = Column("saturday_num", Type.Integer)
        val content = Column("content", Type.Text)
        val bookmarked = Column("bookmarked", Type.Integer)

        override val columns = listOf(id, title, issueId, sectionId, saturdayNumber, content, bookmarked)
    }

    object Places : Table {
        override val tableName = "places"
        val id = Column("id", Type.Integer, true)
        val title = Column("title", Type.Text)
        val type = Column("type", Type.Integer) // place_types.id
        val description = Column("description", Type.Text)
        val phone = Column("phone", Type.Text)
        val email = Column("email", Type.Text)
        val address = Column("address", Type.Text)
        val city = Column("city", Type.Text)
        val country = Column("country", Type.Text)
        /**
         * FLOAT gets REAL affinity in SQLite, so the coordinates are stored as floating point.
         */
        val locationLat = Column("location_lat", Type.Float)
        val locationLon = Column("location_lon", Type.Float)
        val searchText = Column("search_text", Type.Text)

        override val columns = listOf(id, title, type, description, phone, email, address, city, country, locationLat, locationLon, searchText)
    }

    object PlaceTypes : Table {
        override val tableName = "place_types"
        val id = Column("id", Type.Integer, true)
        val title = Column("title", Type.Text)

        override val columns = listOf(id, title)
    }

    object PlaceFavorites : Table {
        override val tableName = "place_favorites"
        /**
         * The primary key reuses the place id, so each place can be a favourite at most once.
         */
        val id = Column("id", Type.Integer, true) // places.id
        /**
         * The default renders as "1", the same value the version 19 to 20 migration gives existing
         * rows.
         */
        val syncState = Column("sync_state", Type.Integer, default = SYNC_STATE_UPLOAD.toString()) // DatabaseContract.SYNC_STATE_

        override val columns = listOf(id, syncState)
    }

    /**
     * Only the tables in this list are created or dropped by DatabaseHelper, and its order is the
     * creation order.
     */
    val tables = listOf(Books, BookTypes, Places, PlaceTypes, PlaceFavorites, Articles)
}
