package com.example.ui

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric makes a new Application for each test, while AndroidViewModelFactory keeps the first
 * one it saw in a static; dropping it gives each test's view model that test's Application.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}
