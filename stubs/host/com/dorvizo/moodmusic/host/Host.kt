// Sets up the host side that plays the device and the servers under Robolectric, the same way for
// every test and for the start command: empty Firebase stand-ins, the Google account chooser, the
// MoodMusic backend stand-in, the seeded song pool and, when asked, the Health Connect service.
package com.dorvizo.moodmusic.host

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.rules.ExternalResource

class Host(private val healthConnect: Boolean = false, private val catalog: Boolean = true) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    public override fun before() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        QueueServiceBackend.start()
        QueueServiceBackend.reset()
        GoogleAccountChooser.install(context)
        if (healthConnect) HealthConnectService.install()
        if (catalog) CatalogSeed.seed()
    }

    public override fun after() {
        GoogleAccountChooser.uninstall()
        HealthConnectService.uninstall()
    }
}
