/*
 * Checks that a relative link passed to openUri resolves against the folder of the markdown file
 * open in the centre tab. The app is started from the shipped mui.toml, copied into a temporary
 * folder, with a SOURCES resource set added that points at the test files.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.TabPlace
import com.sellefen.mpt.ui.model.loadMuiConfiguration as loadConfiguration
import com.sellefen.mpt.ui.tab.ModelTab
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** Links followed from a markdown preview (MuiApp.openUri). */
class MarkdownLinksTest {
    @Test
    fun `a relative file link opens the file next to the markdown file of the selected tab`() {
        val root = Files.createTempDirectory("md-links").toOkioPath()
        val files = root.resolve("files")
        write(files, "docs/doc.md", "# Doc\n\n[next](next.md)\n")
        write(files, "docs/next.md", "# Next\n")
        // Touching the object sets app.dir before the shipped mui.toml is read from its folder.
        ShippedApp
        val shipped = FileSystem.SYSTEM.read(ShippedApp.dir.resolve("mui.toml")) { readUtf8() }
        // The resourceSets line is appended to the shipped text; the shipped file itself stays
        // unchanged.
        val start = MuiStart(loadConfiguration(write(root, "mui.toml", shipped + "\nresourceSets = { SOURCES = \"$files\" }\n")))
        val app = MuiApp(start, newServices(start.mui))

        app.openEditor(files.resolve("docs/doc.md"), null, null)
        // "next.md" has no folder. The assertion below expects files/docs/next.md, the sibling of
        // doc.md, not a path under files.
        app.openUri("next.md")

        val centre = app.tabsFor(TabPlace.Center)
        assertEquals(files.resolve("docs/next.md"), (centre.active as ModelTab).path)
    }
}
