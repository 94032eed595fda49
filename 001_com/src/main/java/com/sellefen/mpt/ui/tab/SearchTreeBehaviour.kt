/*
 * Supplies a two-level tree for a search run: the top-level nodes are file paths, and each path's
 * children are the matches found in that file. New entries in the run's result list are copied
 * into a path-keyed map each time roots are requested. A mutex serializes this copying, so
 * concurrent calls cannot add the same range twice.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.SearchRun
import com.sellefen.widget.tree.TreeBehaviour

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mui.Item
import mui.PathItem
import mui.SearchItem
import mui.SearchMatch

import okio.Path

class SearchTreeBehaviour(val search: SearchRun) : TreeBehaviour<MuiApp, Item> {

    /**
     * Guards updateMatches so two callers cannot process the same index range before
     * lastResultsCount advances.
     */
    private val updateMutex = Mutex()

    /**
     * Count of search.results entries already grouped; the next update starts at this index.
     */
    private var lastResultsCount by mutableStateOf(0)
    private var matchesByPath: MutableMap<Path, MutableList<SearchItem>> = mutableStateMapOf()

    // Groups the results added since the last update by their file path.
    private suspend fun updateMatches() {
        updateMutex.withLock {
            val newSize = search.results.size
            // Example: with 3 results already handled and 5 present, indices 3 and 4 are added and
            // the count becomes 5; with no new results nothing changes.
            if (lastResultsCount < newSize) {
                for (i in lastResultsCount..<newSize) {
                    // Every result is cast to SearchMatch; any other type makes this cast throw.
                    val match = search.results[i] as SearchMatch
                    // getOrPut creates the path's list on its first match; the item's id comes
                    // from newUuid of the match.
                    matchesByPath.getOrPut(match.position.path, ::mutableListOf) += SearchItem(
                        match,
                        newUuid(match).toString()
                    )
                }

                lastResultsCount = newSize
            }
        }
    }

    override suspend fun roots(app: MuiApp): List<Item> {
        // Pulling in new results first means each roots call includes matches found since the
        // previous one.
        updateMatches()
        // Path nodes are rebuilt on every call, with ids from newUuid of the path string, and
        // sorted by file name alone.
        return matchesByPath.keys
            .map { path -> PathItem(path, newUuid(path.toString()).toString()) }
            .sortedBy { it.path.name }
    }

    /**
     * Only path nodes have children; this does not call updateMatches, so it reflects the state
     * left by the last roots call.
     */
    override suspend fun children(item: Item, parents: List<Item>, app: MuiApp): List<Item> =
        if (item is PathItem) matchesByPath[item.path] ?: emptyList() else emptyList()

    override suspend fun onClick(item: Item, app: MuiApp) {
        app.openTab(item)
    }
}
