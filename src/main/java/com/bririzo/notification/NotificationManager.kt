/*
 * Builds and posts the app's local notifications: downloaded books, holiday greetings and
 * candle-lighting reminders, plus the notification that keeps a service in the foreground. On
 * Android O and later, constructing the class registers three channels (holidays, zmanim and
 * sync). Posts on those channels only show once the channels exist. Each show method builds an
 * Intent for the target screen and wraps it in an immutable PendingIntent. It then posts through
 * the system notification service under a fixed ID, so a new post of the same kind replaces the
 * previous one.
 */
package com.bririzo.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.MainApplication
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.books.Book
import com.bririzo.books.BookDetailsActivity
import com.bririzo.books.BooksContentProvider

class NotificationManager(val app: MainApplication) {

    private fun getContext(): Context = app

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels()
        }
    }

    private fun getManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

    @RequiresApi(Build.VERSION_CODES.O)
    @Suppress("DEPRECATION")
    private fun createChannels() {
        // All three channels share the accent colour for their notification light.
        val color = ContextCompat.getColor(getContext(), R.color.colorSecondaryAccent)
        run {
            val channel = NotificationChannel(HOLIDAYS_CHANNEL_ID, app.getString(R.string.title_holidays), android.app.NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = color
            // Public visibility shows the full content on the lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getManager().createNotificationChannel(channel)
        }
        run {
            val channel = NotificationChannel(ZMANIM_CHANNEL_ID, app.getString(R.string.tab_zmanim), android.app.NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = color
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getManager().createNotificationChannel(channel)
        }
        run {
            val channel = NotificationChannel(SYNC_CHANNEL_ID, app.getString(R.string.sync_channel), android.app.NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = color
            // The sync channel is silent and, unlike the other two, has no lock-screen visibility
            // set.
            channel.setSound(null, null)
            getManager().createNotificationChannel(channel)
        }
    }

    /**
     * Posts on the sync channel. Tapping opens BookDetailsActivity with the book id as an extra
     * and a provider URI built from the id and the trial flag as data.
     */
    fun showBookDownloaded(book: Book, trial: Boolean) {
        val context = getContext()
        val clickIntent = Intent(context, BookDetailsActivity::class.java)
        clickIntent.putExtra("book_id", book.id)
        // The data URI makes the Intent differ per book for PendingIntent matching, which ignores
        // extras.
        clickIntent.data = BooksContentProvider.buildUri(context, book.id, trial)
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so stale extras are never
        // delivered.
        val clickPendingIntent = PendingIntent.getActivity(context, 10, clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, SYNC_CHANNEL_ID)
                        .setContentTitle(book.title)
                        .setContentText(context.getString(R.string.book_downloaded_title))
                        .setSmallIcon(R.drawable.ic_book_white_24dp)
                        .setColor(ContextCompat.getColor(context, R.color.colorSecondaryAccent))
                        .setAutoCancel(true)
                        .setContentIntent(clickPendingIntent)

        // Fixed ID 20, so a later download replaces this notification instead of adding a second
        // one.
        getManager().notify(20, builder.build())
    }

    /**
     * Posts the greeting on the holidays channel. Tapping opens SpecialActivity on holiday content
     * for the given holiday key. The suppression covers PRIORITY_LOW and DEFAULT_ALL, which only
     * apply below Android O where channels do not exist.
     */
    @Suppress("DEPRECATION")
    fun showHoliday(message: String, holiday: String) {
        val context = getContext()

        val clickIntent = Intent(context, SpecialActivity::class.java)
        clickIntent.action = Intent.ACTION_VIEW
        clickIntent.putExtra("type", SpecialFragment.CONTENT_HOLIDAYS)
        clickIntent.putExtra("holiday", holiday)
        // Request code 1 is shared with showCandle, but the two Intents target different classes,
        // so their PendingIntents do not collide.
        val clickPendingIntent = PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, HOLIDAYS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setColor(ContextCompat.getColor(context, R.color.colorSecondaryAccent))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(clickPendingIntent)

        // BigTextStyle lets a long message expand past one line when the notification is opened.
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        bigTextStyle.bigText(message)
        builder.setStyle(bigTextStyle)

        // ID 10 means each new holiday notification replaces the previous one.
        getManager().notify(10, builder.build())

        Log.d(javaClass.simpleName, "Presented holiday notification: $message")
    }

    @Suppress("DEPRECATION")
    fun showCandle(message: String, time: Long) {
        val context = getContext()

        val clickIntent = Intent(context, MainActivity::class.java)
        clickIntent.action = "com.bririzo.app.MainActivity.ACTION_SHOW_ZMANIM"
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and delivers the Intent to it,
        // instead of stacking a new instance.
        clickIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val clickPendingIntent = PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, ZMANIM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setColor(ContextCompat.getColor(context, R.color.colorSecondaryAccent))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(clickPendingIntent)

        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        bigTextStyle.bigText(message)
        builder.setStyle(bigTextStyle)

        // ID 11 differs from the holiday ID 10, so both notifications can show at once.
        getManager().notify(11, builder.build())

        Log.d(javaClass.simpleName, "Presented candle notification: $message")
    }

    /**
     * Builds the notification but does not post it; the caller hands it to startForeground.
     */
    fun createForegroundServiceNotification(id: Int): Notification {
        val message = app.getString(R.string.sync_service_notification_message)
        return NotificationCompat.Builder(getContext(), SYNC_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sync_notification)
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryAccent))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build()
    }
    /**
     * Promotes the service to foreground only on Android O and later, where the sync channel
     * exists; on older versions nothing is done.
     */
    fun onStartForegroundService(service: Service, id: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, createForegroundServiceNotification(id))
        }
    }

    companion object {

        /**
         * The system persists channels by ID, so renaming an ID creates a new channel and leaves
         * the old one with its user settings.
         */
        const val HOLIDAYS_CHANNEL_ID = "holidays"
        const val ZMANIM_CHANNEL_ID = "zmanim"
        const val SYNC_CHANNEL_ID = "sync"

        /**
         * Foreground IDs 30 and 31 differ from the posted IDs 10, 11 and 20, so they never replace
         * those notifications.
         */
        const val SYNC_SERVICE_FOREGROUND_ID = 30
        const val SCHEDULER_SERVICE_FOREGROUND_ID = 31
    }
}
