/*
 * Application object that builds and holds the app-wide services, reached elsewhere through
 * mainApp. Analytics and the OneSignal and MyTracker SDKs are set up first, then a Picasso
 * instance over OkHttp, the local helpers, and ApiSession, whose base URLs all come from the
 * scheme and host string resources. The article, place, book and subscription services are built
 * after session, and places and books also after database, because they take them as constructor
 * arguments. Every field is lateinit, so reading one before onCreate has assigned it throws.
 */
package com.bririzo.app

import androidx.multidex.MultiDexApplication
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.bririzo.R
import com.bririzo.analytics.AppAnalytics
import com.bririzo.article.ArticleService
import com.bririzo.auth.AuthService
import com.bririzo.books.BooksService
import com.bririzo.database.DatabaseHelper
import com.bririzo.font.FontCache
import com.bririzo.location.UserLocationService
import com.bririzo.map.PlacesService
import com.bririzo.network.ApiSession
import com.bririzo.notification.NotificationManager
import com.bririzo.notification.PushNotificationHandler
import com.bririzo.settings.SettingsService
import com.bririzo.settings.SubscriptionService
import com.my.tracker.MyTracker
import com.onesignal.OneSignal
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient

class MainApplication : MultiDexApplication() {
    lateinit var picasso: Picasso
    lateinit var fonts: FontCache
    lateinit var session: ApiSession
    lateinit var settings: SettingsService
    lateinit var location: UserLocationService
    lateinit var auth: AuthService
    lateinit var articles: ArticleService
    lateinit var places: PlacesService
    lateinit var books: BooksService
    lateinit var database: DatabaseHelper
    lateinit var notifications: NotificationManager
    lateinit var subscription: SubscriptionService
    lateinit var analytics: AppAnalytics


    override fun onCreate() {
        super.onCreate()

        analytics = AppAnalytics(FirebaseAnalytics.getInstance(this))
        setupOneSignal()
        setupMyTracker()

        // Redirects are followed for every image download Picasso makes through this client.
        var clientBuilder = OkHttpClient.Builder()
            .followRedirects(true)
        picasso = Picasso.Builder(this)
            .downloader(OkHttp3Downloader(clientBuilder.build()))
            .build()
        fonts = FontCache(this)
        notifications = NotificationManager(this)
        database = DatabaseHelper(this, "main.db")
        settings = SettingsService(this)
        location = UserLocationService(this)
        auth = AuthService(this)
        // Five base URLs: three on config_host, at /, /api/ and /ru/, then the same
        // config_api_host root twice, all with the config_scheme prefix.
        session = ApiSession(
            "${getString(R.string.config_scheme)}://${getString(R.string.config_host)}/",
            "${getString(R.string.config_scheme)}://${getString(R.string.config_host)}/api/",
            "${getString(R.string.config_scheme)}://${getString(R.string.config_host)}/ru/",
            "${getString(R.string.config_scheme)}://${getString(R.string.config_api_host)}/",
            "${getString(R.string.config_scheme)}://${getString(R.string.config_api_host)}/", this)
        articles = ArticleService(this, session)
        places = PlacesService(this, session, database)
        books = BooksService(this, session, database)
        subscription = SubscriptionService(session)
        // The full-screen gallery loads its images through the shared Picasso instance. A height
        // of 0 keeps the aspect ratio at the given width, and NO_STORE keeps these images out of
        // the disk cache.
        FullScreenImageGalleryActivity.setFullScreenImageLoader { imageView, imagePath, widthPx, _ ->
            picasso
                .load(imagePath)
                .resize(widthPx, 0)
                .networkPolicy(NetworkPolicy.NO_STORE)
                .into(imageView)
        }
    }

    private fun setupOneSignal() {
        // Verbose logcat output with no on-screen debug alerts; initWithContext runs before
        // setAppId and the opened-notification handler are set.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        OneSignal.setNotificationOpenedHandler(PushNotificationHandler(this))
        OneSignal.promptForPushNotifications()
    }

    private fun setupMyTracker() {
        // Location tracking is turned off in the config before initTracker starts the tracker.
        MyTracker.getTrackerConfig().setTrackingLocationEnabled(false)
        MyTracker.initTracker("YOUR_MYTRACKER_SDK_KEY", this)
    }
}
