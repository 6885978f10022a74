/*
 * Shows a panel for importing listening history exported from Spotify, Apple Music or YouTube
 * Music into an on-device library kept per signed-in account, and for clearing that library. Each
 * service card's upload button records its service key and opens the system document picker. The
 * picker callback reads the chosen file through MusicLibraryImport in a coroutine, checks that the
 * account has not changed, saves on the IO dispatcher, refreshes the track count and increments
 * LibraryChanges.revision. While this runs, the importing flag disables the upload and clear
 * buttons and shows a progress bar.
 */
package com.dorvizo.moodmusic.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.LibraryAdd
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.dorvizo.moodmusic.data.LibraryChanges
import com.dorvizo.moodmusic.data.MusicLibraryImport
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun LibraryImportPanel() {
    val context = LocalContext.current
    // With nobody signed in, the id falls back to "anonymous". Several remembered values below are
    // keyed on this id, so a sign-in or sign-out creates a new library object and resets the count
    // and the feedback.
    val authUid = FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous"
    val library = remember(authUid) { PersonalMusicLibrary(context, authUid) }
    // The starting count is read straight from the library during composition, not on a background
    // dispatcher. It is only re-read after an import.
    var currentCount by remember(authUid) { mutableIntStateOf(library.tracks().size) }
    // This is not keyed on authUid, so it survives an account change. Each upload button
    // overwrites it just before the picker opens, so the "spotify" default only matters if the
    // picker result arrives without a button press.
    var selectedServiceKey by remember { mutableStateOf("spotify") }
    // This is deliberately not keyed on authUid, so an import still running across an account
    // change keeps the buttons disabled until its finally block runs.
    var importing by remember { mutableStateOf(false) }
    var feedback by remember(authUid) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The OpenDocument contract delivers null when the user backs out of the picker. In that case
    // nothing changes and no feedback is shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            importing = true
            try {
                // The service key is read when the callback runs, so it holds whichever card's
                // upload button opened the picker.
                val importedLibrary = MusicLibraryImport.read(context, uri, selectedServiceKey)
                // This compares the current uid with the authUid captured at composition. If the
                // account changed while the file was being picked or read, error() throws an
                // IllegalStateException. The catch block then shows its message as feedback, and
                // nothing is saved into the old account's library.
                if ((FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous") != authUid) {
                    error("Hesap değişti; dosyayı tekrar seç.")
                }
                // After saving, the count is re-read from the library rather than taken from
                // importedLibrary. So the card shows the stored total, while the message below
                // reports only the distinct tracks in this file, and the two can differ.
                withContext(Dispatchers.IO) { library.save(importedLibrary) }
                currentCount = library.tracks().size
                // Incrementing the shared revision lets anything collecting
                // LibraryChanges.revision notice that the stored history changed.
                LibraryChanges.revision.value += 1
                feedback = "${importedLibrary.tracks.size} farklı şarkı içe aktarıldı. Eşleşen dinleme sayıları bir sonraki yeni listede kullanılır; mevcut listeyi yenileyebilirsin."
            } catch (error: Exception) {
                // Cancellation is rethrown so that cancelling the scope, for example when the
                // panel leaves composition, ends the coroutine instead of showing up as an import
                // error.
                if (error is CancellationException) throw error
                // An exception without a message falls back to a generic text saying the existing
                // history was kept.
                feedback = error.message ?: "Dosya işlenemedi; mevcut geçmiş korundu."
            } finally {
                // This runs on success, failure and cancellation alike, so the buttons are always
                // re-enabled and the progress bar is always hidden afterwards.
                importing = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        MoodText(
            text = "Müzik zevkinin haritası",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        MoodText(
            text = "Dinlediklerini ekle. Önerilerin kendi müzik dünyana da yaklaşsın.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 17.sp,
            lineHeight = 24.sp
        )

        GlassCard {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier = Modifier.tourTarget("library"),
                    contentAlignment = Alignment.TopStart
                ) {
                    SectionTitle("Müzik Veri Havuzu", Icons.Rounded.LibraryAdd)
                }

                MoodText(
                    text = "$currentCount farklı şarkı · bu cihazdaki hesabına özel",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                MoodText(
                    text = "Servisten indirdiğin ZIP'i açmadan seç. MoodMusic uygun geçmiş dosyalarını arşivin içinde bulur.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 22.sp
                )

                // The list is rebuilt on every recomposition. Each entry's key is both the value
                // passed to MusicLibraryImport.read and part of its tour target id, for example
                // "import_spotify".
                listOf(
                    ImportService("spotify", "Spotify", "Extended Streaming History · JSON", Color(0xFF22B956), "https://www.spotify.com/account/privacy/"),
                    ImportService("appleMusic", "Apple Music", "Apple Media Services · CSV / JSON", Color(0xFFEF4268), "https://privacy.apple.com/"),
                    ImportService("youtube", "YouTube Music", "YouTube geçmişi · JSON / HTML", Color(0xFFE44444), "https://takeout.google.com/settings/takeout/custom/youtube")
                ).forEach { service ->
                    Surface(
                        modifier = Modifier.tourTarget("import_${service.key}"),
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f)
                    ) {
                        Column(
                            modifier = Modifier.padding(15.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.size(48.dp).background(service.color, RoundedCornerShape(16.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The icon is chosen by key. "appleMusic" has no case of its
                                    // own and falls to the music-note icon. The null description
                                    // leaves the icon out of accessibility, since the title beside
                                    // it names the service.
                                    Icon(
                                        when (service.key) { "youtube" -> Icons.Rounded.PlayArrow; "spotify" -> Icons.Rounded.GraphicEq; else -> Icons.Rounded.MusicNote },
                                        null,
                                        Modifier.size(30.dp),
                                        tint = Color.White
                                    )
                                }
                                Column(Modifier.weight(1f)) {
                                    MoodText(service.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                    MoodText(
                                        text = service.detail,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        lineHeight = 19.sp,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }

                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The service's data-request page opens with ACTION_VIEW.
                                // runCatching turns a failure, such as no app being able to handle
                                // the link, into feedback instead of a crash. This button stays
                                // enabled during an import.
                                FilledTonalButton(
                                    onClick = {
                                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(service.requestURL))) }
                                            .onFailure { feedback = "Veri talep sayfası açılamadı." }
                                    },
                                    modifier = Modifier.weight(1f).heightIn(min = 46.dp)
                                ) {
                                    MoodText("Verimi iste", fontWeight = FontWeight.Bold, fontSize = 19.sp)
                                }
                                Button(
                                    onClick = {
                                        selectedServiceKey = service.key
                                        picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/json", "text/*", "application/octet-stream"))
                                    },
                                    enabled = !importing,
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 46.dp)
                                        .semantics { contentDescription = "${service.title} geçmişi yükle" },
                                    colors = ButtonDefaults.buttonColors(containerColor = service.color, contentColor = Color.White)
                                ) {
                                    MoodText("Yükle", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (importing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Feedback stays visible until the next import, clear or failed link replaces it, or until
        // an account change resets it to null.
        feedback?.let { NoticeCard(text = it) }

        NoticeCard(
            text = "Aynı servisin dosyasını yeniden yüklemek dinleme sayılarını ikiye katlamaz. Ham arşiv ve içeriği buluta gönderilmez."
        )

        // The clear option appears only when the library holds tracks. Its click clears the
        // library on the calling thread and sets the count to zero directly instead of re-reading
        // it. It also increments the revision so that observers see the removal, and it is
        // disabled while an import is running.
        if (currentCount > 0) {
            TextButton(
                onClick = {
                    library.clear()
                    currentCount = 0
                    LibraryChanges.revision.value += 1
                    feedback = "Cihazdaki müzik geçmişi kaldırıldı."
                },
                enabled = !importing
            ) { MoodText("Cihazdaki geçmişi temizle", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
        }
    }
}
