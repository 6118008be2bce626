/*
 * Stores one captured notification message as a Realm object and turns it into values for display:
 * a date string relative to today, message text with image and emoji markers replaced by string
 * resources, and a profile picture shown in an ImageView. The secondary constructor fills time,
 * package, sender, message and room through bindNotification; profilePath, type and readState keep
 * their defaults until a caller sets them. loadProfile loads profilePath through Glide and falls
 * back to the source app's icon, and then to a placeholder, when the path is empty or the load
 * fails.
 */
package com.brivivex.katalkcapturer.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivivex.katalkcapturer.R

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID

open class MessageRoom() : RealmObject {

    /**
     * A new random UUID is generated for each instance, so two rooms built from the same
     * notification still get distinct keys.
     */
    @PrimaryKey
    var uuid: String = UUID.randomUUID().toString()
    var packageName: String? = null
    var senderName: String? = null
    var message: String? = null
    var roomName: String? = null
    var profilePath: String? = null
    /**
     * Read by formatTime as epoch milliseconds.
     */
    var time: Long = 0
    var type: Int = 0
    var readState: Int = 0

    /**
     * Creates a room filled from the given notification.
     */
    constructor(notiMessage: NotificationMessage) : this() {
        bindNotification(notiMessage)
    }

    /**
     * Picks one of three formats in the default time zone: a time such as "PM 3:05" for today, the
     * locale's long date without its year for an earlier day this year, and "yyyy.MM.dd" for any
     * other year.
     */
    fun formatTime(): String {
        val timezone = TimeZone.getDefault()
        val timeCalendar = Calendar.getInstance().apply {
            timeZone = timezone
            timeInMillis = this@MessageRoom.time
        }
        val time = timeCalendar.time
        val todayCalendar = Calendar.getInstance().apply {
            timeZone = timezone
        }

        if (todayCalendar.get(Calendar.YEAR) == timeCalendar.get(Calendar.YEAR)) {

            // Month and day are only compared once the year has matched, so the same day in
            // another year falls through to the full date.
            if (todayCalendar.get(Calendar.MONTH) == timeCalendar.get(Calendar.MONTH)
                && (todayCalendar.get(Calendar.DATE) == timeCalendar.get(Calendar.DATE))
            ) {
                // return only time if message was sent today
                return SimpleDateFormat("a h:mm", Locale.getDefault()).format(time)
            }

            val format = (DateFormat.getDateInstance(
                DateFormat.LONG,
                Locale.getDefault()
            ) as SimpleDateFormat)

            // The regex below drops the year and its neighbouring separators, e.g. "y년 M월 d일"
            // becomes "M월 d일" and "MMMM d, y" becomes "MMMM d".
            var pattern = format.toPattern()
            // remove quote characters from the pattern
            pattern = pattern.replace("'".toRegex(), "")
            // If applyPattern rejects the edited pattern, the formatter keeps the locale's full
            // long pattern, year included.
            try {
                // drop the year part from the pattern
                format.applyPattern(
                    pattern.replace(
                        "\\W?\\s?[Yy]+년?\\W?".toRegex(), ""
                    )
                )
            } catch (ignored: IllegalArgumentException) {
            }
            return format.format(time)
        }
        return SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(time)
    }

    fun getDisplayMessage(context: Context?): String {
        return when {
            // The image marker is checked before the emoji marker, so text holding both shows the
            // image label; a null context yields an empty string.
            message?.contains(">>IMG>") == true -> context?.getString(R.string.captured_image) ?: ""
            message?.contains(">>EMO>") == true -> context?.getString(R.string.captured_emoji) ?: ""
            else -> message.orEmpty()
        }
    }

    fun bindNotification(notiMessage: NotificationMessage) {
        time = notiMessage.time
        packageName = notiMessage.packageName
        senderName = notiMessage.senderName
        message = notiMessage.message
        roomName = notiMessage.roomName
    }

    /**
     * True only when a sender exists and matches the room name.
     */
    fun isSenderRoom() =
        if (senderName != null) senderName == roomName else false

    fun loadProfile(view: ImageView) {
        val context = view.context ?: return
        if (profilePath.isNullOrEmpty()) {
            // A load an earlier binding of this view started is cleared, so it cannot replace the icon.
            Glide.with(context).clear(view)
            loadAppIcon(context, view)
        } else {
            // Padding is cleared before the picture loads, since loadAppIcon does not touch it.
            view.setPadding(0, 0, 0, 0)

            // KakaoTalk pictures are shown unclipped and fitted; those from other apps get the
            // circle background and a clipped outline.
            if ("com.kakao.talk" == packageName) {
                view.setBackgroundResource(0)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                view.setBackgroundResource(R.drawable.bg_circle)
                view.clipToOutline = true
                view.scaleType = ImageView.ScaleType.FIT_XY
            }

            // Disk caching is off, so the file at profilePath is read again on every bind.
            Glide
                .with(context)
                .load(profilePath)
                .apply(RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadAppIcon(context, view)
                        // Returning true keeps Glide from then setting its (absent) error drawable
                        // over the app icon just set.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the loaded drawable into the view.
                        return false
                    }
                }).into(view)
        }
    }

    /**
     * Any exception, such as a missing or null package (looked up as an empty name), swaps in the
     * placeholder background and default profile image.
     */
    private fun loadAppIcon(context: Context, view: ImageView) {
        try {
            val packageManager = context.packageManager
            view.setBackgroundResource(R.drawable.bg_circle)
            view.clipToOutline = true
            view.setImageDrawable(packageManager.getApplicationIcon(packageName ?: ""))
        } catch (e: Exception) {
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            view.setBackgroundResource(R.drawable.ic_notification_card_placeholder)
            view.setImageResource(R.drawable.ic_default_profile)
        }
    }

    /**
     * Equality covers only time, package, sender, room and message; uuid, profilePath and type are
     * ignored, so rows with different keys can be equal. hashCode follows the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check comes first so that a subclass instance is never equal; the is-check
        // that follows lets the compiler smart-cast other.
        if (javaClass != other?.javaClass) return false
        if (other !is MessageRoom) return false

        if (time != other.time) return false
        if (packageName != other.packageName) return false
        if (senderName != other.senderName) return false
        if (roomName != other.roomName) return false
        return message == other.message
    }

    override fun hashCode(): Int = Objects.hash(time, packageName, senderName, roomName, message)
}
