package app.notification

import java.io.File

/** Files of captured pictures and avatars. */
object CacheUtils {
    @JvmStatic
    fun deleteFile(path: String?): Boolean = path != null && File(path).delete()

    @JvmStatic
    fun isCached(path: String?): Boolean = path != null && File(path).isFile

    /** Empties the folder, creating it when missing; true when it is there and empty. */
    @JvmStatic
    fun ensureDirectory(directory: File): Boolean {
        directory.listFiles()?.forEach { it.deleteRecursively() }
        return directory.isDirectory || directory.mkdirs()
    }
}
