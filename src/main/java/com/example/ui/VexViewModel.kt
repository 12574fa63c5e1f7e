/*
 * Holds the app's screen back stack and forwards card, profile and custom-data calls to a
 * CardRepository built from the application. Navigation pushes onto a list and mirrors its top
 * into a StateFlow that the UI can observe, and navigateBack never pops the first Home entry.
 * Guided selfie results pass through an in-memory map keyed by card id, filled by
 * acceptGuidedSelfie and emptied per card by consumeGuidedSelfie.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.CardRepository
import com.example.model.CustomCardData
import com.example.model.VexCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VexViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CardRepository(application)

    // Navigation stack logic
    private val backStack = mutableListOf<Screen>(Screen.Home)
    /**
     * Both navigation methods set this together with backStack, so its value is the stack's top.
     */
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Home)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    private val guidedSelfieResults = mutableMapOf<String, String>()

    /**
     * Because this is a getter, each access reads the repository again, and getCardById searches
     * that fresh list.
     */
    val allCards: List<VexCard> get() = repository.getAllCards()

    val claimedCardIds = repository.claimedCardIds

    val userProfile = repository.userProfile

    fun saveUserProfile(email: String, displayName: String) {
        repository.saveUserProfile(email, displayName)
    }

    fun updateCardImage(cardId: String, imageUri: String) {
        repository.updateCardImage(cardId, imageUri)
    }

    fun getCustomCardData(cardId: String) = repository.getCustomData(cardId)
    fun saveCustomCardData(cardId: String, data: CustomCardData) {
        repository.saveCustomData(cardId, data)
    }
    fun saveAndClaimCustomCardData(cardId: String, data: CustomCardData) {
        repository.saveCustomData(cardId, data)
        repository.claimCard(cardId)
    }
    fun acceptGuidedSelfie(cardId: String, uriString: String) {
        guidedSelfieResults[cardId] = uriString
    }

    /**
     * Removing the entry means a second call for the same card returns null until
     * acceptGuidedSelfie stores a result again.
     */
    fun consumeGuidedSelfie(cardId: String): String? {
        return guidedSelfieResults.remove(cardId)
    }

    fun claimCardWithTimestamp(cardId: String, timestamp: String) {
        // Stored first, so the claim keeps this time instead of stamping the current one.
        repository.saveCustomData(cardId, repository.getCustomData(cardId).copy(savedTimestamp = timestamp))
        repository.claimCard(cardId)
    }

    fun navigateTo(screen: Screen) {
        // Screens compare by value, so navigating again to the current Detail with the same cardId
        // adds no entry, though the flow is still set.
        if (backStack.lastOrNull() != screen) {
            backStack.add(screen)
        }
        _currentScreen.value = screen
    }

    fun navigateBack(): Boolean {
        if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            _currentScreen.value = backStack.last()
            return true
        }
        return false
    }

    fun claimCard(cardId: String) {
        repository.claimCard(cardId)
    }

    fun unclaimCard(cardId: String) {
        repository.unclaimCard(cardId)
    }

    fun isCardClaimed(cardId: String): Boolean {
        return repository.isClaimed(cardId)
    }

    fun getCardById(cardId: String): VexCard? {
        return allCards.find { it.id == cardId }
    }
}
