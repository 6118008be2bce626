/*
 * Reads and deletes stored notification messages and user profiles in one Realm, which
 * RealmProvider opens on first use. Each public method except findProfilePath starts a coroutine
 * in viewModelScope, runs a query or a write transaction, and reports through a callback. Write
 * failures are recorded to Crashlytics and reported as false. Message kinds are told apart by
 * marker text inside the message, matched with LIKE or BEGINSWITH. onCleared closes the Realm if
 * it is still open.
 */
package app.chat.rooms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.notification.CacheUtils
import app.notification.RealmProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brivivex.katalkcapturer.model.NotificationMessage
import com.brivivex.katalkcapturer.model.UserProfile
import io.realm.kotlin.MutableRealm
import io.realm.kotlin.Realm
import io.realm.kotlin.exceptions.RealmException
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.RealmResults
import io.realm.kotlin.query.Sort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationRepository : ViewModel() {

    /** Receives the messages found, newest first; null when no Realm could be opened. */
    fun interface ResultCallback {
        fun onResult(messages: RealmResults<NotificationMessage>?)
    }

    private val realmLazy = lazy { RealmProvider.openRealm() }

    /**
     * When this is null, every ?. call below does nothing, so the delete methods still report true
     * and the queries report null.
     */
    private val realm: Realm? by realmLazy

    override fun onCleared() {
        // Checking isClosed first means close is called only on a Realm that is still open.
        if (realm?.isClosed() == false) {
            realm?.close()
        }
        super.onCleared()
    }

    fun removeTextMessages(
        roomName: String,
        packageName: String,
        callback: (Boolean) -> Unit
    ) {
        // realm.write suspends while the transaction runs, and the callback is sent to the main
        // thread on both success and failure.
        viewModelScope.launch {
            try {
                // In LIKE, * is a wildcard, so this matches any message containing the text
                // marker, within this room and app only.
                realm?.write { deleteMatching(roomName, "*>>TEXT>>*", packageName, this) }
                withContext(Dispatchers.Main) { callback(true) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                withContext(Dispatchers.Main) { callback(false) }
            }
        }
    }

    /**
     * Runs inside the caller's write transaction. The query is made on the MutableRealm, so its
     * results are live and can be deleted directly. An empty result deletes nothing.
     */
    private fun deleteMatching(
        roomName: String,
        messagePattern: String,
        packageName: String,
        realm: MutableRealm
    ) {
        realm.delete(
            realm.query<NotificationMessage>(
                "roomName == $0 AND message LIKE $1 AND packageName == $2",
                roomName, messagePattern, packageName
            ).find()
        )
    }

    fun deleteMessage(message: NotificationMessage, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                realm?.write { removeMessage(message, this) }
                withContext(Dispatchers.Main) { callback(true) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                withContext(Dispatchers.Main) { callback(false) }
            }
        }
    }

    /** The message comes from a query outside this write, so its live copy is deleted, then its picture file. */
    private fun removeMessage(message: NotificationMessage, realm: MutableRealm) {
        // findLatest gives null if the message was already deleted; in that case only the picture
        // file is removed.
        realm.findLatest(message)?.let { realm.delete(it) }
        CacheUtils.deleteFile(message.imagePath)
    }

    /**
     * Run after the picture folder was emptied: removes the image and emoticon messages whose
     * picture file is gone. The callback, on the main thread, says whether that worked.
     */
    fun removeMissingPictureMessages(callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                realm?.write {
                    // Only messages that start with the image or emoticon marker are checked. Each
                    // one whose imagePath is no longer cached is deleted in this same transaction.
                    query<NotificationMessage>("message BEGINSWITH $0 OR message BEGINSWITH $1", ">>IMG>", ">>EMO>")
                        .find()
                        .filter { !CacheUtils.isCached(it.imagePath) }
                        .forEach { delete(it) }
                }
                withContext(Dispatchers.Main) { callback(true) }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                withContext(Dispatchers.Main) { callback(false) }
            }
        }
    }

    fun findImageMessage(
        roomName: String,
        packageName: String,
        listener: ResultCallback
    ) {
        viewModelScope.launch {
            try {
                // The * on both sides matches the image marker anywhere in the text, and sorting
                // by time descending puts the newest first.
                val images = realm?.query<NotificationMessage>(
                    "roomName == $0 AND message LIKE $1 AND packageName == $2",
                    roomName, "*>>IMG>*", packageName,
                )?.sort("time", Sort.DESCENDING)?.find()
                withContext(Dispatchers.Main) { listener.onResult(images) }
            } catch (e: RealmException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /** Finds the messages of every room whose text holds the keyword, ignoring case. */
    fun searchNotifications(keyword: String, listener: ResultCallback) {
        viewModelScope.launch {
            try {
                val found = realm?.query<NotificationMessage>("message CONTAINS[c] $0", keyword)
                    ?.sort("time", Sort.DESCENDING)?.find()
                // Unlike findImageMessage, a RealmException here still reaches the listener, with
                // null.
                listener.onResult(found)
            } catch (e: RealmException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                listener.onResult(null)
            }
        }
    }

    /** The avatar file of the sender in the given app, or null when none was saved. */
    fun findProfilePath(senderName: String?, packageName: String?): String? =
        realm?.query<UserProfile>("userName == $0 AND appName == $1", senderName, packageName)
            ?.first()?.find()?.profilePath

    fun loadUserIcon(
        name: String,
        roomName: String,
        packageName: String,
        callback: (String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // Unlike findProfilePath, this also matches the room. first() keeps one profile
                // when several match, and a missing profile gives null.
                val profile = realm?.query<UserProfile>(
                    "userName == $0 AND roomName == $1 AND appName == $2",
                    name, roomName, packageName
                )?.first()?.find()
                callback(profile?.profilePath)
            } catch (e: RealmException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                callback(null)
            }
        }
    }
}
