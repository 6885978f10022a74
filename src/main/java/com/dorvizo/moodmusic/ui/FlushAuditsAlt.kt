package com.dorvizo.moodmusic.ui

import com.dorvizo.moodmusic.cloud.SelectionAuditUpload

import java.util.concurrent.CancellationException

/** Seçimleri buluta gönderir; iptal dışındaki hatalar yutulur. */
private suspend fun flushAudits(upload: SelectionAuditUpload) {
    // Cancellation escapes runCatching; every other flush failure is silently ignored.
    runCatching { upload.flush() }.onFailure { if (it is CancellationException) throw it }
}
