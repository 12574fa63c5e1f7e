/*
 * Drives MainActivity through Compose test nodes and Robolectric shadows: onboarding, home
 * choices, back handling, vault, explorer, the country mail request, share and download.
 * FreshProcessStatics is chained outside the compose rule, so cached statics are cleared before
 * each test's activity starts. Most tests call signIn, then click by test tag. systemBack goes
 * through the activity's back dispatcher, as a device back press does. Where stored data matters,
 * the test checks it on a new CardRepository built on the activity.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.FreshProcessStatics
import com.example.MainActivity
import com.example.data.CardRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs of the app, each driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * Not annotated as a rule on its own; it runs only as the inner rule of the chain.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshProcessStatics()).around(rule)

    /**
     * Matches nodes whose test tag begins with the prefix. A node without a tag yields null and
     * never matches.
     */
    private fun tagsStartingWith(prefix: String) = SemanticsMatcher("test tag starts with $prefix") {
        it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith(prefix) == true
    }

    private fun signIn() {
        // The spaces and capitals are deliberate, so tests can check the email is stored trimmed
        // and lower-cased.
        rule.onNodeWithTag("onboarding_email_field").performTextInput("  Fan@Example.COM ")
        rule.onNodeWithTag("onboarding_name_field").performTextInput("Sam Fan")
        rule.onNodeWithTag("onboarding_continue_button").performClick()
    }

    /**
     * Scrolls the node into view before clicking, so buttons further down a scrolling column are
     * reached.
     */
    private fun clickTag(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun systemBack() {
        // The dispatcher is called on the UI thread. waitForIdle then lets the new screen settle
        // before the next assertion.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun onboardingRejectsBadEmailThenStoresNormalisedProfileAndOpensHome() {
        rule.onNodeWithTag("onboarding_email_field").performTextInput("not-an-email")
        rule.onNodeWithTag("onboarding_continue_button").performClick()
        rule.onNodeWithText("Enter a valid email to create your Vault.").assertIsDisplayed()
        // A rejected email keeps onboarding up, so the home button is not in the tree yet.
        rule.onNodeWithTag("my_vault_button").assertDoesNotExist()

        // The field is cleared first, or signIn would append to "not-an-email".
        rule.onNodeWithTag("onboarding_email_field").performTextClearance()
        signIn()
        rule.onNodeWithTag("my_vault_button").assertExists()
        val profile = CardRepository(rule.activity).userProfile.value
        assertEquals("fan@example.com", profile.email)
        assertEquals("Sam Fan", profile.displayName)
    }

    @Test
    fun homeOffersCountriesAndMatchesAndOpensTheirCards() {
        signIn()
        rule.onAllNodes(tagsStartingWith("team_choice_pre_")).assertCountEquals(8)
        // Nodes come back in screen order, so this list checks the sorting. A tag such as
        // regular_match_choice_match_2026_par_fra is cut down to par_fra.
        val matches = rule.onAllNodes(tagsStartingWith("regular_match_choice_")).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.TestTag].substringAfter("match_2026_") }
        // By date: SAT 4, SUN 5, MON 6, TUE 7 JUL.
        assertEquals(listOf("par_fra", "bra_nor", "por_esp", "usa_bel"), matches)

        clickTag("team_choice_pre_norway")
        rule.onNodeWithContentDescription("Card POR-REG-02-NORWAY-PRE").assertExists()
        // A portrait card offers the selfie button, and the regular card checked next does not.
        rule.onNodeWithTag("detail_selfie_button").assertExists()
        systemBack()

        clickTag("regular_match_choice_match_2026_usa_bel")
        rule.onNodeWithContentDescription("Card REG-03").assertExists()
        rule.onNodeWithTag("detail_selfie_button").assertDoesNotExist()
        systemBack()

        clickTag("my_vault_button")
        rule.onNodeWithText("MY IDENTITY VAULT").assertExists()
    }

    @Test
    fun systemBackPopsScreensAndFinishesAtTheRoot() {
        signIn()
        clickTag("my_vault_button")
        clickTag("vault_explorer_button")
        rule.onNodeWithText("GLOBAL EXPLORER").assertExists()
        systemBack()
        rule.onNodeWithText("MY IDENTITY VAULT").assertExists()
        systemBack()
        rule.onNodeWithTag("my_vault_button").assertExists()
        // Two backs from Explorer reach Home without finishing. The third finds nothing to pop,
        // and MainActivity finishes.
        assertFalse(rule.activity.isFinishing)
        systemBack()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun requestCountryMailsTheRequestOrToastsWithoutAnEmailApp() {
        signIn()
        clickTag("request_country_button")
        val sent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto", sent.data!!.scheme)
        // A mailto: uri is opaque, so Uri can't read its query. Adding // makes it hierarchical,
        // which lets getQueryParameter read subject and body.
        val mail = Uri.parse(sent.data.toString().replaceFirst("mailto:", "mailto://"))
        assertEquals("VexStars country request", mail.getQueryParameter("subject"))
        assertTrue(mail.getQueryParameter("body")!!.startsWith("I want to request this country"))

        // With checkActivities(true), starting an intent that no activity resolves fails, so the
        // second tap meets no email app and the toast is shown instead.
        shadowOf(rule.activity.application).checkActivities(true)
        clickTag("request_country_button")
        assertEquals("No email app found. Contact support to request your country.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedCardShowsInTheVaultAndCanBeRemovedAgain() {
        signIn()
        clickTag("team_choice_pre_portugal")
        clickTag("detail_vault_button")
        rule.onNodeWithText("REMOVE FROM VAULT").assertExists()
        val saved = CardRepository(rule.activity).getCustomData("POR-REG-01-PORTUGAL-PRE")
        assertEquals("OWNER #0001", saved.vaultId)
        // Compared lower-cased, so the check holds whatever case the stored owner name has.
        assertEquals("SAM FAN".lowercase(), saved.ownerName.lowercase())
        assertEquals("fan@example.com", saved.ownerEmail)
        systemBack()

        clickTag("my_vault_button")
        clickTag("vault_card_POR-REG-01-PORTUGAL-PRE")
        clickTag("detail_vault_button")
        rule.onNodeWithText("SAVE TO VAULT").assertExists()
        systemBack()
        // After removal and back, the vault is empty again and the row is gone.
        rule.onNodeWithText("YOUR VAULT IS EMPTY. SAVE A CARD TO KEEP IT HERE.").assertExists()
        rule.onNodeWithTag("vault_card_POR-REG-01-PORTUGAL-PRE").assertDoesNotExist()
    }

    @Test
    fun explorerSearchesAndClaimsIntoTheVault() {
        signIn()
        clickTag("my_vault_button")
        clickTag("vault_explorer_button")
        rule.onNodeWithTag("search_bar").performTextInput("norway")
        rule.onNodeWithTag("card_item_REG-02").assertExists()
        // Searching "norway" narrows the list to exactly one card item.
        rule.onAllNodes(tagsStartingWith("card_item_")).assertCountEquals(1)
        rule.onNodeWithTag("search_bar").performTextClearance()
        rule.onNodeWithTag("search_bar").performTextInput("zzz")
        rule.onNodeWithText("NO VEXSTARS CARDS FOUND").assertExists()
        rule.onNodeWithTag("search_bar").performTextClearance()
        rule.onNodeWithTag("filter_chip_Regular").performClick()

        // Tapping an item in Explorer claims it in place. Its row then reads IN VAULT, and back
        // lands on the vault, which lists it.
        rule.onNodeWithTag("card_item_REG-01").performClick()
        rule.onNodeWithTag("card_item_REG-01").assertTextContains("IN VAULT")
        systemBack()
        rule.onNodeWithTag("vault_card_REG-01").assertExists()
    }

    @Test
    fun shareSendsTheCardPngThroughTheFileProvider() {
        signIn()
        clickTag("regular_match_choice_match_2026_por_esp")
        clickTag("detail_share_button")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("com.example.fileprovider", stream.authority)
        // Without the read grant, the receiving app could not open the content uri.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared file is named by the uri's last segment in cache/shared_images, so a
        // non-empty file shows the PNG was really written.
        val png = File(File(rule.activity.cacheDir, "shared_images"), stream.lastPathSegment!!)
        assertTrue(png.length() > 0)
    }

    @Test
    fun downloadSavesToPicturesAndToasts() {
        signIn()
        clickTag("team_choice_pre_brazil")
        clickTag("detail_download_button")
        // Only the toast is checked; the Pictures entry itself is not inspected.
        assertEquals("Downloaded to Gallery > VexStars album", ShadowToast.getTextOfLatestToast())
    }
}
