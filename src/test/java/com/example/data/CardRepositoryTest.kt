package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun claimedCardCarriesVaultIdTimestampAndLaterProfileEmail() {
        val repository = CardRepository(context)
        repository.claimCard("POR-REG-01-SPAIN-PRE")
        repository.saveUserProfile("  Fan@Example.COM ", " Sam ")

        val data = repository.getCustomData("POR-REG-01-SPAIN-PRE")
        assertEquals("OWNER #0001", data.vaultId)
        assertNotNull(data.savedTimestamp)
        assertEquals("fan@example.com", data.ownerEmail)
        assertTrue(CardRepository(context).isClaimed("POR-REG-01-SPAIN-PRE"))
    }
}
