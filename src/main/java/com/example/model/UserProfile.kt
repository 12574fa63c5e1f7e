/*
 * Pairs a user's email with a display name.
 */
package com.example.model

data class UserProfile(
    val email: String = "",
    val displayName: String = ""
) {
    /**
     * A whitespace-only email counts as incomplete; the name is ignored.
     */
    val isComplete: Boolean get() = email.isNotBlank()
}
