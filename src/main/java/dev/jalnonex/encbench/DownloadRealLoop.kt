/*
 * Downloads each listed real clip one at a time on the IO dispatcher and marks it ready or error.
 * A failed clip is logged and the loop moves on to the next one. Afterwards the progress text is
 * cleared and the count of ready clips is logged.
 */
package dev.jalnonex.encbench

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

context(viewModel: MainViewModel)
internal suspend fun DownloadRealLoop(todo: List<SequenceMeta>) {
    var n = 0
    for (meta in todo) {
        n++
        val prefix = "$n/${todo.size} · ${meta.name}"
        viewModel.setRealDownload(prefix)
        try {
            withContext(Dispatchers.IO) {
                downloadRealClip(meta, prefix)
            }
            viewModel.setSeqState(meta, "ready")
        } catch (e: Exception) {
            viewModel.setSeqState(meta, "error")
            viewModel.addLog("download ${meta.name} failed: ${e.message}")
        }
    }
    viewModel.setRealDownload(null)
    viewModel.selectReadyContent()
    viewModel.addLog("real footage: ${viewModel.realSequences.count { it.state == "ready" }}/${viewModel.realSequences.size} clips ready")
}
