package com.brivivex.katalkcapturer.model

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * One captured message. The text is kept in [message]; a captured picture is kept as
 * ">>IMG>" (or ">>EMO>" for an emoticon) followed by the path of its saved file.
 */
open class NotificationMessage() : RealmObject {

    @PrimaryKey
    var uuid: String = UUID.randomUUID().toString()
    var roomName: String? = null
    var packageName: String? = null
    var senderName: String? = null
    var message: String? = null
    var time: Long = 0

    constructor(senderName: String?, message: String?, roomName: String?, packageName: String?, time: Long) : this() {
        this.senderName = senderName
        this.message = message
        this.roomName = roomName
        this.packageName = packageName
        this.time = time
    }

    /**
     * Reads a posted notification: the title is the sender, the text the message, and the sub
     * text (or conversation title) the room; without one the room is the sender's own.
     */
    constructor(bundle: Bundle, time: Long, packageName: String, tickerText: CharSequence?) : this() {
        this.time = time
        this.packageName = packageName
        senderName = bundle.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        message = (bundle.getCharSequence(Notification.EXTRA_TEXT) ?: tickerText)?.toString()
        roomName = (bundle.getCharSequence(Notification.EXTRA_SUB_TEXT)
            ?: bundle.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE))?.toString() ?: senderName
    }

    /** Path of the saved picture of an image or emoticon message, else null. */
    val imagePath: String?
        get() = message?.takeIf { it.startsWith(IMAGE_TAG) || it.startsWith(EMOTICON_TAG) }
            ?.substring(IMAGE_TAG.length)?.substringBefore(">>TEXT>>")

    /** A notification without a sender or text, such as an unread-count summary, is no message. */
    fun isUnreadPlaceholder() = senderName.isNullOrEmpty() || message.isNullOrEmpty()

    fun isDuplicateOf(other: NotificationMessage?) = other != null && other.packageName == packageName &&
            other.roomName == roomName && other.senderName == senderName && other.message == message

    fun containsPhotoTag(tag: String) = message?.contains(tag) == true

    fun isRoomDifferentFromSender() = roomName != senderName

    fun getFormattedTime() = MessageRoom(this).formatTime()

    fun getDisplayText(context: Context?) = MessageRoom(this).getDisplayMessage(context)

    /**
     * Saves the notification's picture under [directory] and keeps its path as the message,
     * marked ">>IMG>" for a photo ([tag] "photo") and ">>EMO>" for an emoticon. Without a picture the
     * text stays as it is.
     */
    fun setMessageFromNotification(context: Context, noti: Notification, directory: String, tag: String) {
        val extras = noti.extras
        val picture = extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            ?: noti.getLargeIcon()?.loadDrawable(context)?.let { (it as? android.graphics.drawable.BitmapDrawable)?.bitmap }
            ?: return
        val path = File(directory, "$uuid.png").absolutePath
        if (saveBitmap(picture, path)) {
            message = (if (tag == "photo") IMAGE_TAG else EMOTICON_TAG) + path
        }
    }

    companion object {
        const val IMAGE_TAG = ">>IMG>"
        const val EMOTICON_TAG = ">>EMO>"

        @JvmStatic
        fun saveBitmap(bitmap: Bitmap, path: String?): Boolean {
            if (path == null) return false
            return try {
                File(path).parentFile?.mkdirs()
                FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: Exception) {
                false
            }
        }
    }
}
