package app.notification

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.brivivex.katalkcapturer.model.MessageRoom
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile

import io.realm.kotlin.Realm
import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.exceptions.RealmException
import io.realm.kotlin.ext.query

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles notification processing, message saving, and profile image management.
 */
class NotificationCapturer {

    private val sampleOffset = 5
    private val logTag = "[NotificationManager]"

    /**
     * The Realm opens on first use. If it comes back null, every database step is skipped without
     * an error.
     */
    private val realmHolder = lazy { openRealm() }
    private val job: Job = Job()
    /**
     * One thread runs all work on this scope, so coroutine bodies never run in parallel. They can
     * interleave only where they suspend, such as in withContext or write.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher + job)

    fun processMessage(msg: NotificationMessage) {
        scope.launch {
            try {
                getRealm()?.write { copyToRealm(msg, UpdatePolicy.ALL) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun openRealm(): Realm? {
        return RealmProvider.openRealm()
    }

    private fun getRealm(): Realm? {
        return realmHolder.value
    }

    fun close() {
        val realm = getRealm()
        if (realm != null && !realm.isClosed()) {
            realm.close()
        }
        dispatcher.close()
        job.cancel()
    }

    /**
     * Extracts a user's profile bitmap from a notification.
     * Tries multiple sources: messages > messagingUser > app_label > large/small icon.
     */
    fun extractNotificationBitmap(context: Context, noti: Notification): Bitmap? {
        val bundle = noti.extras
        var profileBitmap: Bitmap? = null

        try {
            if (bundle.containsKey(Notification.EXTRA_MESSAGES)) {
                val parcels = bundle.getParcelableArray(Notification.EXTRA_MESSAGES)
                // Each message overwrites the result, even with null. The bitmap therefore comes
                // from the last message carrying sender_person.
                parcels?.forEach { item ->
                    if (item is Bundle && item.containsKey("sender_person")) {
                        (item.getParcelable("sender_person") as Person?)?.let {
                            profileBitmap = loadPersonBitmap(context, it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        if (profileBitmap != null) return profileBitmap

        // Person and EXTRA_MESSAGING_PERSON exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && bundle.containsKey(Notification.EXTRA_MESSAGING_PERSON)) {
            try {
                (bundle.getParcelable(Notification.EXTRA_MESSAGING_PERSON) as Person?)?.let {
                    profileBitmap = loadPersonBitmap(context, it)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        if (profileBitmap != null) return profileBitmap

        // The first non-null source wins, in this order: app_label, large icon, big large icon.
        var iconSource: Parcelable? = if (bundle.containsKey("app_label")) bundle.getParcelable("app_label") else null
        if (iconSource == null && bundle.containsKey(Notification.EXTRA_LARGE_ICON)) {
            iconSource = bundle.getParcelable(Notification.EXTRA_LARGE_ICON)
        }
        if (iconSource == null && bundle.containsKey(Notification.EXTRA_LARGE_ICON_BIG)) {
            iconSource = bundle.getParcelable(Notification.EXTRA_LARGE_ICON_BIG)
        }

        profileBitmap = when (iconSource) {
            is Bitmap -> iconSource
            is Icon -> (iconSource.loadDrawable(context))?.let { toBitmapOrNull(it) }
            is Drawable -> drawableToBitmap(iconSource)
            else -> {
                val largeIcon = noti.getLargeIcon()
                if (largeIcon != null) largeIcon.loadDrawable(context)?.let { toBitmapOrNull(it) }
                else (noti.getSmallIcon())?.loadDrawable(context)?.let { toBitmapOrNull(it) }
            }
        }
        return profileBitmap
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) return drawable.bitmap
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // each side is clamped to 1.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Bounds start empty, so without this the draw would paint nothing.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }

    private fun toBitmapOrNull(drawable: Drawable): Bitmap? {
        // Unlike loadPersonBitmap, this rejects LayerDrawable and any other type.
        return when (drawable) {
            is AdaptiveIconDrawable -> drawableToBitmap(drawable)
            is BitmapDrawable -> drawable.bitmap
            else -> null
        }
    }

    private fun loadPersonBitmap(context: Context, person: Person): Bitmap? {
        val icon = person.getIcon() ?: return null
        val drawable = icon.loadDrawable(context) ?: return null
        return when (drawable) {
            is AdaptiveIconDrawable -> drawableToBitmap(drawable)
            is BitmapDrawable -> drawable.bitmap
            is LayerDrawable -> drawableToBitmap(drawable)
            else -> null
        }
    }

    /**
     * Saves a batch of messages and their chat rooms to the DB.
     */
    fun saveMessages(messages: List<NotificationMessage>, onComplete: () -> Unit) {
        scope.launch {
            try {
                getRealm()?.write {
                    // All messages are stored first. Then one room is upserted per distinct room
                    // name, built from the first stored message with that name.
                    messages.map { copyToRealm(it,
                        UpdatePolicy.ALL) }.distinctBy { it.roomName }
                        .map { MessageRoom(it) }
                        .forEach { copyToRealm(it, UpdatePolicy.ALL) }
                }
                // This runs on the worker thread, not the main thread. It also runs when the Realm
                // is null and nothing was written.
                onComplete()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                onComplete()
            }
        }
    }

    /**
     * Interface for processed message callbacks.
     */
    interface ResultCallback {
        fun onMessage(message: NotificationMessage)
        fun onError(throwable: Throwable)
    }

    /**
     * Converts notification data into a [NotificationMessage] on a background thread.
     * Handles text, photos, and emoticons.
     */
    fun handleNotification(
        context: Context?,
        noti: Notification,
        packageName: String,
        profileBitmap: Bitmap?,
        latestMessage: NotificationMessage?,
        callback: ResultCallback
    ) {
        scope.launch {
            // Every result, errors included, reaches the callback on the main thread.
            if (context == null) {
                withContext(Dispatchers.Main) {
                    callback.onError(NullPointerException("Context is null"))
                }
                return@launch
            }
            val bundle = noti.extras
            if (bundle == null) {
                withContext(Dispatchers.Main) {
                    callback.onError(NullPointerException("Bundle is null"))
                }
                return@launch
            }

            val message = NotificationMessage(bundle, noti.`when`, packageName, noti.tickerText)

            // A stored room with the same name and package and type 1 or 256 makes the message
            // count as blocked.
            if (message.isUnreadPlaceholder() || message.isDuplicateOf(latestMessage) || isBlockedRoom(
                    message.roomName, message.packageName
                )
            ) {
                withContext(Dispatchers.Main) {
                    callback.onError(CancellationException("Message is invalid or blocked"))
                }
                return@launch
            }

            // && binds tighter than ||, so the Gmail exclusion applies only to the
            // wearable-extensions test. When both tags match, "photo" wins over the emoticon.
            val photoTag = when {
                message.containsPhotoTag("photo") || message.containsPhotoTag(
                    "\uc0ac\uc9c4"
                ) || bundle.containsKey("android.wearable.EXTENSIONS") && packageName != "com.google.android.gm" -> "photo"

                message.containsPhotoTag("emoticon") || message.containsPhotoTag(
                    "\uc774\ubaa8\ud2f0\ucf58"
                ) -> ">>EMO>"

                else -> null
            }

            photoTag?.let {
                // If external storage is unavailable, the message is kept without media
                // extraction.
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { pictureDir ->
                    message.setMessageFromNotification(context, noti, pictureDir.absolutePath, it)
                }
            }

            // The profile photo path is resolved before the room is saved so the room can take
            // that path.
            val profilePath: String? = resolveProfilePath(context, message, profileBitmap)
            saveMessageRoom(message, profilePath)

            withContext(Dispatchers.Main) {
                callback.onMessage(message)
            }
        }
    }

    private fun isBlockedRoom(roomName: String?, pkgName: String?): Boolean {
        try {
            // If the Realm is null or the query fails, this yields false, so the message is not
            // blocked.
            return (getRealm()?.query<MessageRoom>(
                "roomName == $0 AND (type == $1 OR type == $2) AND packageName == $3",
                roomName, 1, 256, pkgName
            )?.count()?.find() ?: 0L) > 0L
        } catch (e: RealmException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    private suspend fun createUserProfile(
        context: Context,
        message: NotificationMessage,
        profileBitmap: Bitmap?
    ): String? {
        try {
            var photoPath: String? = null
            var isImageSaved = false
            profileBitmap?.let {
                photoPath = UserProfile.createPhotoPath(
                    (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                )
                // The path is stored even when the save fails; only the bitmap itself depends on
                // success.
                isImageSaved = NotificationMessage.saveBitmap(it, photoPath)
            }
            getRealm()?.write {
                copyToRealm(UserProfile(message).apply {
                    if (!photoPath.isNullOrEmpty()) profilePath = photoPath
                    if (isImageSaved && profileBitmap != null) setPhoto(profileBitmap)
                }, UpdatePolicy.ALL)
            }

            return photoPath
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private suspend fun resolveProfilePath(
        context: Context, message: NotificationMessage, profileBitmap: Bitmap?
    ): String? {
        try {
            // A profile scoped to this room, or to no room, matches. A profile without a photo
            // path is recreated by upsert.
            val existingProfile = getRealm()?.query<UserProfile>(
                "userName == $0 AND (roomName == $1 OR roomName == null) AND appName == $2",
                message.senderName, message.roomName, message.packageName
            )?.first()?.find()

            if (existingProfile == null || existingProfile.profilePath == null) {
                return createUserProfile(context, message, profileBitmap)
            } else {
                return updateProfile(context, existingProfile, profileBitmap)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private suspend fun updateProfile(
        context: Context, profile: UserProfile, photo: Bitmap?
    ): String? {
        try {
            if (photo == null) {
                return null
            }
            val width = photo.width
            val height = photo.height
            // Sample points for a 100x100 image are (5,5), (50,50) and (95,95). For a 3x3 image
            // they are (0,0), (1,1) and (2,2).
            if (width < 0 || height < 0) {
                return null
            }

            // Sample three pixels to detect whether the profile image changed
            val firstPixel = photo.getPixel(
                if (width > sampleOffset) sampleOffset else 0, if (height > sampleOffset) sampleOffset else 0
            )
            val centerPixel = photo.getPixel(width / 2, height / 2)
            val lastPixel = photo.getPixel(
                if (width - sampleOffset <= 0) width - 1 else width - sampleOffset,
                if (height - sampleOffset <= 0) height - 1 else height - sampleOffset
            )

            // If the sample pixels are unchanged, the stored path is reused and no file is
            // written.
            if (!isProfileChanged(profile, firstPixel, centerPixel, lastPixel)) {
                return profile.profilePath
            }

            var photoPath: String? = profile.profilePath
            if (photoPath.isNullOrEmpty()) {
                photoPath = UserProfile.createPhotoPath(
                    (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                )
            }
            // The pixels are recorded only after the file is written, so a failed save is retried
            // on the next notification.
            if (NotificationMessage.saveBitmap(photo, photoPath)) {
                getRealm()?.write {
                    // The profile was read outside this transaction and must be fetched again to
                    // be edited. If it was deleted in the meantime, nothing changes.
                    findLatest(profile)?.apply {
                        this.setPixels(firstPixel, centerPixel, lastPixel)
                        this.profilePath = photoPath
                    }
                }
                return photoPath
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private fun isProfileChanged(
        profile: UserProfile?, firstPixel: Int, centerPixel: Int, lastPixel: Int
    ): Boolean {
        // A profile with no stored path always counts as changed.
        return (profile?.profilePath == null || profile.lastPixel != lastPixel || profile.centerPixel != centerPixel || profile.firstPixel != firstPixel)
    }

    /**
     * Saves [NotificationMessage] and [MessageRoom] to the DB inside a write transaction.
     */
    private suspend fun saveMessageRoom(
        message: NotificationMessage,
        photoPath: String?
    ) {
        try {
            getRealm()?.write {
                // The room is bound to this stored copy, not to the caller's unmanaged message.
                val latestMessage = copyToRealm(message, UpdatePolicy.ALL)

                latestMessage.roomName?.let {
                    // This query runs outside the transaction, so its result is brought in with
                    // findLatest before it is edited.
                    val existingRoom = getRealm()?.query<MessageRoom>(
                        "roomName == $0 AND packageName == $1",
                        it,
                        latestMessage.packageName
                    )
                        ?.first()
                        ?.find()
                        ?.let { room -> findLatest(room) }

                    val messageRoom = existingRoom ?: MessageRoom(message)

                    messageRoom.bindNotification(latestMessage)
                    photoPath?.let { path -> messageRoom.profilePath = path }
                    // Both a new room and an existing one are upserted here.
                    copyToRealm(messageRoom, UpdatePolicy.ALL)
                }
            }
        } catch (e: RealmException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
