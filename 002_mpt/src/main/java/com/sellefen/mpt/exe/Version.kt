/*
 * Holds the program's version record, using a "dev" version when loadVersion returns null, and
 * lists the relative paths of the mpt modules, the README, the Lua helpers and the test scripts.
 */
package com.sellefen.mpt.exe

data class Version(val version: String, val date: String, val changelogs: String) {
    /**
     * With the fallback below, this prints "dev on today".
     */
    override fun toString() = "$version on $date"
}

/**
 * Initialized once with the file's top-level properties, so the fallback is picked a single time.
 */
val version = loadVersion()
        ?: Version("dev", "today", "<none>")

/**
 * Module files come first, then the README and the Lua helpers, with the tests last.
 */
val mptContent = listOf(
  // modules
  "mpt/module.mpt",
  "mpt/annotation.mpt",
  "mpt/assert.mpt",
  "mpt/cache.mpt",
  "mpt/collection.mpt",
  "mpt/file.mpt",
  "mpt/json.mpt",
  "mpt/lua.mpt",
  "mpt/platform.mpt",
  "mpt/process.mpt",
  "mpt/regex.mpt",
  "mpt/socket.mpt",
  "mpt/http.mpt",
  "mpt/toml.mpt",
  "mpt/uuid.mpt",
  "mpt/wait.mpt",
  "mpt/README",
  "mpt/lua/xmlparser.lua",
  "mpt/lua/parseXml.lua",
  // tests
  "mpt/tests/assert.mpt",
  "mpt/tests/list.mpt",
  "mpt/tests/map.mpt",
  "mpt/tests/file.mpt",
  "mpt/tests/http.mpt",
  "mpt/tests/json.mpt",
  "mpt/tests/toml.mpt",
  "mpt/tests/process.mpt",
  "mpt/tests/regex.mpt",
  "mpt/tests/util.mpt",
  "mpt/tests/uuid.mpt",
  "mpt/tests/wait.mpt"
)
