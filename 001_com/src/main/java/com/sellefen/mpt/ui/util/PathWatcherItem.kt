/*
 * Snapshot of a watched path: time mark, optional metadata and two checksums, with lastModified
 * set to 0 when the timestamp is absent.
 */
package com.sellefen.mpt.ui.util

import kotlin.time.TimeMark

import okio.FileMetadata

internal data class PathWatcherItem(
  val mark: TimeMark,
  val meta: FileMetadata?,
  val checksum: Long,
  val originalChecksum: Long,
) {
  val lastModified: Long

  init {
    lastModified = meta?.lastModifiedAtMillis ?: 0
  }
}
