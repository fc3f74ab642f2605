package com.example.teleaccesplus

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.teleaccesplus.stubs.PanelStub
import java.net.URI
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity with the panel stand-in running; drives its Compose roots through their semantics. */
internal object Ui {
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun start(): MainActivity {
        PanelStub.start(URI(RuntimeEnvironment.getApplication().getString(R.string.panel_url)).port)
        roots.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun login(username: String, password: String) {
        type("Nom d'utilisateur", username)
        type("Mot de passe", password)
        click("CONNEXION")
    }

    /** Lets work off the main thread go on, lays out as a draw would, then runs the main looper's tasks and frames. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        Thread.sleep(20)
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { texts(it) }

    /** Waits up to about 10 s for [condition]. */
    fun waitFor(condition: () -> Boolean): Boolean {
        repeat(300) { if (condition()) return true else idle() }
        return false
    }

    /** Waits for the node showing [text], the first after the one showing [after] where it is given. */
    fun find(text: String, after: String = ""): SemanticsNode {
        var found: SemanticsNode? = null
        waitFor {
            found = nodes().dropWhile { after != "" && after !in texts(it) }.firstOrNull { text in texts(it) }
            found != null
        }
        return found ?: throw AssertionError("'$text' is not on screen: ${texts()}")
    }

    fun click(text: String, after: String = "") {
        find(text, after).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(label: String, value: String) {
        find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun field(label: String) = find(label).config[SemanticsProperties.EditableText].text
}
