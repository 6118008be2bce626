package app.notification

import android.content.Context

import com.brivivex.katalkcapturer.model.MessageRoom
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration

/**
 * Opens the app's Realm of captured rooms, messages and profiles, kept in the app's files folder.
 */
object RealmProvider {
    private var directory: String? = null

    @JvmStatic
    fun init(context: Context) {
        directory = context.filesDir.absolutePath
    }

    /** A new instance for each caller, who closes it; null when the Realm can't be opened. */
    @JvmStatic
    fun openRealm(): Realm? = try {
        val builder = RealmConfiguration.Builder(setOf(MessageRoom::class, NotificationMessage::class, UserProfile::class))
            .name("captured.realm")
        directory?.let { builder.directory(it) }
        Realm.open(builder.build())
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }
}
