/*
 * Saves base64-encoded content into the public Downloads folder and returns Uris for files there.
 * saveFileInDownloads decodes the data and picks a MIME type from the extension. It then asks
 * generateUniqueFileName for a free name, passing a check for whether a name is taken. On API 29
 * and above it writes through a pending MediaStore entry. Below that it writes a plain File and
 * wraps it in a FileProvider Uri. The two logging helpers only dump the state of Downloads to
 * Timber and catch their own errors, and no state is kept between calls.
 */
package dalrenia.dgis.ru.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.Locale
import timber.log.Timber

/**
 * Has no instance state; every member lives in the companion object and is called as
 * FileUtils.name.
 */
class FileUtils {
    companion object {
        /**
         * Generate unique file name by adding suffix like (1), (2), etc.
         * @param fileName Original file name
         * @param checkExists Function to check if file exists
         * @return Unique file name
         */
        internal fun generateUniqueFileName(fileName: String, checkExists: (String) -> Boolean): String {
            Timber.d("generateUniqueFileName: checking '%s'", fileName)

            // Check if original name is unique
            if (!checkExists(fileName)) {
                Timber.d("generateUniqueFileName: '%s' doesn't exist, using it", fileName)
                return fileName
            }

            Timber.d("generateUniqueFileName: '%s' exists, generating unique name", fileName)

            // Split name and extension
            val file = File(fileName)
            // Kotlin's File.extension is the text after the last dot of the last path segment, so
            // "report.pdf" splits into "report" and "pdf", and "archive.tar.gz" into "archive.tar"
            // and "gz", giving candidates like "archive.tar (1).gz".
            val extension = file.extension
            val nameWithoutExtension = if (extension.isNotEmpty()) {
                fileName.removeSuffix(".$extension")
            } else {
                fileName
            }

            // Counting starts at 1, so the first candidate for "report.pdf" is "report (1).pdf",
            // then "report (2).pdf", and so on. The loop has no upper bound and stops only at the
            // first candidate for which checkExists returns false.
            var counter = 1
            var uniqueName: String
            do {
                uniqueName = if (extension.isNotEmpty()) {
                    "$nameWithoutExtension ($counter).$extension"
                } else {
                    "$nameWithoutExtension ($counter)"
                }

                Timber.d("generateUniqueFileName: trying '%s'", uniqueName)

                // The counter is bumped after the candidate is built, so the name returned is the
                // last one tested, not one ahead.
                counter++
            } while (checkExists(uniqueName))

            Timber.d("generateUniqueFileName: final name is '%s'", uniqueName)
            return uniqueName
        }

        /**
         * Check if file exists in Downloads folder (both MediaStore and file system)
         */
        private fun fileExistsInDownloads(context: Context, fileName: String): Boolean {
            // Check MediaStore
            val uriFromMediaStore = getExistingFileUri(context, fileName)
            // A name counts as taken if either source reports it. getExistingFileUri matches
            // DISPLAY_NAME across the whole Downloads collection without filtering on
            // RELATIVE_PATH, so a same-named entry in a subfolder also blocks the name.
            val existsInMediaStore = uriFromMediaStore != null

            // Also check file system directly
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)
            val existsInFileSystem = file.exists()

            val exists = existsInMediaStore || existsInFileSystem
            Timber.d("fileExistsInDownloads: '%s' - MediaStore: %s, FileSystem: %s, Result: %s",
                fileName, existsInMediaStore, existsInFileSystem, exists)

            return exists
        }

        /**
         * Check that the file resolves to a location inside the given directory
         */
        private fun isInsideDirectory(dir: File, file: File): Boolean {
            // Canonical paths resolve ".." segments and symlinks before comparing. For example,
            // "../x" under /sdcard/Download becomes /sdcard/x. canonicalFile can throw
            // IOException.
            val basePath = dir.canonicalFile.path
            val targetPath = file.canonicalFile.path
            // Appending the separator means only paths strictly below dir pass, so dir itself and
            // a sibling such as "Download2" are rejected.
            return targetPath.startsWith(basePath + File.separator)
        }

        /**
         * Logs the contents of the Downloads directory for debugging
         */
        private fun logDownloadsDirectory() {
            // All failures are caught and logged here, so this diagnostic dump never aborts the
            // save that calls it.
            try {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                Timber.d("=== Downloads directory contents ===")
                Timber.d("Path: %s", downloadsDir.absolutePath)
                Timber.d("Exists: %s", downloadsDir.exists())
                if (downloadsDir.exists()) {
                    // listFiles returns null when the path is not a readable directory; that case
                    // is logged the same way as an empty folder.
                    val files = downloadsDir.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        Timber.d("Found %d files:", files.size)
                        // The %tc format renders the lastModified milliseconds as a full date-time
                        // string.
                        files.sortedBy { it.name }.forEach { file ->
                            Timber.d("  - %s (size: %d bytes, modified: %tc)",
                                file.name, file.length(), file.lastModified())
                        }
                    } else {
                        Timber.d("Directory is empty")
                    }
                } else {
                    Timber.w("Downloads directory doesn't exist!")
                }
                Timber.d("=== End of Downloads directory ===")
            } catch (e: Exception) {
                Timber.e(e, "Error logging downloads directory")
            }
        }

        /**
         * Logs MediaStore entries for Downloads folder
         */
        private fun logMediaStoreDownloads(context: Context) {
            try {
                val contentResolver = context.contentResolver
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val projection = arrayOf(
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.RELATIVE_PATH,
                    MediaStore.Downloads.SIZE
                )

                Timber.d("=== MediaStore.Downloads contents ===")
                // The rows are sorted by display name. If query returns a null cursor, the whole
                // block is skipped and only the two banner lines are logged.
                contentResolver.query(collection, projection, null, null, 
                    "${MediaStore.Downloads.DISPLAY_NAME} ASC")?.use { cursor ->
                    Timber.d("Found %d entries in MediaStore", cursor.count)
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
                    val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn)
                        val path = cursor.getString(pathColumn)
                        val size = cursor.getLong(sizeColumn)
                        Timber.d("  - ID: %d, Name: '%s', Path: '%s', Size: %d", id, name, path, size)
                    }

                    // Moving the cursor does not change count, so checking it after the loop still
                    // tells whether any rows existed.
                    if (cursor.count == 0) {
                        Timber.d("MediaStore.Downloads is empty")
                    }
                }
                Timber.d("=== End of MediaStore.Downloads ===")
            } catch (e: Exception) {
                Timber.e(e, "Error logging MediaStore downloads")
            }
        }

        /**
         * Save file to Downloads folder using MediaStore (Android 10+) or direct file access (Android 9 and below)
         * @return Pair of Uri and actual file name used
         */
        @Throws(IOException::class)
        fun saveFileInDownloads(context: Context, data: String?, fileName: String): Pair<Uri, String>? {
            val resolver = context.contentResolver
            // Lowercasing with Locale.ROOT makes "Report.PDF" look up the same MIME type as "pdf",
            // whatever the device locale.
            val ext = File(fileName).extension.lowercase(Locale.ROOT)
            // Malformed input makes decode throw before anything is inserted or written.
            val bytes = Base64.decode(data, Base64.DEFAULT)

            val mimeType = if (ext.isNotEmpty()) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            } else {
                "*/*"
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ (API 29+): Use MediaStore
                // Log current state of Downloads directory for debugging
                logDownloadsDirectory()
                // Both dumps run before the name is chosen, so the log shows exactly what the
                // uniqueness check was looking at.
                logMediaStoreDownloads(context)

                // Generate unique name using MediaStore and file system checks
                val uniqueFileName = generateUniqueFileName(fileName) { name ->
                    fileExistsInDownloads(context, name)
                }

                Timber.d("saveFileInDownloads Q+: saving as '%s'", uniqueFileName)

                // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are
                // written. SIZE is the decoded byte count, not the length of the base64 text.
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, uniqueFileName)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(MediaStore.Downloads.SIZE, bytes.size)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }

                // A null from insert is the only path where this method returns null instead of a
                // result or an exception.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
                Timber.d("saveFileInDownloads Q+: inserted URI: %s", uri)

                try {
                    resolver.openOutputStream(uri)?.use { out ->
                        out.write(bytes)
                        out.flush()
                    }
                } catch (e: Exception) {
                    // A failed write leaves no hidden pending entry holding the name.
                    resolver.delete(uri, null, null)
                    throw e
                }

                // The same ContentValues object is cleared and reused, so the update touches only
                // IS_PENDING and does not resend the name or size.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                // Setting IS_PENDING back to 0 publishes the entry, so it becomes visible under
                // Downloads.
                resolver.update(uri, values, null, null)
                Timber.d("saveFileInDownloads Q+: file written and IS_PENDING cleared")

                // The returned name can differ from the requested one, for example "report
                // (1).pdf", so callers should show or store this value rather than fileName.
                Pair(uri, uniqueFileName)
            } else {
                // Android 9 and below: Use direct file access
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Below API 29 the file is written straight into the public Downloads path, with
                // no MediaStore entry created here.
                Timber.d("saveFileInDownloads <Q: downloads dir: %s", downloadsDir.absolutePath)

                // Log current state of Downloads directory for debugging
                logDownloadsDirectory()

                // Generate unique name using file system check
                val uniqueFileName = generateUniqueFileName(fileName) { name ->
                    val file = File(downloadsDir, name)
                    val exists = file.exists()
                    Timber.d("saveFileInDownloads <Q: checking file system for '%s': %s (path: %s)", name, exists, file.absolutePath)
                    exists
                }

                Timber.d("saveFileInDownloads <Q: saving as '%s'", uniqueFileName)

                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this authority is declared and its configured paths cover the Downloads
                // file.
                val authority = context.packageName + ".provider"
                val file = File(downloadsDir, uniqueFileName)

                // This check runs after the unique name is chosen and before any file is created.
                // A name containing something like "../" therefore fails with an IOException and
                // leaves nothing on disk.
                if (!isInsideDirectory(downloadsDir, file)) {
                    throw IOException("File name resolves outside of Downloads directory: $uniqueFileName")
                }

                // Create the file if it doesn't exist yet
                if (!file.exists()) {
                    file.createNewFile()
                }

                // Write file
                file.writeBytes(bytes)
                // writeBytes replaces any existing content with the full decoded array.
                Timber.d("saveFileInDownloads <Q: file written to %s", file.absolutePath)

                // The result is a content Uri from the app's own provider, not a MediaStore Uri,
                // so its form depends on the API level.
                val uri = FileProvider.getUriForFile(context, authority, file)
                Timber.d("saveFileInDownloads <Q: FileProvider URI: %s", uri)

                Pair(uri, uniqueFileName)
            }
        }

        /**
         * Get FileProvider Uri for existing file in Downloads directory
         * Useful when we need FileProvider Uri for a file that already exists
         */
        fun getFileProviderUriFromDownloads(
            context: Context,
            fileName: String
        ): Uri? {
            // Returns null in three cases: the name escapes Downloads, the file is missing, or
            // anything throws, including a FileProvider configuration error. No exception reaches
            // the caller.
            return try {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                val file = File(downloadsDir, fileName)

                if (!isInsideDirectory(downloadsDir, file)) {
                    Timber.w("getFileProviderUriFromDownloads: file name resolves outside of Downloads: %s", fileName)
                    return null
                }

                Timber.d("getFileProviderUriFromDownloads: looking for file at: %s", file.absolutePath)
                Timber.d("getFileProviderUriFromDownloads: file exists: %s", file.exists())

                // Unlike saveFileInDownloads, this only looks at the file system, so a file known
                // only to MediaStore is reported as missing.
                if (file.exists()) {
                    val authority = context.packageName + ".provider"

                    // Использу канонический путь
                    val canonicalFile = file.canonicalFile
                    Timber.d("getFileProviderUriFromDownloads: canonical path: %s", canonicalFile.absolutePath)

                    // Passing the canonical file means symlinks are resolved before FileProvider
                    // matches the path against its configured roots.
                    val uri = FileProvider.getUriForFile(context, authority, canonicalFile)
                    Timber.d("getFileProviderUriFromDownloads: generated URI: %s", uri)

                    uri
                } else {
                    Timber.w("getFileProviderUriFromDownloads: File does not exist: %s", file.absolutePath)
                    null
                }
            } catch (e: Exception) {
                Timber.e(e, "getFileProviderUriFromDownloads: error")
                null
            }
        }

        /**
         * Search for existing file in Downloads with context
         */
        fun getExistingFileUri(context: Context, fileName: String): Uri? {
            // Used both as a public lookup and as the MediaStore half of fileExistsInDownloads.
            val resolver = context.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

            val projection = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.RELATIVE_PATH
            )

            // The name is bound through the "?" placeholder, so quotes or other SQL characters in
            // it are matched literally. The match must be exact on DISPLAY_NAME.
            val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(fileName)

            Timber.d("getExistingFileUri: searching for '%s' in MediaStore", fileName)
            Timber.d("getExistingFileUri: URI: %s", collection)

            resolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                Timber.d("getExistingFileUri: query returned %d rows", cursor.count)

                // Only the first row is used when several entries share the name. Because no sort
                // order is given, which row comes first is left to the provider.
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    val relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)

                    val id = cursor.getLong(idColumn)
                    val displayName = cursor.getString(displayNameColumn)
                    val relativePath = cursor.getString(relativePathColumn)

                    Timber.d("getExistingFileUri: found file - id: %d, displayName: '%s', relativePath: '%s'", id, displayName, relativePath)

                    // The Uri is built from the collection plus the row id, giving a content Uri
                    // that ends in that id.
                    return ContentUris.withAppendedId(collection, id)
                }

                Timber.d("getExistingFileUri: file '%s' not found in MediaStore", fileName)
            }

            // Reached both when no row matches and when query returns a null cursor.
            return null
        }
    }
}
