package com.brivivex.katalkcapturer.model

import android.graphics.Bitmap

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

import java.io.File
import java.util.UUID

/**
 * A sender's profile within a room of an app: the saved avatar file and three sampled pixels
 * that tell whether a later avatar differs.
 */
open class UserProfile() : RealmObject {

    @PrimaryKey
    var id: String = ""
    var userName: String? = null
    var roomName: String? = null
    var appName: String? = null
    var profilePath: String? = null
    var firstPixel: Int = 0
    var centerPixel: Int = 0
    var lastPixel: Int = 0

    constructor(message: NotificationMessage) : this() {
        userName = message.senderName
        roomName = message.roomName
        appName = message.packageName
        id = "$appName/$roomName/$userName"
    }

    fun setPixels(first: Int, center: Int, last: Int) {
        firstPixel = first
        centerPixel = center
        lastPixel = last
    }

    /** Samples the pixels near the top-left corner, at the centre and near the bottom-right corner. */
    fun setPhoto(photo: Bitmap) {
        val width = photo.width
        val height = photo.height
        setPixels(
            photo.getPixel(if (width > 5) 5 else 0, if (height > 5) 5 else 0),
            photo.getPixel(width / 2, height / 2),
            photo.getPixel(if (width - 5 <= 0) width - 1 else width - 5, if (height - 5 <= 0) height - 1 else height - 5)
        )
    }

    companion object {
        @JvmStatic
        fun createPhotoPath(directory: File?): String = File(directory, "profile_${UUID.randomUUID()}.png").absolutePath
    }
}
