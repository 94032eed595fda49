/*
 * Reads build metadata from classpath resources and copies bundled modules into a directory under
 * the system temporary directory, returning that directory.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.hosted.readAvailable
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import java.util.Properties
import kotlin.io.use
import okio.FileSystem
import okio.Path
import okio.buffer

fun loadVersion(): Version? {
  val versionProperties = Version::class.java.getResourceAsStream("/version.properties")
  val changeLog = Version::class.java.getResourceAsStream("/ChangeLog.md")?.use { it.readAvailable() } ?: "<none>"
  return if (versionProperties != null) {
    val props = Properties()
    versionProperties.use { props.load(it) }
    val version = props.getProperty("version", "dev")
    val date = props.getProperty("date", "today")
    Version(version, date, changeLog)
  }
  else null
}

fun extractedMptModulePath(): Path {
  // Version and date are part of the directory name, so builds with different metadata use
  // separate directories.
  val targetPath = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve("mpt-${version.version}-${version.date}-modules")
  // The copy runs when the directory is absent, and also whenever the "java.runtime.name" system
  // property is set, even if the directory exists.
  if (!targetPath.exists || System.getProperty("java.runtime.name") != null) {
    // Copy the bundled modules from the resources into the temporary directory
    FS.createDirectories(targetPath)
    for (module in mptContent) {
      val inputStream = Version::class.java.getResourceAsStream("/modules/$module")
      // A module with no matching resource is skipped without error.
      if (inputStream != null) {
        val targetFile = targetPath.resolve(module)
        targetFile.parent?.let { FS.createDirectories(it) }
        FS.sink(targetFile)
          .buffer()
          .use { sink -> inputStream.use { sink.write(it.readAllBytes()) } }
      }

    }
  }

  return targetPath
}
