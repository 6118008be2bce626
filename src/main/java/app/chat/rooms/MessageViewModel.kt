package app.chat.rooms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.brivivex.katalkcapturer.model.MessageRoom
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile

import dto.ChatMessage

import io.realm.kotlin.exceptions.RealmException

import j9.i_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.notification.CacheUtils
import util.DatabaseProvider

import y9.b_2
import y9.f_2

class MessageViewModel : ViewModel() {
    private val database: i_2? by lazy { createDatabase() }

    private fun createDatabase(): i_2? {
        return DatabaseProvider.getRealm()
    }

    override fun onCleared() {
        if (database != null && database?.isClosed() == false) {
            database?.close()
        }
        super.onCleared()
    }

    fun markRoomAsRead(
        roomName: String,
        packageName: String,
        onComplete: (Boolean) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // $0 and $1 stay literal because a digit cannot start a Kotlin identifier; they
                // are bound to the arguments that follow the query.
                val room = database?.let { db ->
                    db.i(MessageRoom::class,
                        "roomName == $0 AND packageName == $1", roomName, packageName
                    ).first().c()
                }
                // A missing room is reported as onComplete(false), not through onError.
                if (room == null) {
                    // Results and errors reach the caller on the main thread.
                    withContext(Dispatchers.Main) {
                        onComplete(false) // Room not found
                    }
                    return@launch
                }

                database?.x {
                    O(room)?.let { latest -> latest.readState = 1 }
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

    fun deleteRoom(
        roomName: String,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            try {
                database?.x {
                    val senderNames = i(NotificationMessage::class,
                        "senderName == $0", roomName
                    ).R("senderName")
                        .c().map {
                            it.senderName
                        }
                    // Profiles with no room are matched as well as those bound to this room.
                    val profiles = i(UserProfile::class,
                        "userName IN $0 AND (roomName == $1 OR roomName == NULL)",
                        senderNames, roomName
                    ).c()
                    // Image files are removed while the profiles are still loaded, because the
                    // paths are read from the same records passed on next.
                    profiles.forEach { profile ->
                        CacheUtils.deleteFile(profile.imagePath)
                    }
                    k(profiles)

                    val messages = i(NotificationMessage::class,
                        "roomName == $0", roomName
                    ).c()
                    //delete image from cache
                    messages.filter {
                        // Only messages whose text holds the ">>IMG>" marker have a cached image;
                        // a null message counts as having none.
                        it.message?.contains(">>IMG>") == true
                    }.forEach { message ->
                        CacheUtils.deleteFile(message.imagePath)
                    }
                    //delete from database
                    k(messages)
                    // The room record goes last and only if one exists, so messages are cleared
                    // even when no room record is found.
                    i(MessageRoom::class,
                        "roomName == $0", roomName
                    ).first().c()?.let { room ->
                        k(room)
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
            // Only RealmException is caught and reported, yielding an empty list; any other
            // failure ends the coroutine and callback is never called. A null database also yields
            // an empty list.
            val messages = try {
                database?.let { db ->
                    db.i(NotificationMessage::class,
                        "roomName == $0 AND packageName == $1", roomName, packageName
                    ).c().map { message ->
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
            
            callback(messages)
        }
    }
    fun queryMessagesByTime(
        roomName: String,
        packageName: String,
        startTime: Long,
        endTime: Long
    ): b_2<NotificationMessage>? {
        // BETWEEN includes both ends, so startTime 1000 and endTime 2000 match messages timed
        // exactly 1000 or 2000.
        return database?.i(NotificationMessage::class,
            "roomName == $0 AND packageName == $1 AND time BETWEEN {$2, $3}",
            roomName, packageName, startTime, endTime
        )
    }
    fun queryMessages(
        roomName: String,
        packageName: String
    ): b_2<NotificationMessage>? {
        return database?.i(NotificationMessage::class,
            "roomName == $0 AND packageName == $1", roomName, packageName
        )
    }
    fun observeQuery(
        query: b_2<NotificationMessage>,
        sort: f_2,
        listener: MessageChangeListener,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch {
            query.G("time", sort).a()
                .catch { e ->
                    onError(e)
                }
                .collect { results ->
                    listener.onChanged(results.a())
                }
        }
    }
    fun searchMessages(
        roomName: String,
        packageName: String,
        searchKeyword: String
    ): b_2<NotificationMessage>? {
        // Realm LIKE treats * as any run of characters, so "hi" becomes "*hi*" and matches "oh hi
        // there"; a * or ? typed in the keyword also acts as a wildcard.
        val keyword = "*$searchKeyword*"
        return database?.i(NotificationMessage::class,
            "roomName == $0 AND packageName == $1 AND message LIKE $2",
            roomName, packageName, keyword
        )
    }

    fun loadUserNames(
        roomName: String,
        packageName: String,
        onComplete: (List<UserProfile>) -> Unit
    ) {
        viewModelScope.launch {
            // Unlike loadMessages, any Exception is swallowed without a report and yields an empty
            // list.
            val profiles = try {
                database?.let { db ->
                    db.i(UserProfile::class,
                        "roomName == $0 AND appName == $1", roomName, packageName
                    ).R("userName").c()
                } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            
            onComplete(profiles)
        }
    }
}
