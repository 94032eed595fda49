/*
 * Tracks content checksums of watched files and directories so callers can tell whether anything
 * changed since each was first read. Registering increments a path's reference count and reads its
 * checksum at once. A coroutine on the given scope periodically drops paths whose count fell to
 * zero and refreshes the rest. Entries sit in a Compose state map, so readers of checksum see
 * updates.
 */
package com.sellefen.mpt.ui.util

import androidx.compose.runtime.mutableStateMapOf
import com.sellefen.utilities.FS
import com.sellefen.utilities.list
import com.sellefen.utilities.readText
import com.goncalossilva.murmurhash.MurmurHash3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import okio.FileMetadata
import okio.Path

class FileInfoCache(
   val scope: CoroutineScope,
   val updateDelay: Duration = 2.seconds,
) {
   private var disposed = false

   private val pathChecksumCache = mutableStateMapOf<Path, PathWatcherItem>()

   private val pathReferenceCount = mutableMapOf<Path, Int>()

   // Every half update delay: drops unreferenced paths, then refreshes the remaining entries.
   @Suppress("DuplicatedCode")
   val watcher: suspend CoroutineScope.() -> Unit = {
      var run = false
      while (true) {
         // Alternates a half-delay pause with a refresh pass; disposed is only checked before
         // pausing, so the loop ends at the next pause.
         when (run) {
            true -> {
               pathReferenceCount.filter { it.value <= 0 }.keys.forEach(pathChecksumCache::remove)
               pathChecksumCache.keys.forEach(::updateEntryInfo)
            }
            else -> {
               if (disposed) break
               delay(updateDelay / 2)
            }
         }
         run = !run
      }
   }

   init {
      scope.launch(block = watcher)
   }

   val checksum: Long
      get() {
         // Adds 31 times each entry's drift from its first checksum to 7; one entry first read as
         // 100 and now 105 gives 7 + 155 = 162.
         var hashCode = 7L
         for (entry in pathChecksumCache.entries) {
            val it = entry.value
            hashCode += 31 * (it.checksum - it.originalChecksum)
         }
         return hashCode
      }

   fun dispose() {
      disposed = true
   }

   @OptIn(ExperimentalStdlibApi::class)
   private fun checksum(content: String): Long =
      MurmurHash3().hash32x86(content.encodeToByteArray()).toLong()

   fun lastComputedChecksum(path: Path) = pathChecksumCache[path]?.checksum ?: 0L

   fun isPathRegistered(path: Path) = path in pathChecksumCache

   fun registerPathToWatch(path: Path): Long {
      pathReferenceCount[path] = (pathReferenceCount[path] ?: 0) + 1
      return updateEntryInfo(path = path)
   }

   fun unregisterPathToWatch(path: Path) {
      pathReferenceCount[path] = (pathReferenceCount[path] ?: 0) - 1
   }

   /**
    * Entries younger than updateDelay return the cached value without touching disk. Older ones
    * are re-read only if the modification time passed the stored one, else just restamped. Unknown
    * paths are read at once.
    */
   private fun updateEntryInfo(path: Path): Long = pathChecksumCache[path]?.let {
      when (it.mark.elapsedNow() > updateDelay) {
         true -> {
            val meta = FS.metadataOrNull(path)
            when ((meta?.lastModifiedAtMillis ?: 0L) > it.lastModified) {
               true -> readChecksumFor(path = path, meta = meta)
               else -> updateEntry(path = path, meta = meta, checksum = it.checksum)
            }
         }
         else -> it.checksum
      }
   } ?: readChecksumFor(path = path)

   private fun updateEntry(path: Path, meta: FileMetadata?, checksum: Long): Long {
      // The first checksum stored for a path stays its baseline in every later entry.
      val originalChecksum = pathChecksumCache[path]?.originalChecksum ?: checksum
      pathChecksumCache[path] = PathWatcherItem(
         TimeSource.Monotonic.markNow(),
         meta,
         checksum,
         originalChecksum,
      )
      return checksum
   }

   /**
    * Missing paths and ones that are neither file nor directory give 0 and store no entry; a
    * directory's checksum covers only its listing.
    */
   private fun readChecksumFor(path: Path, meta: FileMetadata? = FS.metadataOrNull(path)): Long = when {
      meta == null -> 0L
      meta.isRegularFile -> path.readText().let { checksum(it).let { updateEntry(path, meta, it) } }
      meta.isDirectory -> path.list().joinToString("\n").let { checksum(it).let { updateEntry(path, meta, it) } }
      else -> 0L
   }
}
