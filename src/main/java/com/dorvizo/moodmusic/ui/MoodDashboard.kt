/*
 * Composes the home screen: the latest measurement card, an optional status notice and the music
 * panel. Full-screen sheets are kept as a stack of names; only the top one is composed over home,
 * and back or its close button pops one. The music panel ranks catalog songs for the current
 * measurement and the chosen goal, analysis and artist, keeps results in MusicPanelMemory, and
 * plays them through YouTube or a Spotify playlist export. Local stores are keyed by the Firebase
 * uid, or "anonymous" when signed out, so each account sees its own history, ratings and lists.
 */
package com.dorvizo.moodmusic.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.dorvizo.moodmusic.cloud.SelectionAuditUpload
import com.dorvizo.moodmusic.core.ExposureHistory
import com.dorvizo.moodmusic.core.ManualCheckIn
import com.dorvizo.moodmusic.core.MeasurementProvider
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.MusicAnalysis
import com.dorvizo.moodmusic.core.MusicGoal
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.PlaybackDestination
import com.dorvizo.moodmusic.core.RecommendationTuning
import com.dorvizo.moodmusic.core.SpotifyAccessPolicy
import com.dorvizo.moodmusic.core.YouTubePlaylistQuota
import com.dorvizo.moodmusic.core.YouTubeQueueResult
import com.dorvizo.moodmusic.data.LibraryChanges
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.MusicCatalogRepository
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import com.dorvizo.moodmusic.data.SpotifyConnection
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The home screen. Manual, settings, data and atlas open over it as full-screen sheets; the top
 * sheet is shown and back closes it.
 */
@Composable
fun MoodDashboard(
    measurementProvider: MeasurementProvider,
    cloudEnabled: Boolean,
    result: MoodResult?,
    status: String?,
    onConnect: () -> Unit,
    onRead: () -> Unit,
    onManual: (ManualCheckIn) -> Unit,
    showIntroduction: () -> Unit,
    startSignIn: () -> Unit,
    signOut: () -> Unit,
    requestAccountDeletion: () -> Unit,
    reviewPrivacyPolicy: () -> Unit,
) {
    val context = LocalContext.current
    // One tour per composition of the dashboard, shared with every child through
    // LocalInterfaceTour below.
    val tour = remember { InterfaceTour(context) }
    // Names may repeat and order matters: opening data from settings gives ["settings", "data"],
    // and one close returns to settings.
    var sheets by remember { mutableStateOf(listOf<String>()) }
    val open = { sheet: String -> sheets = sheets + sheet }
    // dropLast on an empty list gives an empty list, so an extra close is harmless.
    val close = { sheets = sheets.dropLast(1) }
    CompositionLocalProvider(LocalInterfaceTour provides tour) {
        // While a sheet covers home, home leaves the semantics tree so only the sheet is found.
        Box(if (sheets.isEmpty()) Modifier.fillMaxSize() else Modifier.fillMaxSize().clearAndSetSemantics {}) {
            // Hidden from the tour while any sheet is open, so its hints do not appear under a
            // sheet.
            TourHost("home", visible = sheets.isEmpty()) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.padding(start = 18.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        MoodText("MoodMusic", Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        // The tour is told of the tap before the sheet opens.
                        IconButton({ tour.action("home", "data"); open("data") }, Modifier.tourTarget("data")) {
                            Icon(Icons.Rounded.Storage, localize("Verilerim"))
                        }
                        IconButton({ tour.action("home", "settings"); open("settings") }, Modifier.tourTarget("settings")) {
                            Icon(Icons.Rounded.Settings, localize("Ayarlar"))
                        }
                    }
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Tapping the whole measurement card opens the manual check-in sheet.
                        GlassCard(Modifier.fillMaxWidth().tourTarget("measurement").clickable { tour.action("home", "measurement"); open("manual") }) {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                MoodText("Son ölçüm", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                                if (result == null) {
                                    MoodText("Henüz ölçüm yok. Ana karta dokunarak ilk manuel ölçümünü oluşturabilirsin.", lineHeight = 22.sp)
                                } else {
                                    MoodText(result.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        MoodText("Güven")
                                        // Confidence is read as a 0 to 1 fraction: 0.72 gives 72
                                        // and shows "%72". This uses Text, not MoodText, so it is
                                        // never translated.
                                        Text("%" + (result.confidence * 100).roundToInt())
                                    }
                                    result.explanation.forEach { MoodText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp) }
                                }
                            }
                        }
                        // Any status string passed in from above is shown between the measurement
                        // and the music panel.
                        status?.let { NoticeCard(it) }
                        MusicPanel(result)
                    }
                }
            }
        }
        // Only the top sheet is composed; a sheet pushed under another leaves composition, so its
        // remembered state, such as scroll position, starts over when it is shown again.
        when (sheets.lastOrNull()) {
            "manual" -> Sheet(close) {
                TourHost("manual") {
                    ManualMoodScreen(previous = result) { emotion, body, energy ->
                        tour.action("manual", "save")
                        // Body is turned around into fatigue: a body value of 0.3 becomes fatigue
                        // 0.7. No substances are recorded here. The sheet closes after the
                        // callback returns.
                        onManual(ManualCheckIn(mood = emotion.moodPoint(), fatigue = 1 - body, substances = emptyList(), energy = energy, emotion = emotion))
                        close()
                    }
                }
            }
            "settings" -> Sheet(close) {
                TourHost("settings") {
                    // changeProvider and replay both lead to showIntroduction, and data and
                    // account both push the data sheet.
                    MoodSettings(
                        provider = measurementProvider,
                        signedIn = cloudEnabled,
                        status = status,
                        connectHealth = onConnect,
                        measureHealth = onRead,
                        changeProvider = showIntroduction,
                        replay = showIntroduction,
                        data = { open("data") },
                        atlas = { open("atlas") },
                        signIn = startSignIn,
                        signOut = signOut,
                        deleteAccount = requestAccountDeletion,
                        privacy = reviewPrivacyPolicy,
                        account = { open("data") },
                    )
                }
            }
            "data" -> Sheet(close) {
                TourHost("data") {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) { LibraryImportPanel() }
                }
            }
            "atlas" -> Sheet(close) { DataAtlas() }
        }
        // Enabled only while a sheet is open, so with none open the system back press reaches the
        // activity.
        BackHandler(enabled = sheets.isNotEmpty(), onBack = close)
    }
}

/**
 * An opaque full-screen surface, so home is hidden underneath; the close button sits at the top
 * end and the content fills the rest.
 */
@Composable
private fun Sheet(close: () -> Unit, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            IconButton(close, Modifier.align(Alignment.End)) { Icon(Icons.Rounded.Close, localize("Kapat")) }
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/** The stored measurement history of the current owner, newest first. */
@Composable
private fun DataAtlas() {
    val context = LocalContext.current
    // Read on each composition, not observed; the history belongs to whoever is signed in when the
    // atlas opens.
    val owner = FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous"
    // Loaded once per owner and not reloaded while the sheet stays open.
    val history = remember(owner) { LocalMusicStore(context, owner).history() }
    // Day, month, year and 24-hour time in the device's zone; the zone lets the formatter print an
    // instant-based measuredAt.
    val time = remember { DateTimeFormatter.ofPattern("d.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionTitle("Veri Atlası", Icons.Rounded.MonitorHeart)
        if (history.isEmpty()) MoodText("Henüz ölçüm yok. Ana karttan manuel ölçüm yapabilirsin.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        history.forEach { item ->
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    MoodText(item.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Time, the localized confidence label and the percentage share one row;
                        // only the label goes through translation.
                        Text(time.format(item.measuredAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        MoodText("Güven", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("%" + (item.confidence * 100).roundToInt(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    item.explanation.forEach { MoodText(it, lineHeight = 21.sp) }
                }
            }
        }
    }
}

/**
 * Song pool, direction and analysis, artist filter, the recommendation list and playback. The
 * lists live in MusicPanelMemory, so they survive configuration changes.
 */
@Composable
private fun MusicPanel(result: MoodResult?) {
    val context = LocalContext.current
    // Held by the enclosing ViewModel owner, so the cache, catalog and visible list outlive
    // recomposition and configuration changes, while the remember states below do not.
    val memory: MusicPanelMemory = viewModel()
    val tour = LocalInterfaceTour.current
    val playback = LocalPlaybackSettings.current
    val scope = rememberCoroutineScope()
    // Null when signed out; it decides both the storage owner and whether audits are uploaded.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    val owner = uid ?: "anonymous"
    // The store and library are rebuilt whenever the owner changes, so another account's data is
    // never read through them.
    val local = remember(owner) { LocalMusicStore(context, owner) }
    val library = remember(owner) { PersonalMusicLibrary(context, owner) }
    val repository = remember { MusicCatalogRepository() }
    val spotify = remember { SpotifyConnection(context) }
    val syncBusy = remember { mutableStateOf(false) }
    val tuning = remember { mutableStateOf(RecommendationTuning()) }
    val goal = remember { mutableStateOf(MusicGoal.REGULATE) }
    val analysis = remember { mutableStateOf(MusicAnalysis.AUDIO_LYRICS) }
    val artist = remember { mutableStateOf("") }
    val showArtists = remember { mutableStateOf(false) }
    // Bumped by Yenile and passed into ranking.
    val nonce = remember { mutableIntStateOf(0) }
    // Loaded again from the store for each owner, and after every rating tap below.
    val ratings = remember(owner) { mutableStateOf(local.ratings()) }
    val exporting = remember { mutableStateOf(false) }
    val exportURL = remember { mutableStateOf<String?>(null) }
    val preparingYouTube = remember { mutableStateOf(false) }
    val youTubeStatus = remember { mutableStateOf("") }
    val youTubeQuota = remember { mutableStateOf<YouTubePlaylistQuota?>(null) }
    val youTubeURL = remember { mutableStateOf<String?>(null) }
    val partialYouTubeQueue = remember { mutableStateOf<YouTubeQueueResult?>(null) }
    // Used only as a key to recompute the artist list when the library changes.
    val revision by LibraryChanges.revision.collectAsState()
    // The measurement time as a string identifies the measurement for caching, sessions and
    // visibility.
    val measurementID = result?.measuredAt?.toString()
    // A blank artist becomes null, meaning no artist filter.
    val selection = MusicSelection(goal.value, analysis.value, artist.value.ifBlank { null })
    // runCatching swallows the failure when no app can open the link; the trailing Unit gives the
    // lambda a Unit result.
    val openURL = { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }; Unit }

    // The same measurement and selection give the same list back: from memory, then from the
    // stored session, else a new ranking that is saved (and, signed in, audited).
    fun show(refresh: Boolean) {
        // Nothing is shown until there is a measurement and the catalog has loaded.
        val current = result ?: return
        if (!memory.catalogReady) return
        // On an owner change the cache is emptied, so lists built for the previous account are not
        // reused.
        if (memory.owner != owner) {
            memory.owner = owner
            memory.cache.clear()
        }
        val id = current.measuredAt.toString()
        memory.visible = memory.cache.resolve(selection, id, refresh) {
            (if (refresh) null else local.session(id, selection, memory.catalog)) ?: run {
                val songs = library.personalize(memory.catalog)
                // Past exposures, the current time, the tuning and the personalized songs are
                // combined into the exposure history used for ranking.
                val exposure = ExposureHistory.from(local.exposures(), System.currentTimeMillis(), tuning.value, songs)
                rankChosenSongs(songs, current, selection, exposure, nonce, tuning, ratings).also { matches ->
                    local.saveGeneration(id, selection, matches)
                    // Audits are queued and flushed only when signed in; the flush runs in the
                    // composition's scope and is cancelled if the panel leaves.
                    if (uid != null) {
                        val upload = SelectionAuditUpload(context, uid)
                        upload.enqueue(current, selection, matches, songs, exposure, refresh)
                        scope.launch { flushAudits(upload) }
                    }
                }
            }
        }
        // Records which measurement and selection the visible list belongs to.
        memory.visibleKey = id to selection
    }

    LaunchedEffect(Unit) {
        // Skipped when the ViewModel already holds a loaded catalog, for example after rotation.
        if (!memory.catalogReady) refreshCatalog(repository, syncBusy, tuning, memory, memory, memory)
    }
    // Keyed on the remembered instance, so the readiness check runs once per composition; any
    // exception is swallowed.
    LaunchedEffect(spotify) { runCatching { restoreSpotifySession(spotify) } }
    // Shows the list again whenever the measurement, the selection, catalog readiness or the owner
    // changes, without forcing a new ranking.
    LaunchedEffect(measurementID, selection, memory.catalogReady, owner) { show(false) }
    // A list left over from another measurement is hidden; only the measurement part of visibleKey
    // is compared.
    val matches = if (measurementID != null && memory.visibleKey?.first == measurementID) memory.visible else emptyList()
    // Tells the tour whether a playlist exists, updating only when that flips.
    LaunchedEffect(matches.isNotEmpty()) { tour?.playlistReady = matches.isNotEmpty() }

    GlassCard(Modifier.fillMaxWidth().tourTarget("catalog")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Şarkı havuzu", Icons.Rounded.LibraryMusic)
            MoodText(memory.catalogStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp)
            // A bar appears while the sync runs; the button below is disabled for that time, so
            // two refreshes cannot overlap.
            if (syncBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            FilledTonalButton(
                onClick = {
                    tour?.action("home", "catalog")
                    scope.launch { refreshCatalog(repository, syncBusy, tuning, memory, memory, memory) }
                },
                enabled = !syncBusy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { MoodText("Buluttaki analizleri kontrol et") }
        }
    }

    GlassCard(Modifier.fillMaxWidth().tourTarget("direction")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Müzik yönü", Icons.Rounded.Explore)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MusicGoal.entries.forEach { option ->
                    FilterChip(goal.value == option, { goal.value = option; tour?.action("home", "direction") }, { MoodText(option.title) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MusicAnalysis.entries.forEach { option ->
                    FilterChip(analysis.value == option, { analysis.value = option }, { MoodText(option.title) })
                }
            }
        }
    }

    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Şarkı önerileri", Icons.Rounded.MusicNote)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ showArtists.value = !showArtists.value }) { MoodText("Sanatçı filtresi") }
                // While the artist list is closed, the chosen artist name is shown beside the
                // button.
                if (!showArtists.value && artist.value.isNotBlank()) Text(artist.value, color = MaterialTheme.colorScheme.primary)
            }
            if (showArtists.value) {
                // Artists are ordered by total play count, highest first, then by name: A with 5 +
                // 3 = 8 plays comes before B with 6. Recomputed when the catalog or library
                // revision changes.
                val artists = remember(memory.catalog, revision) {
                    library.personalize(memory.catalog).groupBy { it.artist }.toList()
                        .sortedWith(compareBy({ (_, songs) -> -songs.sumOf { it.playCount } }, { it.first }))
                }
                // Choosing all sets an empty artist, which the selection turns into no filter.
                MoodText("Tümü", Modifier.fillMaxWidth().clickable(onClick = artistPickAction("", artist, showArtists)).padding(16.dp), fontWeight = FontWeight.SemiBold)
                artists.forEach { (name, songs) ->
                    Box(Modifier.clickable(onClick = artistPickAction(name, artist, showArtists))) { SongHeader(name, songs) }
                }
            } else if (result == null) {
                MoodText("Önce ana karta dokunup duygu, beden ve enerjini belirt.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                matches.forEach { match ->
                    val song = match.song
                    // 1 means liked, -1 disliked and 0, also used when there is no entry, means
                    // unrated.
                    val rating = ratings.value[song.recordingKey] ?: 0
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            Modifier.weight(1f).clickable {
                                // The YouTube link is used only when playback is set to YouTube
                                // and the song has one; otherwise the Spotify link or search link
                                // from SpotifyAccessPolicy opens.
                                val youTube = song.links.firstOrNull { it.service == "youtube" }?.url
                                openURL(
                                    if (playback.destination == PlaybackDestination.YOUTUBE && youTube != null) youTube
                                    else SpotifyAccessPolicy.externalURL(song.title, song.artist, song.links.filter { it.service == "spotify" }.map { it.url })
                                )
                            }.padding(vertical = 6.dp),
                        ) {
                            Text(song.title, fontWeight = FontWeight.SemiBold)
                            Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        listOf(1 to Icons.Rounded.ThumbUp, -1 to Icons.Rounded.ThumbDown).forEach { (value, icon) ->
                            IconButton({
                                // Tapping the active thumb clears the rating to 0; tapping the
                                // other sets it. Liked (1): thumbs up gives 0, thumbs down gives
                                // -1.
                                local.rate(song.recordingKey, if (rating == value) 0 else value)
                                // Read back from the store so the icons reflect what was saved.
                                ratings.value = local.ratings()
                            }) {
                                Icon(
                                    icon,
                                    localize(if (value > 0) "Beğendim" else "Beğenmedim"),
                                    tint = if (rating == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                )
                            }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        tour?.action("playlist", "playback")
                        val songs = matches.map { it.song }
                        scope.launch {
                            if (playback.destination == PlaybackDestination.SPOTIFY) {
                                // Cleared first so a failed export cannot open a link left over
                                // from the previous one.
                                exportURL.value = null
                                exportToSpotify(spotify, songs, exporting, goal, exportURL)
                                exportURL.value?.let(openURL)
                            } else {
                                // Any earlier partial queue is dropped before a new queue starts,
                                // which also hides its open button below.
                                partialYouTubeQueue.value = null
                                runYouTubeQueue(songs, owner, preparingYouTube, youTubeStatus, youTubeQuota, youTubeURL, partialYouTubeQueue, context)
                            }
                        }
                    },
                    enabled = matches.isNotEmpty() && !exporting.value && !preparingYouTube.value,
                    modifier = Modifier.tourTarget("playback"),
                ) { MoodText("Başlat") }
                // Increments the nonce, then forces a new ranking that bypasses both the cache and
                // the stored session.
                TextButton({ nonce.intValue += 1; show(true) }, enabled = result != null && memory.catalogReady) { MoodText("Yenile") }
                TextButton(
                    {
                        // Shares the visible songs as plain text built by SpotifyAccessPolicy.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, SpotifyAccessPolicy.shareText(matches.map { it.song }))
                        // runCatching swallows the failure if the chooser cannot start.
                        runCatching { context.startActivity(Intent.createChooser(send, null)) }
                    },
                    enabled = matches.isNotEmpty(),
                ) { MoodText("Önerileri paylaş") }
            }
            // Shows the shared Spotify status from any SpotifyConnection instance, including the
            // readiness check message.
            SpotifyConnection.status.value?.let { NoticeCard(it) }
            if (youTubeStatus.value.isNotEmpty()) NoticeCard(youTubeStatus.value)
            // The open button appears only when a partial queue result and a link both exist.
            if (partialYouTubeQueue.value != null) youTubeURL.value?.let { url -> TextButton({ openURL(url) }) { MoodText("YouTube Music'te aç") } }
        }
    }
}
