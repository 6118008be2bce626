/*
 * Shows a list of stored notification messages as chat bubbles in a RecyclerView, one row per
 * message, with each row's look depending on its neighbours in the list. bindMessage compares each
 * message with the one before and after it. From that it decides whether to show a date header,
 * the sender's name and avatar, the bubble arrow and the time, and whether to draw an image row
 * instead of a text bubble. Sender avatars come from a name-to-path map filled by updateProfiles,
 * falling back to the posting app's icon. Row taps copy the text, long presses offer deletion from
 * Realm, and badge taps go to the listener set by setListener.
 */
package app.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.binding.BubbleBinding
import app.chat.MessageFragment
import app.notification.RealmProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brivivex.katalkcapturer.R
import com.brivivex.katalkcapturer.SecretMessageViewer
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile

import io.realm.kotlin.MutableRealm
import io.realm.kotlin.ext.query

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * unreadCount is fixed at construction and drives the footer row. textColor colours the sender
 * name in every row.
 */
class MessageAdapter2(
    private var messages: List<NotificationMessage>,
    private var textColor: Int,
    private val unreadCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Stays null until setListener is called and after clearListener or reset, so badge taps are
     * ignored then.
     */
    private var listener: MessageFragment.Callbacks? = null
    /**
     * Maps a sender name to a profile image path. Filled only through updateProfiles and emptied
     * by reset.
     */
    private val profilePaths: HashMap<String?, String> = HashMap()
    /**
     * Starts true and is switched off by bindAppIcon after an unexpected icon lookup failure.
     */
    private var isIconEnable = true

    fun getMessage(i: Int): NotificationMessage? = messages.getOrNull(i)
    private fun getNextMessage(i: Int): NotificationMessage? = messages.getOrNull(i + 1)
    /**
     * All three lookups return null outside the list, so the first row has no previous message and
     * the last has no next one.
     */
    private fun getPreMessage(i: Int): NotificationMessage? = messages.getOrNull(i.minus(1))


    inner class MessageViewHolder(val binding: BubbleBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.bodyText.setOnLongClickListener {
                // bindingAdapterPosition is -1 while the row is being removed or rebound, which
                // getOrNull turns into null. Returning true still consumes the long press, so no
                // click follows it.
                val message = getMessage(this.bindingAdapterPosition) ?: return@setOnLongClickListener true
                showDialog(it.context, message.uuid)
                true
            }

            binding.bodyText.setOnClickListener {
                val message = getMessage(this.bindingAdapterPosition) ?: return@setOnClickListener
                copy(it.context, message)
            }

            binding.badgeView.setOnClickListener {
                val i = bindingAdapterPosition
                val message = getMessage(i) ?: return@setOnClickListener
                // The last argument is true when the room name differs from the sender name.
                listener?.onImageClicked(
                    it,
                    message.imagePath,
                    message.roomName,
                    message.packageName,
                    i,
                    message.roomName != message.senderName
                )
            }
        }

        private fun copy(context: Context, message: NotificationMessage) {
            // A message with null text copies nothing and shows no toast.
            message.message?.run {
                // only texts below this encoded size are copied
                if (this.toByteArray().size >= 517716) return

                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("message", this)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
            }
        }

        private fun deleteMessageById(realm: MutableRealm, id: String?) {
            val message = id?.run {
                // Only the first row with a matching uuid is deleted. A null id or no match leaves
                // the database unchanged.
                realm.query<NotificationMessage>("uuid == \$0", this).first().find()
            } ?: return
            realm.delete(message)
        }

        private fun delete(id: String?) {
            // Runs off the main thread. The adapter's own list is not touched here, so the row
            // stays on screen until setMessages is called with a new list.
            CoroutineScope(Dispatchers.IO).launch {
                val realm = RealmProvider.openRealm() ?: return@launch

                try {
                    realm.write {
                        deleteMessageById(
                            this,
                            id
                        )
                    }
                } catch (e: Exception) {
                    // A failed write is recorded to Crashlytics and otherwise ignored, with no
                    // message to the user.
                    FirebaseCrashlytics.getInstance().recordException(e)
                } finally {
                    // Closing in finally releases the Realm whether the write succeeded or threw.
                    realm.close()
                }
            }

        }

        private fun showDialog(context: Context, id: String?) {
            // Deletion happens only through the positive button; cancel just closes the dialog.
            AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                .setTitle(context.getString(R.string.dialog_delete_title))
                .setMessage(context.getString(R.string.dialog_delete_message)).setPositiveButton(
                    R.string.delete
                ) { _, _ ->
                    delete(id)
                }.setNegativeButton(R.string.cancel, null).create().show()
        }

    }

    private fun isKor() : Boolean {
        // Compares only the language code, so every Korean-language locale counts, whatever its
        // region.
        return Locale.getDefault().language == Locale.KOREAN.language
    }

    private fun isDifferentDay(prev: Long, current: Long): Boolean {
        // A negative previous time means there is no previous message, so the first row always
        // gets a date header.
        if(prev < 0) {
            return true
        }
        val currentCalendar = Calendar.getInstance().apply {
            timeInMillis = current
        }
        val prevCalendar = Calendar.getInstance().apply {
            timeInMillis = prev
        }
        // Uses the default time zone, so the day boundary is local midnight.
        return prevCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
                || prevCalendar.get(Calendar.DAY_OF_YEAR) != currentCalendar.get(Calendar.DAY_OF_YEAR)
    }
    private fun isSameMinute(prev:Long, current:Long) : Boolean {
        val currentCalendar = Calendar.getInstance().apply {
            timeInMillis = current
        }
        val prevCalendar = Calendar.getInstance().apply {
            timeInMillis = prev
        }
        // Compares calendar fields, not elapsed time. 10:00:00 and 10:00:59 count as the same
        // minute, while 10:00:59 and 10:01:00 do not, though only one second apart.
        return prevCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && prevCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)
                && prevCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)
                && prevCalendar.get(Calendar.HOUR_OF_DAY) == currentCalendar.get(Calendar.HOUR_OF_DAY)
                && prevCalendar.get(Calendar.MINUTE) == currentCalendar.get(Calendar.MINUTE)
    }
    private fun formatTime(time:Long) : String {
        // Gives a 12-hour time with the AM/PM marker first, in the device locale.
        return SimpleDateFormat("a hh:mm", Locale.getDefault()).format(Date(time))
    }

    private fun bindAppIcon(view: ImageView, packageName: String?) {
        val pm = view.context.packageManager

        // The oval background and outline clipping make both the app icon and the fallback image
        // show as a circle.
        view.setBackgroundResource(R.drawable.secret_shapeoval)
        view.visibility = View.VISIBLE
        view.clipToOutline = true

        if (packageName != null && isIconEnable) {
            try {
                view.setImageDrawable(pm.getApplicationIcon(packageName))
                view.scaleType = ImageView.ScaleType.FIT_XY
                view.setPadding(0, 0, 0, 0)
                return
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that is not installed gets the fallback image in its own row only.
            } catch (e: Exception) {
                // After any other failed icon lookup, every later row uses the fallback image.
                // reset() does not restore this flag.
                isIconEnable = false
            }
        }

        view.setImageResource(R.drawable.ic_panorama_fisheye_24px)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view.setPadding(8, 8, 8, 8)
    }


    /**
     * With a profile URL the avatar is loaded through Glide; without one the app icon is shown at
     * once.
     */
    private fun loadImage(
        imageView: ImageView,
        imageUrl: String?,
        packageName: String?
    ) {
        if (imageUrl == null) {
            // A load an earlier binding started is cleared, so it cannot replace this row's icon.
            Glide.with(imageView.context).clear(imageView)
            bindAppIcon(imageView, packageName)
        } else {
            when {
                "com.kakao.talk" == packageName -> {
                    // Rows from this one package get no oval background, while all others are
                    // clipped to the oval.
                    imageView.background = null
                    imageView.scaleType =
                        ImageView.ScaleType.FIT_CENTER
                }

                else -> {
                    imageView.setBackgroundResource(R.drawable.secret_shapeoval)
                    imageView.clipToOutline = true
                    imageView.scaleType =
                        ImageView.ScaleType.FIT_XY
                }
            }
            imageView.setPadding(0, 0, 0, 0)
            Glide.with(imageView.context)
                .load(imageUrl)
                .apply(
                    RequestOptions()
                        .circleCrop()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .sizeMultiplier(0.75f)
                )
                .listener(object :
                    RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true marks the failure as handled, so Glide sets no error
                        // drawable and the app icon shown here stays.
                        bindAppIcon(imageView, packageName)
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide place the loaded image into the view as
                        // usual.
                        return false
                    }
                }).into(imageView)
        }
    }

    fun updateProfiles(users: List<UserProfile>) {
        users.forEach {
            val icon = it.profilePath
            val key = it.userName
            // The first path seen for a name wins. Later updates for the same name are ignored
            // until reset clears the map, and entries with a null name or path are skipped.
            if (icon != null && key != null && !profilePaths.containsKey(key)) {
                profilePaths[key] = icon
            }
        }
    }

    fun bindMessage(holder: MessageViewHolder, index: Int) {

        // The current message is read by the holder's adapter position, while neighbours and the
        // footer check use the index argument.
        val currentMessage = getMessage(holder.bindingAdapterPosition)
        val context = holder.binding.contentLayout.context
        if (currentMessage == null || context == null) {
            holder.binding.contentLayout.isVisible = false
            return
        }

        holder.binding.contentLayout.isVisible = true

        val senderText = currentMessage.senderName
        // The timeText view carries the sender name, and the time itself goes into senderText or
        // statusText below.
        holder.binding.timeText.text = senderText
        holder.binding.timeText.setTextColor(this.textColor)

        val profilePath = this.profilePaths[senderText]

        this.loadImage(holder.binding.msgImageIcon, profilePath, currentMessage.packageName)

        // cut off
        if (this.unreadCount > 8 && index == this.messages.size - this.unreadCount) {
            holder.binding.footerText.isVisible = true
        } else {
            holder.binding.footerText.isVisible = false
        }

        // A message with no text is bound as an empty one, so the bubble views and date header
        // do not keep what the recycled view last showed.
        val messageText = currentMessage.message ?: ""

        val preMessage = this.getPreMessage(index)
        val preTime = preMessage?.time ?: -1L
        val time = currentMessage.time
        val params = holder.binding.bubbleLayout.layoutParams as RelativeLayout.LayoutParams
        // Text containing the image marker is laid out as an image row, and the bubble and time views
        // are hidden.
        if (messageText.contains(">>IMG>")) {
            val split = messageText.split(">>TEXT>>")
            holder.binding.timeText.isVisible = true
            holder.binding.msgImageIcon.isVisible = true

            holder.binding.bubbleLayout.isVisible = false
            holder.binding.statusText.isVisible = true
            holder.binding.senderText.isVisible = false

            val imageUrl = if (split.size > 1) {
                holder.binding.statusText.text = this.formatTime(time)
                params.leftMargin = 0
                holder.binding.bubbleLayout.layoutParams = params

                // The image URL comes from the text before the caption marker, with its first six
                // characters dropped.
                split[0].substring(6)

            } else {
                holder.binding.bubbleLayout.isVisible = false
                holder.binding.senderText.isVisible = false

                messageText.substring(6)
            }

            holder.binding.badgeView.isVisible = true

            // Uses the whole message text as the badge's transition name, so the view given to
            // onImageClicked can be matched on the next screen.
            ViewCompat.setTransitionName(holder.binding.badgeView, messageText)

            Glide.with(context)
                .load(imageUrl)
                .dontAnimate()
                .apply(
                    RequestOptions()
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                )
                .into(holder.binding.badgeView)

            holder.binding.badgeView.clipToOutline = true
        } else {
            holder.binding.bubbleLayout.isVisible = true
            holder.binding.bodyText.text = messageText
            holder.binding.senderText.isVisible = true

            holder.binding.badgeView.isVisible = false

            holder.binding.statusText.isVisible = false

            val nextMessage = this.getNextMessage(index)
            // With no next message, the time one minute from now is used and the sender is taken
            // as unchanged. The last row therefore normally falls in a different minute and shows
            // its time.
            val nextTime = nextMessage?.time ?: (System.currentTimeMillis() + (1000 * 60))

            val preSender = preMessage?.senderName ?: senderText
            val nextSender = nextMessage?.senderName ?: senderText

            // A message from the same sender within the same minute as the previous one joins its
            // group. It hides the name and avatar, drops the bubble arrow and uses a 52dp margin
            // to line up under the earlier bubble. The first row has a previous time of -1, so it
            // always starts a group.
            if (isSameMinute(preTime, time) && senderText == preSender) {
                holder.binding.timeText.isVisible = false
                holder.binding.msgImageIcon.isVisible = false

                holder.binding.bubbleLayout.setArrowWidth(0F)
                holder.binding.bubbleLayout.setArrowHeight(0F)

                params.leftMargin = SecretMessageViewer.dpToPx(context, 52F).toInt()
            } else {
                holder.binding.timeText.isVisible = true
                holder.binding.msgImageIcon.isVisible = true

                holder.binding.bubbleLayout.setArrowWidth(SecretMessageViewer.dpToPx(context, 8F))
                holder.binding.bubbleLayout.setArrowHeight(SecretMessageViewer.dpToPx(context, 8F))
                params.leftMargin = SecretMessageViewer.dpToPx(context, 4F).toInt()
            }
            holder.binding.bubbleLayout.layoutParams = params

            // Only the last bubble of a same-sender, same-minute run shows its time.
            if (isSameMinute(nextTime, time) && senderText == nextSender) {
                holder.binding.senderText.isVisible = false
            } else {
                holder.binding.senderText.isVisible = true
                holder.binding.senderText.text = this.formatTime(time)
            }
        }


        if (this.isDifferentDay(preTime, time)) {
            // The pattern is chosen by language: a Korean-language date in Korean locales, else
            // year.month.day followed by the short weekday name.
            holder.binding.titleText.text = SimpleDateFormat( if (isKor()) "yyyy년 MM월 dd일 E요일" else "yyyy.MM.dd EEE" , Locale.getDefault()).format(time)
            holder.binding.titleText.isVisible = true
            // Raises the header above sibling views that overlap it in the row layout.
            holder.binding.titleText.bringToFront()
        } else {
            holder.binding.titleText.isVisible = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val binding = BubbleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MessageViewHolder(binding)
    }

    override fun getItemCount() = messages.size

    /**
     * Casts every holder to MessageViewHolder, matching the only holder type onCreateViewHolder
     * creates.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindMessage(holder as MessageViewHolder, position)

    fun reset() {
        clearListener()
        profilePaths.clear()
    }

    fun setListener(listener: MessageFragment.Callbacks) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun setMessages(newMessages: List<NotificationMessage>) {
        messages = newMessages
        // Rebinds every row, since neighbouring rows can change grouping, headers and footer when
        // the list changes.
        notifyDataSetChanged()
    }
}
