/*
 * Backs the room list and message screens with a Realm database: it observes rooms and messages
 * live, marks rooms as read, flags them and deletes them, and loads messages and profiles once.
 * Every method shares one database, which RealmProvider opens on first use and onCleared closes.
 * If that open yields null, the query builders return null, the loads return empty lists and
 * markRoomAsRead reports false. The query builders return unsorted queries that callers pass to
 * observeQuery. Each of the two job fields holds one live observation, so a new call cancels only
 * its own kind.
 */
package app.chat.rooms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.brivivex.katalkcapturer.model.MessageRoom
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile

import app.data.ChatMessage

import io.realm.kotlin.exceptions.RealmException

import io.realm.kotlin.Realm
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.query.RealmResults
import io.realm.kotlin.query.Sort

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.notification.CacheUtils
import app.notification.RealmProvider

class MessageViewModel : ViewModel() {
    /**
     * Because of lazy, the realm is opened on first access and that instance is reused; a null
     * result is cached too and is not retried.
     */
    private val database: Realm? by lazy { createDatabase() }

    private fun createDatabase(): Realm? {
        return RealmProvider.openRealm()
    }

    override fun onCleared() {
        // Checking isClosed first keeps close from being called on a realm that is already closed.
        if (database != null && database?.isClosed() == false) {
            database?.close()
        }
        super.onCleared()
    }

    /**
     * Job of the current observeRooms collection; observeRooms cancels it before starting a new
     * one.
     */
    private var roomsJob: Job? = null
    /**
     * Job of the current observeQuery collection, kept apart from roomsJob so the two observations
     * never cancel each other.
     */
    private var queryJob: Job? = null

    /**
     * Keeps reporting the rooms, newest first, each time they change; with [messageOnly] only the
     * rooms of messenger apps and the app's own rooms. A new call replaces the previous observation.
     */
    fun observeRooms(
        messageOnly: Boolean,
        onResult: (RealmResults<MessageRoom>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        roomsJob?.cancel()
        val query = if (messageOnly) database?.query(MessageRoom::class, "packageName IN $0", MESSENGER_PACKAGES)
        else database?.query(MessageRoom::class)
        roomsJob = viewModelScope.launch {
            // The flow emits the current result and then again on every change; an error goes to
            // onError and ends the collection.
            query?.sort("time", Sort.DESCENDING)?.asFlow()
                ?.catch { e -> onError(e) }
                ?.collect { rooms -> onResult(rooms.list) }
        }
    }

    fun markRoomAsRead(
        roomName: String,
        packageName: String,
        onComplete: (Boolean) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // first().find() yields the one matching room, or null when there is no match or
                // no database.
                val room = database?.let { db ->
                    db.query(MessageRoom::class,
                        "roomName == $0 AND packageName == $1", roomName, packageName
                    ).first().find()
                }
                if (room == null) {
                    withContext(Dispatchers.Main) {
                        onComplete(false) // Room not found
                    }
                    return@launch
                }

                // The room read above is frozen, so findLatest fetches its live copy inside the
                // transaction; if the room has been deleted meanwhile nothing changes, yet
                // onComplete(true) still follows.
                database?.write {
                    findLatest(room)?.let { latest -> latest.readState = 1 }
                }
                
                withContext(Dispatchers.Main) {
                    onComplete(true)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }

    /**
     * Turns the room's type-1 flag (a blocked room, whose notifications are skipped) on, or off
     * again.
     */
    fun toggleRoomFlag(
        room: MessageRoom,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            try {
                database?.write {
                    // Type 1 becomes 0, and any other value, such as 0 or 2, becomes 1.
                    findLatest(room)?.let { latest -> latest.type = if (latest.type == 1) 0 else 1 }
                }
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onError(e) }
            }
        }
    }

    fun deleteRoom(
        roomName: String,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // All removals run in one transaction, so either every deletion commits or, if the
                // block throws, none does. Sender names are read before the messages are deleted
                // because the profile lookup depends on them.
                database?.write {
                    val senderNames = query(NotificationMessage::class,
                        "roomName == $0", roomName
                    ).distinct("senderName")
                        .find().map {
                            it.senderName
                        }
                    // Picks the senders' profiles that belong to this room or have no room at all
                    // (roomName NULL).
                    val profiles = query(UserProfile::class,
                        "userName IN $0 AND (roomName == $1 OR roomName == NULL)",
                        senderNames, roomName
                    ).find()
                    profiles.forEach { profile ->
                        CacheUtils.deleteFile(profile.profilePath)
                    }
                    delete(profiles)

                    val messages = query(NotificationMessage::class,
                        "roomName == $0", roomName
                    ).find()
                    //delete image from cache
                    messages.filter {
                        // The == true test skips messages whose text is null, and only texts
                        // holding the marker have their imagePath passed to deleteFile.
                        it.message?.contains(">>IMG>") == true
                    }.forEach { message ->
                        CacheUtils.deleteFile(message.imagePath)
                    }
                    //delete from database
                    delete(messages)
                    // The room is matched by roomName alone, as the messages are, and only the
                    // first match is removed.
                    query(MessageRoom::class,
                        "roomName == $0", roomName
                    ).first().find()?.let { room ->
                        delete(room)
                    }
                }
                
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }

    fun loadMessages(
        roomName: String,
        packageName: String,
        callback: (List<ChatMessage>) -> Unit
    ) {
        viewModelScope.launch {
            // Only a RealmException is caught; it is recorded in Crashlytics and the callback gets
            // an empty list.
            val messages = try {
                database?.let { db ->
                    db.query(NotificationMessage::class,
                        "roomName == $0 AND packageName == $1", roomName, packageName
                    ).find().map { message ->
                        ChatMessage.builder()
                            .sender(message.senderName)
                            .message(message.message)
                            .time(message.time)
                            .build()
                    }
                } ?: emptyList()
            } catch (e: RealmException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                emptyList()
            }
            
            // viewModelScope runs on the main dispatcher, so the callback runs on the main thread.
            callback(messages)
        }
    }
    fun queryMessagesByTime(
        roomName: String,
        packageName: String,
        startTime: Long,
        endTime: Long
    ): RealmQuery<NotificationMessage>? {
        // BETWEEN includes both ends: with 1000 and 2000, messages at time 1000 and at time 2000
        // both match.
        return database?.query(NotificationMessage::class,
            "roomName == $0 AND packageName == $1 AND time BETWEEN {$2, $3}",
            roomName, packageName, startTime, endTime
        )
    }
    fun queryMessages(
        roomName: String,
        packageName: String
    ): RealmQuery<NotificationMessage>? {
        return database?.query(NotificationMessage::class,
            "roomName == $0 AND packageName == $1", roomName, packageName
        )
    }
    fun observeQuery(
        query: RealmQuery<NotificationMessage>,
        sort: Sort,
        listener: MessageChangeListener,
        onError: (Throwable) -> Unit
    ) {
        // A new query (a search, a date range) replaces the one observed before.
        queryJob?.cancel()
        // Sorting is done here by time, so the query builders can return their queries unsorted.
        queryJob = viewModelScope.launch {
            query.sort("time", sort).asFlow()
                .catch { e ->
                    onError(e)
                }
                .collect { results ->
                    listener.onChanged(results.list)
                }
        }
    }
    fun searchMessages(
        roomName: String,
        packageName: String,
        searchKeyword: String
    ): RealmQuery<NotificationMessage>? {
        // Wrapping the keyword in * lets LIKE match it anywhere: "hi" becomes "*hi*" and matches
        // "oh hi there". A * or ? typed by the user also acts as a wildcard.
        val keyword = "*$searchKeyword*"
        return database?.query(NotificationMessage::class,
            "roomName == $0 AND packageName == $1 AND message LIKE $2",
            roomName, packageName, keyword
        )
    }

    fun loadUserProfiles(
        roomName: String,
        packageName: String,
        onComplete: (List<UserProfile>) -> Unit
    ) {
        viewModelScope.launch {
            val profiles = try {
                // appName is compared with packageName, and distinct keeps one profile for each
                // userName.
                database?.let { db ->
                    db.query(UserProfile::class,
                        "roomName == $0 AND appName == $1", roomName, packageName
                    ).distinct("userName").find()
                } ?: emptyList()
            } catch (e: Exception) {
                // Any Exception produces an empty list and is not reported.
                emptyList()
            }
            
            onComplete(profiles)
        }
    }

    companion object {
        /**
         * observeRooms binds this list to the IN clause on packageName.
         */
        private val MESSENGER_PACKAGES = listOf(
            "com.kakao.talk", "jp.naver.line.android", "kr.co.vcnc.android.couple", "com.instagram.android",
            "com.whatsapp", "com.nhn.android.band", "com.facebook.katana", "com.facebook.orca", "com.viber.voip",
            "org.telegram.messenger", "com.tencent.mobileqq", "com.tencent.mobileqqi", "com.tencent.mm",
            "com.discord", "com.twitter.android", "com.brivivex.katalkcapturer"
        )
    }
}
