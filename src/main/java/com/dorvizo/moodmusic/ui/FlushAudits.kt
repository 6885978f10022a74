package com.dorvizo.moodmusic.ui

import com.dorvizo.moodmusic.cloud.SelectionAuditUpload

import java.util.concurrent.CancellationException

/** Seçimleri buluta gönderir; iptal dışındaki hatalar yutulur. */
internal suspend fun flushAudits(upload: SelectionAuditUpload) {
    // Rethrow cancellation so the coroutine still stops; other failures are dropped.
    runCatching { upload.flush() }.onFailure { if (it is CancellationException) throw it }
}
