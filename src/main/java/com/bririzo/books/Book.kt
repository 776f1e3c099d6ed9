/*
 * Describes a catalogue book with its links, price and local purchase and download state. The two
 * download status fields are declared in the body, not the constructor, so equals, copy and
 * toString ignore them and a copy starts again at -1.
 */
package com.bririzo.books

import android.app.DownloadManager
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

data class Book(
    override val id: Long,
    override val title: String,
    val type: Long,
    val publisher: String?,
    val author: String?,
    val coverUrl: String?,
    val description: String?,
    val trialUrl: String?,
    val bookUrl: String?,
    val position: Int?,
    var price: String?,
    var bought: Boolean,
    val bookDownloadId: Long,
    val trialDownloadId: Long
) : Identified, Titled {
    /**
     * Only null or the exact strings "0.0" and "0" count as free; "0.00" does not.
     */
    val free: Boolean get() = price == null || price == "0.0" || price == "0"

    /**
     * -1 matches no DownloadManager status, so downloading and downloaded both read false until a
     * status is stored.
     */
    var bookStatus = -1
    val bookDownloading get() = bookStatus == DownloadManager.STATUS_PENDING || bookStatus == DownloadManager.STATUS_PAUSED || bookStatus == DownloadManager.STATUS_RUNNING
    val bookDownloaded get() = bookStatus == DownloadManager.STATUS_SUCCESSFUL

    var trialStatus = -1
    val trialDownloading get() = trialStatus == DownloadManager.STATUS_PENDING || trialStatus == DownloadManager.STATUS_PAUSED || trialStatus == DownloadManager.STATUS_RUNNING
    val trialDownloaded get() = trialStatus == DownloadManager.STATUS_SUCCESSFUL

    /**
     * A bookDownloadId of 0 is read as no full-book download recorded.
     */
    val inMyBooks get() = bookDownloadId != 0L
}
