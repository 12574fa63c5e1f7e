/*
 * Draws the whole app in one Compose tree from two view model flows: the stored user profile and
 * the current screen. Until the profile reports isComplete, only onboarding is drawn, whatever
 * screen is on the stack. After that, the collected screen picks the page. System back goes to the
 * view model first, so screens pop in the order they were pushed.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.ui.Screen
import com.example.ui.VexViewModel
import com.example.ui.screens.DetailScreen
import com.example.ui.screens.ErrorVaultScreen
import com.example.ui.screens.ExplorerScreen
import com.example.ui.screens.GuidedCaptureScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.VaultScreen
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the instance survives configuration changes and is the
     * same one tests reach with ViewModelProvider(activity).
     */
    private val viewModel: VexViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back pops the view model's stack; at its root the activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack()) finish()
            }
        })
        setContent {
            MyApplicationTheme {
                val profile by viewModel.userProfile.collectAsState()
                val screen by viewModel.currentScreen.collectAsState()
                // The profile check comes before the screen check, so no navigation target can be
                // shown until saveUserProfile has produced a complete profile.
                if (!profile.isComplete) {
                    OnboardingScreen(onComplete = viewModel::saveUserProfile)
                } else {
                    // The value is bound to current because a delegated property can't be smart
                    // cast. Without it, the Detail and GuidedCapture branches couldn't read
                    // cardId.
                    when (val current = screen) {
                        // Website has no page of its own and draws Home.
                        Screen.Home, Screen.Website -> HomeScreen(viewModel)
                        Screen.Vault -> VaultScreen(viewModel)
                        Screen.Explorer -> ExplorerScreen(viewModel)
                        Screen.ErrorVault -> ErrorVaultScreen(viewModel)
                        is Screen.Detail -> DetailScreen(current.cardId, viewModel)
                        is Screen.GuidedCapture -> GuidedCaptureScreen(current.cardId, viewModel)
                    }
                }
            }
        }
    }
}
