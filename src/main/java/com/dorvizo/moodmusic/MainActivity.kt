/*
 * Decides which screen the app shows: sign-in, language setup, a waiting backdrop with a
 * cloud-consent dialog, onboarding, or the mood dashboard. MoodMusicAndroidApp keeps all UI state
 * in remembered MutableState objects. Onboarding flags are read from and written to a private
 * SharedPreferences file. The cloud sync object and the local result store are rebuilt whenever
 * the signed-in uid changes. Slow work (sign-in, measurement, history backfill, account deletion)
 * runs in the composition's coroutine scope through helpers that receive the state holders
 * themselves, and a Health Connect permission launcher reports its outcome through the shared
 * status line.
 */
package com.dorvizo.moodmusic

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import com.dorvizo.moodmusic.R
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.cloud.GoogleAuthController
import com.dorvizo.moodmusic.core.AdaptiveMoodEngine
import com.dorvizo.moodmusic.core.MeasurementProvider
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.data.HealthConnectProvider
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.WearMeasurementInbox
import com.dorvizo.moodmusic.ui.LocalAppLanguage
import com.dorvizo.moodmusic.ui.MoodDashboard
import com.dorvizo.moodmusic.ui.MoodMotionArtwork
import com.dorvizo.moodmusic.ui.MoodOnboarding
import com.dorvizo.moodmusic.ui.MoodResultSaver
import com.dorvizo.moodmusic.ui.LanguageSetup
import com.dorvizo.moodmusic.ui.AppLanguageProvider
import com.dorvizo.moodmusic.ui.MoodMusicTheme
import com.dorvizo.moodmusic.ui.MoodText
import com.dorvizo.moodmusic.ui.ONBOARDING_VERSION
import kotlinx.coroutines.launch

/** The start: the whole UI is drawn by Compose. */
class MainActivity : ComponentActivity() {
    /**
     * The theme is the outermost wrapper and the language provider sits inside it, so the whole
     * app tree is composed within both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MoodMusicTheme { AppLanguageProvider { MoodMusicAndroidApp() } } }
    }
}

@Composable
fun MoodMusicAndroidApp() {
    // The cast throws if this composable is hosted by anything other than a ComponentActivity;
    // MainActivity meets that requirement.
    val context = LocalContext.current as ComponentActivity
    val auth = remember { GoogleAuthController(context) }
    // Each state is kept both as a MutableState object and as a delegated var: the var is for
    // reads and writes inside this function, and the object is passed to suspend helpers so they
    // can change it from a coroutine.
    val userState = remember { mutableStateOf(auth.currentUser) }
    var user by userState
    val authStatusState = remember { mutableStateOf<String?>(null) }
    var authStatus by authStatusState
    val showingDeleteConfirmationState = remember { mutableStateOf(false) }
    var showingDeleteConfirmation by showingDeleteConfirmationState
    val deletingAccountState = remember { mutableStateOf(false) }
    var deletingAccount by deletingAccountState
    // Keyed on the uid, this is null when nobody is signed in, which is why every cloud action
    // below checks it for null. A different uid builds a fresh CloudHealthSync.
    val cloudSync = remember(user?.uid) { user?.let { CloudHealthSync(context, it) } }
    // Re-read for each uid so one account's consent is not carried over to another; "== true"
    // turns a null cloudSync into false.
    var requiredCloudStorageAccepted by remember(user?.uid) {
        mutableStateOf(cloudSync?.requiredCloudStorageAccepted == true)
    }
    // This one preferences file holds anonymous_mode, measurement_provider and
    // introduction_version, and all of them are written with apply().
    val onboardingPreferences = remember {
        context.getSharedPreferences("moodmusic_onboarding", Activity.MODE_PRIVATE)
    }
    // A stored anonymous flag is honoured only when auth reports no current user; a signed-in user
    // always starts with anonymous mode off.
    val anonymousModeState = remember {
        mutableStateOf(auth.currentUser == null && onboardingPreferences.getBoolean("anonymous_mode", false))
    }
    var anonymousMode by anonymousModeState
    var onboardingProvider by remember {
        mutableStateOf(
            onboardingPreferences.getString("measurement_provider", null)
                ?.let { runCatching { MeasurementProvider.valueOf(it) }.getOrNull() }
        )
    }
    var onboardingCompleted by remember {
        // A missing key reads as 0, so onboarding counts as completed only once ONBOARDING_VERSION
        // or higher has been written.
        mutableStateOf(onboardingPreferences.getInt("introduction_version", 0) >= ONBOARDING_VERSION)
    }
    // Unlike the plain remember calls above, rememberSaveable keeps the replay request across
    // configuration changes.
    var replayIntroduction by rememberSaveable { mutableStateOf(false) }
    // MoodResultSaver is the saver that lets the result survive configuration changes. It is
    // replaced from the local store once the effect below runs.
    val latestResultState = rememberSaveable(stateSaver = MoodResultSaver) {
        mutableStateOf<MoodResult?>(null)
    }
    var latestResult by latestResultState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // Everyone who is not signed in shares the "anonymous" store key. Keying on anonymousMode as
    // well rebuilds the store when that mode toggles, even if the uid stays null.
    val local = remember(user?.uid, anonymousMode) {
        LocalMusicStore(context, user?.uid ?: "anonymous")
    }
    // Runs again whenever the store's key changes and overwrites whatever result rememberSaveable
    // restored with the store's copy.
    LaunchedEffect(user?.uid, anonymousMode) {
        latestResult = local.result()
    }
    val healthConnect = remember { HealthConnectProvider(context) }
    val wearInbox = remember { WearMeasurementInbox(context) }
    val scope = rememberCoroutineScope()

    // The callback receives the set of granted permissions. The success message appears only if
    // every entry of requiredPermissions is in that set; a partial grant gets the fallback message
    // that points to the available signals or manual mode.
    val permissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        status = if (healthConnect.requiredPermissions.all(granted::contains)) {
            "Health Connect bağlandı. Ölçümü başlatabilirsin."
        } else {
            "Bazı sağlık izinleri verilmedi; bulunan sinyallerle veya manuel modla devam edebilirsin."
        }
    }

    // Runs once per uid while a cloudSync exists; any failure is swallowed by runCatching, so
    // nothing reaches the status line from here.
    LaunchedEffect(user?.uid) {
        cloudSync?.let { runCatching { it.recordAppOpen() } }
    }

    // The background is applied before the padding, so the gradient covers the full box while the
    // content is inset by the Scaffold padding.
    Scaffold { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.background
                        )
                    )
                )
                .padding(padding)
        ) {
            // The screens are checked in order: sign-in gate, language confirmation, cloud
            // consent, then onboarding or the dashboard. Anonymous users have no user, so they
            // never reach the cloud consent step.
            if (user == null && !anonymousMode) {
                AndroidSignInScreen(
                    status = authStatus,
                    signIn = {
                        scope.launch {
                            // Launched in the remembered scope, which is cancelled when this
                            // composable leaves the composition. The helper gets the state holders
                            // so it can set the status, the user and the anonymous flag.
                            signInWithGoogle(authStatusState, auth, onboardingPreferences, anonymousModeState, userState)
                        }
                    },
                    continueAnonymously = {
                        anonymousMode = true
                        authStatus = null
                        onboardingPreferences.edit().putBoolean("anonymous_mode", true).apply()
                    }
                )
            } else if (!LocalAppLanguage.current.confirmed) {
                // Language setup blocks every later screen until the current app language is
                // marked confirmed.
                LanguageSetup()
            } else if (user != null && !requiredCloudStorageAccepted) {
                // A signed-in user who has not yet accepted cloud storage sees only this backdrop;
                // the consent dialog is drawn over it further down.
                CloudStorageSetupBackdrop()
            } else {
                // Copying the value into a local val allows the smart cast to non-null in the
                // dashboard branch, because a delegated var cannot be smart cast.
                val initialProvider = onboardingProvider
                // Onboarding appears when no valid provider is stored, when the stored
                // introduction version is below ONBOARDING_VERSION, or when the user has asked to
                // see it again.
                if (initialProvider == null || !onboardingCompleted || replayIntroduction) {
                    MoodOnboarding(
                        initialProvider = initialProvider,
                        connectHealth = {
                            if (healthConnect.isAvailable) {
                                permissionLauncher.launch(healthConnect.requiredPermissions)
                            } else {
                                status = "Health Connect bu cihazda kullanılamıyor. Manuel kullanımla devam edebilirsin."
                            }
                        },
                        healthStatus = status,
                        close = if (onboardingCompleted && initialProvider != null) {
                            { replayIntroduction = false }
                        } else {
                            // A close action is passed only when onboarding was already completed
                            // with a provider. On first run it is null, and completing onboarding
                            // then stores both the provider and ONBOARDING_VERSION.
                            null
                        },
                        complete = { provider ->
                            onboardingProvider = provider
                            onboardingCompleted = true
                            replayIntroduction = false
                            onboardingPreferences.edit()
                                .putString("measurement_provider", provider.name)
                                .putInt("introduction_version", ONBOARDING_VERSION)
                                .apply()
                        }
                    )
                } else {
                    // initialProvider is non-null here. The signOut action further down clears the
                    // user, the anonymous flag, the result and the status, which returns the app
                    // to the sign-in screen.
                    MoodDashboard(
                        measurementProvider = initialProvider,
                        cloudEnabled = user != null,
                        result = latestResult,
                        status = status,
                        onConnect = {
                            if (healthConnect.isAvailable) {
                                permissionLauncher.launch(healthConnect.requiredPermissions)
                            } else {
                                status = "Health Connect bu cihazda kullanılamıyor; saatsiz mod hazır."
                            }
                        },
                        onRead = {
                            scope.launch {
                                // The measurement helper receives the scope and the result and
                                // status holders, so it can publish its outcome to the dashboard.
                                measureAndSaveMood(wearInbox, healthConnect, local, cloudSync, scope, latestResultState, statusState)
                            }
                        },
                        onManual = { manual ->
                            val measurement = AdaptiveMoodEngine.fromManual(manual)
                            val result = AdaptiveMoodEngine.evaluate(measurement)
                            latestResult = result
                            local.saveResult(result)
                            if (cloudSync == null) {
                                // The manual result is computed synchronously, shown and saved
                                // locally before any cloud call, so it survives a cloud failure.
                                // Without cloudSync the status says the result was not sent to the
                                // cloud.
                                status = "Saatsiz ölçüm MoodMusic motorunda işlendi. Üyeliksiz kullanımda sonuç buluta kaydedilmedi."
                            } else {
                                status = "Saatsiz ölçüm aynı MoodMusic motorunda işlendi."
                                // Only the status line reacts to the cloud outcome. Success or
                                // failure never rolls back the locally saved result, and a failure
                                // without a message shows a generic text.
                                scope.launch {
                                    runCatching {
                                        cloudSync.persistAndSync(measurement, result)
                                    }.onSuccess {
                                        status = "Manuel ölçüm hesaba özel fiziksel ve dijital uygulama izin profiline eklendi."
                                    }.onFailure { error ->
                                        status = "Manuel ölçüm bulutta doğrulanamadı: ${error.message ?: "bilinmeyen hata"}"
                                    }
                                }
                            }
                        },
                        showIntroduction = { replayIntroduction = true },
                        startSignIn = {
                            anonymousMode = false
                            authStatus = null
                            onboardingPreferences.edit().putBoolean("anonymous_mode", false).apply()
                        },
                        signOut = {
                            auth.signOut()
                            user = null
                            anonymousMode = false
                            onboardingPreferences.edit().putBoolean("anonymous_mode", false).apply()
                            latestResult = null
                            status = null
                        },
                        requestAccountDeletion = { showingDeleteConfirmation = true },
                        reviewPrivacyPolicy = { replayIntroduction = true }
                    )
                }
            }
            if (user != null && LocalAppLanguage.current.confirmed && !requiredCloudStorageAccepted && cloudSync != null) {
                AndroidCloudConsentDialog(
                    acceptCloudStorage = {
                        cloudSync.acceptRequiredCloudStorage()
                        requiredCloudStorageAccepted = true
                        scope.launch {
                            // Inside one coroutine these run in order: the app-open record is
                            // attempted first, with any error message shown, and the history
                            // backfill starts only after it.
                            runCatching { cloudSync.recordAppOpen() }
                                .onFailure { error -> status = error.message }
                            backfillCloudHistory(cloudSync, statusState)
                        }
                    },
                    cancelSetup = {
                        auth.signOut()
                        user = null
                        anonymousMode = false
                        onboardingPreferences.edit().putBoolean("anonymous_mode", false).apply()
                        requiredCloudStorageAccepted = false
                        latestResult = null
                        status = null
                    }
                )
            }
            // Requiring cloudSync means the deletion dialog never appears for anonymous users,
            // even if the flag is set.
            if (showingDeleteConfirmation && cloudSync != null) {
                // Dismissal is ignored while deletion runs, so the dialog stays open until
                // deleteAccount clears the flags it was given.
                AlertDialog(
                    onDismissRequest = {
                        if (!deletingAccount) showingDeleteConfirmation = false
                    },
                    title = { MoodText(AppStrings.accountDeletionConfirmTitle) },
                    text = { MoodText(AppStrings.accountDeletionConfirmMessage) },
                    confirmButton = {
                        TextButton(
                            enabled = !deletingAccount,
                            onClick = {
                                deletingAccount = true
                                scope.launch {
                                    // deletingAccount is set before the launch, which disables
                                    // both buttons at once and blocks a second deletion request.
                                    deleteAccount(
                                        auth, cloudSync, context, local, userState, onboardingPreferences,
                                        showingDeleteConfirmationState, deletingAccountState, anonymousModeState,
                                        latestResultState, statusState
                                    )
                                }
                            }
                        ) {
                            // The label switches to the in-progress text for as long as
                            // deletingAccount stays true.
                            MoodText(
                                if (deletingAccount) "Siliniyor…" else "Kalıcı olarak sil",
                                color = Color.Red
                            )
                        }
                    },
                    dismissButton = {
                        TextButton(
                            enabled = !deletingAccount,
                            onClick = { showingDeleteConfirmation = false }
                        ) { MoodText(AppStrings.cancel) }
                    }
                )
            }
        }
    }
}

/**
 * Stateless sign-in screen: both actions are supplied by the caller, and it only shows the status
 * text it is given.
 */
@Composable
private fun AndroidSignInScreen(
    status: String?,
    signIn: () -> Unit,
    continueAnonymously: () -> Unit
) {
    // The column scrolls so all of its content remains reachable on short screens. Because the
    // padding follows verticalScroll, it sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MoodMotionArtwork(Modifier.size(154.dp))
        // A null content description marks the logo as decorative for accessibility services.
        Image(
            painter = painterResource(R.drawable.ic_moodmusic),
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .padding(bottom = 12.dp)
        )
        MoodText(
            "MoodMusic",
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
        MoodText(
            "Duygun, bedenin, enerjin. Kendine kulak ver.",
            modifier = Modifier.padding(top = 8.dp, bottom = 22.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Button(onClick = signIn, modifier = Modifier.fillMaxWidth()) {
            MoodText("Google ile bağlan")
        }
        TextButton(onClick = continueAnonymously, modifier = Modifier.fillMaxWidth()) {
            MoodText("Üyeliksiz devam et")
        }
        // The status line is drawn only while there is a message, such as a sign-in error.
        status?.let {
            MoodText(
                it,
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Explains the difference between anonymous use and signed-in use with cloud consent
        // before the user picks either button.
        MoodText(
            "Üyeliksiz kullanımda manuel ölçüm ve Health Connect kullanılabilir; sonuçlar buluta kaydedilmez. Google ile giriş yaptığında ve bulut kaydına onay verdiğinde ölçümlerin MoodMusic hesabına özel alana eşitlenir.",
            modifier = Modifier.padding(top = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Static placeholder drawn behind the consent dialog while a signed-in user has not yet accepted
 * cloud storage.
 */
@Composable
private fun CloudStorageSetupBackdrop() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        MoodText(
            text = "MoodMusic hesabın hazırlanıyor…",
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The empty dismiss handler means tapping outside the dialog or pressing back does nothing, so the
 * user must either accept or cancel.
 */
@Composable
private fun AndroidCloudConsentDialog(
    acceptCloudStorage: () -> Unit,
    cancelSetup: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { MoodText(AppStrings.cloudConsentTitle) },
        text = {
            MoodText("${AppStrings.cloudConsentMessage}\n\n${AppStrings.missingAccountWarning}")
        },
        confirmButton = {
            Button(onClick = acceptCloudStorage) {
                // Accepting stores the consent, marks it accepted in state, then records the app
                // open and backfills history in the background.
                MoodText(AppStrings.cloudConsentConfirm)
            }
        },
        dismissButton = {
            TextButton(onClick = cancelSetup) {
                // Cancelling does not just close the dialog: the caller signs the user out and
                // resets the state.
                MoodText(AppStrings.cancel)
            }
        }
    )
}
