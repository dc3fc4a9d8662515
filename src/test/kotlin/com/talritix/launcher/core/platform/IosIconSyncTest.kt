/*
 * Checks the icon sync that starts once the launcher view model exists, with StoreStandIn
 * recording every request it receives. Five installed apps cover three cases: looked up through a
 * mapping, found only by a search, and unknown to the store. The test collects the updates and
 * progress flows on background coroutines and polls them through waitFor, which keeps draining the
 * main looper. It then checks the downloaded PNGs, index.json and the icon drawn for an app. A
 * second round installs one more package and checks that only that app causes new requests.
 */
package com.talritix.launcher.core.platform

import android.content.Context
import android.content.pm.LauncherApps
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.installApp
import com.talritix.launcher.stubs.StoreStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class IosIconSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var store: StoreStandIn

    @Before fun startStore() { store = StoreStandIn().start() }
    @After fun stopStore() = store.stop()

    @Test
    fun syncDownloadsArtworkForMappedAndSearchedAppsAndRecordsMisses() {
        // The active network is given the internet capability so that the connectivity the sync
        // can see reports internet.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        installApp("com.spotify.music", "Spotify")           // mapped: lookup
        installApp("com.whatsapp", "WhatsApp")               // mapped: lookup
        installApp("com.android.vending", "Play Store")      // mapped to app-store.png
        installApp("org.example.komoot", "Komoot")           // only found by search
        installApp("org.example.tally", "Tally Counter")     // unknown to the store

        // Nothing below starts the sync; the test only collects its flows and waits for a finished
        // pass.
        val vm = launcherViewModel()
        val icons = vm.iosIcons
        // Copy-on-write lists because the collectors append on Dispatchers.Default threads while
        // the test thread reads them.
        val updates = CopyOnWriteArrayList<String>()
        val progress = CopyOnWriteArrayList<IosIconSource.Progress>()
        val watch = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED runs the coroutine at once up to its first suspension inside collect, so
        // the collector is subscribed before launch returns and sees the early emissions.
        watch.launch(start = CoroutineStart.UNDISPATCHED) { icons.updates.collect { updates += it } }
        watch.launch(start = CoroutineStart.UNDISPATCHED) { icons.progress.collect { progress += it } }
        // Five installed apps give total 5, and done 5 with running false marks a complete pass,
        // misses included.
        waitFor { progress.any { !it.running && it.total == 5 && it.done == 5 } }

        val dir = File(context.filesDir, "ios_icons")
        val found = listOf("com.spotify.music", "com.whatsapp", "com.android.vending", "org.example.komoot")
        found.forEach { assertTrue(it, File(dir, "$it.png").exists()) }
        assertFalse(File(dir, "org.example.tally.png").exists())
        // updates emits the package of each app that received an icon, so the set equals the four
        // found packages and leaves out the miss.
        assertEquals(found.toSet(), updates.toSet())
        assertTrue(progress.any { it.running && it.total == 5 })
        // withIcon is 4: five apps, one of them a miss.
        assertEquals(4, icons.progress.value.withIcon)
        val index = Json.parseToJsonElement(File(dir, "index.json").readText()).jsonObject
        // The searched app's index entry records the bundle id that the search found.
        assertEquals("de.komoot.berlinmaps", index["org.example.komoot"]!!.jsonObject["bundleId"]!!.jsonPrimitive.content)
        val miss = index["org.example.tally"]!!.jsonObject
        assertFalse(miss["found"]!!.jsonPrimitive.boolean)
        assertEquals("Tally Counter", miss["label"]!!.jsonPrimitive.content)
        // The searched app's icon is drawn from the downloaded artwork.
        val komoot = vm.state.value.apps.first { it.packageName == "org.example.komoot" }
        val icon = runBlocking { vm.icon(komoot) }!!
        // Robolectric's shadow bitmap description includes the path it was decoded from, which
        // ties the icon to the file icons.file returns for that package.
        assertTrue(shadowOf(icon.asAndroidBitmap()).description.contains(icons.file("org.example.komoot").path))

        // A newly installed app is synced by itself: the miss and the found icons are not fetched again.
        val before = store.requests.size
        installApp("com.netflix.mediaclient", "Netflix")
        // Firing the LauncherApps package-added callback is what starts the sync for the new app
        // alone.
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.netflix.mediaclient")
        waitFor { File(dir, "com.netflix.mediaclient.png").exists() && !icons.progress.value.running }
        val again = store.requests.drop(before)
        // Exactly two new requests, the first a lookup by bundle id, so none of the four found
        // apps and not the miss is requested again.
        assertEquals(2, again.size)
        assertTrue(again[0], again[0].startsWith("itunes.apple.com/lookup?bundleId=com.netflix.Netflix&"))
        // The search term for the missed app appears only once across both rounds, so the miss
        // recorded in index.json stops a second search.
        assertEquals(1, store.requests.count { "term=Tally" in it })
        // Cancelling the scope stops both collectors so they do not outlive the test.
        watch.cancel()
    }
}
