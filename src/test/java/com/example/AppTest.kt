/*
 * Base for Robolectric UI tests on a fixed phone-sized screen. Each subclass passes a PhoneRule,
 * which the rule chain runs outside the compose rule, so the simulated device is set up before
 * MainActivity is launched and torn down after it. The helpers find nodes by tag or text in the
 * unmerged tree and wait up to 10 000 ms for them. Clicks scroll to the node first when they can.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.NexCloneViewModel
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A job test: MainActivity started on a Robolectric phone that [phone] sets up first. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest(val phone: PhoneRule = PhoneRule()) {
    /**
     * Launches MainActivity; phone must be applied first, which the rule chain below guarantees.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * Fetched through the activity's ViewModelProvider on each access, so it returns the same
     * instance the UI uses.
     */
    val viewModel: NexCloneViewModel get() = ViewModelProvider(compose.activity)[NexCloneViewModel::class.java]

    fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag)
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring = substring, useUnmergedTree = true)

    /**
     * The second argument to onAllNodes is useUnmergedTree = true. waitUntil fails the test if no
     * matching node appears within 10 000 ms.
     */
    fun waitForTag(tag: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, tag), true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches any node with a text value that contains the string, so part of a longer message is
     * enough.
     */
    fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true
        }, true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a snackbar message, then lets it time out so that it covers nothing. */
    fun snackbar(message: String) {
        waitForText(message)
        // Moves the compose clock forward 10 000 ms, so a snackbar dismissed by a shorter timer is
        // gone before the next step.
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForIdle()
    }

    /** Tags starting with [prefix], in screen order. */
    fun tagsStartingWith(prefix: String): List<String> = compose.onAllNodes(SemanticsMatcher("tag $prefix*") {
        // Returns only the part of each tag after the prefix; for example,
        // "app_row_com.example.notes" with prefix "app_row_" gives "com.example.notes".
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }, true).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix(prefix) }

    /** Waits past the splash to the home screen with the app lists loaded. */
    fun home() {
        waitForTag("home_dashboard_screen")
        // The dashboard can appear before the app lists finish loading; counts and rows are
        // asserted only after the view model reports loading is done.
        compose.waitUntil(10_000) { !viewModel.isLoadingApps.value }
        compose.waitForIdle()
    }

    fun click(tag: String) {
        waitForTag(tag)
        tag(tag).performScrollToIfPossible().performClick()
        compose.waitForIdle()
    }

    /**
     * performScrollTo throws when the node is not in a scrollable container. The failure is
     * swallowed, so the click still goes ahead.
     */
    private fun SemanticsNodeInteraction.performScrollToIfPossible() = apply { runCatching { performScrollTo() } }
}
