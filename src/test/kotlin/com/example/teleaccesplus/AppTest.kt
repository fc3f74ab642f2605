/*
 * Runs end-to-end Robolectric tests on MainActivity. Each test starts the activity through Ui,
 * which also launches the local panel server, then clicks and types by visible text. Each test
 * then checks what appears on screen, what is stored (remembered credentials, favourites,
 * recordings) or which intent was started. Screen tests reach the home screen through home() or
 * openLive(). Recorder tests call login and LiveRecorder directly against the panel_url resource.
 * Stored state outlives Ui.start within a test, so restarting the activity is how persistence is
 * checked.
 */
package com.example.teleaccesplus

import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh activity and logs in as demo; the activity is returned so tests can read the
     * intents it started.
     */
    private fun home(): MainActivity = Ui.start().also { Ui.login("demo", "demo123") }

    private fun openLive() {
        home()
        Ui.click("EN DIRECT")
    }

    @Test
    fun startShowsTheBrandCard() {
        Ui.start()
        Ui.find("TéléAccès")
    }

    @Test
    fun goodLoginReachesHomeAndIsRememberedUntilForgotten() {
        Ui.start()
        Ui.login("demo", "wrong")
        Ui.find("Identifiants refusés par le serveur")
        Ui.login("demo", "demo123")
        Ui.find("demo • 31/12/2030")
        // A new activity instance must restore the remembered username from storage, not from the
        // previous screen.
        Ui.start()
        assertEquals("demo", Ui.field("Nom d'utilisateur"))
        Ui.click("Effacer les identifiants mémorisés")
        Ui.start()
        assertEquals("", Ui.field("Nom d'utilisateur") + Ui.field("Mot de passe"))
    }

    @Test
    fun quitterFinishesTheActivityAndAnnulerKeepsItRunning() {
        val activity = Ui.start()
        // The ⇥ button asks for confirmation; only QUITTER finishes the activity.
        Ui.click("⇥")
        Ui.click("ANNULER")
        assertFalse(activity.isFinishing)
        Ui.click("⇥")
        Ui.click("QUITTER")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun liveListShowsThePanelChannelsWithTheirCategory() {
        openLive()
        // Passing after limits the search to nodes that follow "Québec Nouvelles" in tree order,
        // so the category found belongs to that row.
        Ui.find("Canada", after = "Québec Nouvelles")
    }

    @Test
    fun starredChannelIsAFavouriteAfterARestartUntilRemoved() {
        openLive()
        Ui.click("☆", after = "Info Direct")
        // Reopening through a fresh activity shows the star survived a restart; the starred row is
        // then labelled "★ Info Direct".
        openLive()
        Ui.click("Retirer", after = "★ Info Direct")
        Ui.find("☆", after = "Info Direct")
        assertEquals(emptyList<FavoriteItem>(), loadFavorites(context))
    }

    @Test
    fun recThenStopLeavesATsFileAndASavedRecording() {
        openLive()
        Ui.click("REC", after = "Info Direct")
        val recording = loadRecordings(context).single()
        assertTrue(recording.filePath.endsWith(".ts") && Ui.waitFor { File(recording.filePath).exists() })
        // Leaves time for several 188-byte packets, which the server writes every 5 ms, before
        // stopping.
        Thread.sleep(200)
        Ui.click("STOP", after = "Info Direct")
        assertTrue(Ui.waitFor { File(recording.filePath).length() > 0 })
        // Stopping keeps the single saved recording unchanged rather than adding or dropping
        // entries.
        assertEquals(listOf(recording), loadRecordings(context))
    }

    @Test
    fun streamThatThePanelRefusesLeavesNoFileNorRecording() {
        Ui.start()
        val session = login(context.getString(R.string.panel_url), "demo", "demo123")
        // The test expects the panel to refuse stream 999, so the started recording must be
        // removed from the list and its file deleted.
        val recording = LiveRecorder.start(context, session, LiveChannel(999, "Hors grille", "1", "France"))!!
        assertTrue(Ui.waitFor { loadRecordings(context).isEmpty() })
        assertFalse(File(recording.filePath).exists())
    }

    @Test
    fun recAgainRightAfterStopCanStillBeStopped() {
        Ui.start()
        val session = login(context.getString(R.string.panel_url), "demo", "demo123")
        val channel = LiveChannel(101, "Info Direct", "1", "France")
        // A panel whose queue is full holds the first recording in its connect until the queue closes.
        val full = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Two queued clients fill the backlog of one, so the recorder's connection to this port
        // cannot complete.
        val queued = List(2) { Socket(full.inetAddress, full.localPort) }
        LiveRecorder.start(context, session.copy(serverBaseUrl = "http://${full.inetAddress.hostAddress}:${full.localPort}"), channel)
        Thread.sleep(500)
        // Stop arrives while the first recording is still stuck connecting, and a second start
        // follows on the real panel.
        LiveRecorder.stop("live:101")
        val again = LiveRecorder.start(context, session, channel)!!
        // Closing releases the stuck connect; the later checks show it must neither replace nor
        // remove the second recording.
        full.close()
        assertTrue(Ui.waitFor { loadRecordings(context) == listOf(again) })
        assertTrue(LiveRecorder.isRecording("live:101"))
        LiveRecorder.stop("live:101")
        queued.forEach { it.close() }
    }

    @Test
    fun addedUserIsListedAndLogsIn() {
        val activity = home()
        Ui.click("👥 Utilisateurs")
        Ui.click("AJOUTER")
        Ui.type("Nom d'utilisateur", "famille")
        Ui.type("Mot de passe", "maison")
        Ui.click("ENREGISTRER")
        Ui.click("SUPPRESSION PROTÉGÉE • CONTACTER WHATSAPP", after = "famille")
        // The protected delete button opens support_url instead of removing the user.
        assertEquals(activity.getString(R.string.support_url), shadowOf(activity).nextStartedActivity.dataString)
        Ui.click("UTILISER", after = "famille")
        Ui.find("famille • 01/01/2030")
    }

    @Test
    fun hiddenCategoryLeavesTheLiveListUntilToutAfficher() {
        home()
        Ui.click("🌎 Pays / chaînes")
        // Clicking a category here hides it from the live list until TOUT AFFICHER is pressed.
        Ui.click("Sports")
        Ui.click("← Back")
        Ui.click("EN DIRECT")
        Ui.find("Info Direct")
        assertFalse("Sport Live" in Ui.texts())
        Ui.click("← Back")
        Ui.click("🌎 Pays / chaînes")
        Ui.click("TOUT AFFICHER")
        Ui.click("← Back")
        Ui.click("EN DIRECT")
        Ui.find("Sport Live")
    }

    @Test
    fun helpShowsItsCardsAndOpensTheSupport() {
        // Sets a 2000dp screen height before the activity starts, so the help cards and the
        // support button lay out within it.
        RuntimeEnvironment.setQualifiers("+h2000dp")
        val activity = home()
        Ui.click("? Aide")
        Ui.find("La télévision coupe ou gèle")
        Ui.click("SUPPORT WHATSAPP")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.support_url), intent.dataString)
    }

    @Test
    fun backLabelFollowsTheDeviceLanguage() {
        // Each pass changes the locale qualifier, then starts and logs in again; the Back label
        // changes while EN DIRECT stays the same.
        for ((qualifiers, label) in listOf("+fr" to "← Retour", "+en" to "← Back")) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            home()
            Ui.click("? Aide")
            Ui.click(label)
            Ui.find("EN DIRECT")
        }
    }
}
