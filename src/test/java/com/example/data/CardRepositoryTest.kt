/*
 * Checks CardRepository directly on the preferences file, without any screen: claims, profile,
 * stored card data, clean-up at start and image updates. Each test builds a repository on
 * Robolectric's application context. Some tests also write or read the prefs file directly, either
 * to set up an older stored state or to see which keys are left. Building a second CardRepository
 * on the same context acts as a restart, because it has to read back what the first one stored.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.model.CustomCardData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the card data rules of CardRepository, on the app's own preferences file. */
@RunWith(RobolectricTestRunner::class)
class CardRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opened under the same file name the repository uses, so raw writes here are what a newly
     * built repository reads.
     */
    private val prefs = context.getSharedPreferences("vexstars_vault_prefs", Context.MODE_PRIVATE)

    @Test
    fun claimedCardCarriesVaultIdTimestampAndLaterProfileEmail() {
        val repository = CardRepository(context)
        // The claim comes before the profile is saved. The owner email asserted below still comes
        // from that later profile, so the email is not fixed at claim time.
        repository.claimCard("POR-REG-01-SPAIN-PRE")
        repository.saveUserProfile("  Fan@Example.COM ", " Sam ")

        val data = repository.getCustomData("POR-REG-01-SPAIN-PRE")
        // The first claim gets OWNER #0001, and an unclaimed card's vaultId stays blank.
        assertEquals("OWNER #0001", data.vaultId)
        assertNotNull(data.savedTimestamp)
        assertFalse(data.savedTimestamp!!.contains("CET"))
        assertEquals("fan@example.com", data.ownerEmail)
        assertEquals("", repository.getCustomData("POR-REG-01-PORTUGAL-PRE").vaultId)
    }

    @Test
    fun defaultsFollowTheCardsMatch() {
        val repository = CardRepository(context)
        val brazil = repository.getCustomData("POR-REG-02-BRAZIL-PRE")
        assertEquals(listOf("MATCH-2026-BRA-NOR", "BRAZIL vs NORWAY", "ROUND OF 16", "SUN 5 JUL", "22:00", "LOCAL"),
            listOf(brazil.matchId, brazil.matchName, brazil.eventPlace, brazil.eventDate, brazil.eventTime, brazil.timezone))
        // A portrait card's defaults include state PRE-MATCH and "-" for both scores until they
        // are set.
        assertEquals(listOf("PRE-MATCH", "-", "-", "Brazil", "portrait", "004/250"),
            listOf(brazil.cardState, brazil.scoreHome, brazil.scoreAway, brazil.teamCountry, brazil.cardType, brazil.editionId))
        val usa = repository.getCustomData("REG-03")
        assertEquals(listOf("USA vs BELGIUM", "TUE 7 JUL", "02:00", "regular"), listOf(usa.matchName, usa.eventDate, usa.eventTime, usa.cardType))
        // An unknown id still gets a full set of defaults, those of the POR-ESP match, rather than
        // failing.
        val unknown = repository.getCustomData("NO-SUCH-CARD")
        assertEquals(listOf("MATCH-2026-POR-ESP", "PORTUGAL vs SPAIN", "MON 6 JUL", "21:00"),
            listOf(unknown.matchId, unknown.matchName, unknown.eventDate, unknown.eventTime))
    }

    @Test
    fun storedValuesClaimsAndProfileSurviveARestart() {
        val repository = CardRepository(context)
        repository.saveUserProfile("fan@example.com", "Sam")
        // Edits the defaults through copy, so only the changed fields differ from what
        // getCustomData returns.
        repository.saveCustomData("REG-02", repository.getCustomData("REG-02").copy(eventTime = "18:30", scoreHome = "2", ownerName = "Sam"))
        repository.claimCard("REG-02")

        val restarted = CardRepository(context)
        assertEquals("fan@example.com", restarted.userProfile.value.email)
        assertTrue(restarted.isClaimed("REG-02"))
        val data = restarted.getCustomData("REG-02")
        // ownerName is compared upper-cased, so the check holds whichever case the repository
        // keeps.
        assertEquals(listOf("18:30", "2", "SAM", "OWNER #0001"), listOf(data.eventTime, data.scoreHome, data.ownerName.uppercase(), data.vaultId))
    }

    @Test
    fun portraitCardsKeepOnlyDeliveredPortraitsWhileRegularCardsKeepAny() {
        val repository = CardRepository(context)
        repository.saveCustomData("POR-REG-03-USA-PRE", CustomCardData(selfieUri = "/cache/guided_selfie.jpg"))
        // A plain cache path on a portrait card is dropped on save, both from the result and from
        // its c_selfie_<id> key.
        assertNull(repository.getCustomData("POR-REG-03-USA-PRE").selfieUri)
        assertFalse(prefs.contains("c_selfie_POR-REG-03-USA-PRE"))
        // A photo stored before the rule, without the marker, is not read back either.
        prefs.edit().putString("c_selfie_POR-REG-03-BELGIUM-PRE", "/old/selfie.jpg").commit()
        assertNull(repository.getCustomData("POR-REG-03-BELGIUM-PRE").selfieUri)

        // A uri with the v2_ai_delivered segment is kept for a portrait card and read back
        // unchanged.
        repository.saveCustomData("POR-REG-03-USA-PRE", CustomCardData(selfieUri = "content://x/v2_ai_delivered/1.png"))
        assertEquals("content://x/v2_ai_delivered/1.png", repository.getCustomData("POR-REG-03-USA-PRE").selfieUri)
        // With cardType regular, any path is kept.
        repository.saveCustomData("REG-03", CustomCardData(selfieUri = "/cache/any.jpg", cardType = "regular"))
        assertEquals("/cache/any.jpg", repository.getCustomData("REG-03").selfieUri)
    }

    @Test
    fun bundledSamplePortraitsLeaveTheVaultAtStart() {
        // Writes a vault as an older install might have left it: two claims with android.resource
        // selfies, one with a delivered portrait, and one regular card.
        prefs.edit()
            .putStringSet("vault_claimed_ids", setOf("POR-REG-01-SPAIN-PRE", "POR-REG-02-USA-PRE", "POR-REG-04-FRANCE-PRE", "REG-01"))
            .putString("c_selfie_POR-REG-01-SPAIN-PRE", "android.resource://com.example/123")
            .putString("c_selfie_POR-REG-02-USA-PRE", "android.resource://com.example/456")
            .putString("c_selfie_POR-REG-04-FRANCE-PRE", "content://x/v2_ai_delivered/2.png")
            .putString("c_match_id_POR-REG-01-SPAIN-PRE", "MATCH-2026-POR-ESP")
            .commit()
        val repository = CardRepository(context)
        // Building the repository drops the claims whose selfie is an android.resource uri and
        // writes the shorter set back. Spain's selfie key goes, while its match id stays.
        assertEquals(setOf("POR-REG-04-FRANCE-PRE", "REG-01"), repository.claimedCardIds.value)
        assertFalse(prefs.contains("c_selfie_POR-REG-01-SPAIN-PRE"))
        assertTrue(prefs.contains("c_match_id_POR-REG-01-SPAIN-PRE"))
        assertEquals(setOf("POR-REG-04-FRANCE-PRE", "REG-01"), prefs.getStringSet("vault_claimed_ids", null))
    }

    @Test
    fun unclaimClearsOwnershipButKeepsTheRest() {
        val repository = CardRepository(context)
        repository.saveUserProfile("fan@example.com", "Sam")
        repository.saveCustomData("REG-04", repository.getCustomData("REG-04").copy(eventPlace = "PARIS", ownerName = "Sam"))
        repository.claimCard("REG-04")
        // Unclaiming straight after the claim checks that removal, not just the absence of a
        // claim.
        repository.unclaimCard("REG-04")

        assertFalse(repository.isClaimed("REG-04"))
        // Ownership is cleared: the email key, the timestamp and the vault id. Edited fields such
        // as event place and owner name stay.
        assertFalse(prefs.contains("c_owner_email_REG-04"))
        val data = repository.getCustomData("REG-04")
        assertNull(data.savedTimestamp)
        assertEquals(listOf("", "PARIS", "Sam"), listOf(data.vaultId, data.eventPlace, data.ownerName))
    }

    @Test
    fun updateCardImageReachesAllCards() {
        val repository = CardRepository(context)
        repository.updateCardImage("REG-01", "content://images/7")
        assertEquals("content://images/7", repository.getAllCards().first { it.id == "REG-01" }.imageUrl)
        // A new repository sees the same image, so the change is stored. The catalogue still has
        // 12 cards, so the update adds none.
        assertEquals("content://images/7", CardRepository(context).getAllCards().first { it.id == "REG-01" }.imageUrl)
        assertEquals(12, repository.getAllCards().size)
    }
}
