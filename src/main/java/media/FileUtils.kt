/*
 * Stateless helpers the render worker uses to place, name, read and remove files. The folder
 * lookups defer to the app's FileUtils, and the rest use plain java.io, java.nio and Android media
 * APIs.
 */
package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The render worker's file helpers (the app's FileUtils has the folders they build on).
 */
object FileUtils {
    /** Where the worker writes the video before it is published: the app's storage. */
    fun getOutputFolder(context: Context): File = com.pellania.imagestovideo.FileUtils.getAppStorageDir(context)

    /** Where the video stays when MediaStore takes none: the public Movies folder. */
    fun getFallbackFolder(context: Context): File = com.pellania.imagestovideo.FileUtils.getMoviesDir()

    /** Scoped storage (Android 10 on): a video is published by writing it into its MediaStore row. */
    fun useMediaStore() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The image file decoded at 1/divider of its size; throws when it can't be read. */
    fun decodeSampledBitmap(divider: Int, path: String): Bitmap {
        val options = BitmapFactory.Options()
        // BitmapFactory rounds inSampleSize down to a power of two: 4 yields a quarter of each
        // side, 3 acts as 2, and 1 or less keeps the full size.
        options.inSampleSize = divider
        return BitmapFactory.decodeFile(path, options) ?: throw IOException("can't decode $path")
    }

    /** The extension, without its dot ("" when there is none). */
    fun getExtension(path: String) = path.substringAfterLast('.', "")

    /** name + extension, or "name (n)" + extension, whichever no file in that folder of the external storage has. */
    fun getAvailableFileName(context: Context, relativePath: String, name: String, extension: String): String {
        val folder = File(Environment.getExternalStorageDirectory(), relativePath)
        // Here the extension carries its own dot, such as ".mp4": with Clip.mp4 and Clip (1).mp4
        // present, name Clip gives Clip (2).mp4.
        var fileName = name + extension
        var n = 1
        while (File(folder, fileName).exists()) fileName = "$name (${n++})$extension"
        return fileName
    }

    /** The video's length in ms, 0 when it can't be read. */
    fun getVideoDuration(context: Context, file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // A missing duration key gives 0 through the null check; a non-numeric value or a
            // failing data source lands in the catch and also gives 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            // Released in finally, so the retriever's native resources are freed on every path.
            retriever.release()
        }
    }

    fun copyFile(source: File, destination: File) = try {
        // REPLACE_EXISTING overwrites a file already at the destination; any IOException turns
        // into false.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        true
    } catch (e: IOException) {
        false
    }

    /** The name with the characters file systems refuse, and its spaces unless kept, as "_". */
    fun sanitizeFileName(name: String, keepSpaces: Boolean) =
        name.replace(Regex(if (keepSpaces) "[\\\\/:*?\"<>|]" else "[\\\\/:*?\"<>|\\s]"), "_")

    /** name (the file at path's own when empty) ending in the extension once. */
    fun buildFileName(path: String, name: String, extension: String): String {
        // Here the extension has no dot: ("/x/photo.jpg", "", "mp4") gives photo.mp4, and the name
        // "Trip.mp4" stays as it is rather than becoming Trip.mp4.mp4.
        val base = name.ifEmpty { File(path).nameWithoutExtension }
        return if (base.endsWith(".$extension")) base else "$base.$extension"
    }

    fun deleteOutputFile(context: Context, fileName: String) {
        // A file that isn't there is a no-op, and the result of delete is not returned.
        File(getOutputFolder(context), fileName).delete()
    }

    fun deleteFolder(folder: File) {
        folder.deleteRecursively()
    }
}
