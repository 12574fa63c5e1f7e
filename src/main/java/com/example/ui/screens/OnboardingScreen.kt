/*
 * Collects an email and a display name on a single onboarding card, then passes them to the caller
 * through onComplete once the email passes a loose format check. Each text field edit writes to
 * remembered Compose state, and every recomposition re-derives the trimmed email and its validity
 * from that state. Within this screen, the continue button is the only place onComplete is called.
 * An invalid email instead sets an error flag that tints the email field and shows a message, and
 * the next edit to the email clears it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.VexAmber
import com.example.ui.theme.VexBlack
import com.example.ui.theme.VexDeepBlack
import com.example.ui.theme.VexLine
import com.example.ui.theme.VexPanel
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexSilver
import com.example.ui.theme.VexSoftSilver
import com.example.ui.theme.VexWhite

/**
 * onComplete gets the trimmed email first and the display name second, and this screen stores
 * nothing itself.
 */
@Composable
fun OnboardingScreen(
    onComplete: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The remember calls keep these values across recompositions, but unlike rememberSaveable they
    // are not kept across a configuration change.
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // The error flag only becomes true after a failed press of the continue button, so the field
    // is not flagged while the user is still typing.
    var error by remember { mutableStateOf(false) }
    val cleanEmail = email.trim()
    val validEmail = cleanEmail.contains("@") && cleanEmail.contains(".")

    // imePadding shrinks the box when the soft keyboard opens, so the centred card stays above it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(VexBlack)
            .imePadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, VexLine, CutCornerShape(12.dp))
                .background(VexPanel)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A null contentDescription marks the lock icon as decorative, so accessibility
            // services skip it.
            Icon(Icons.Default.Lock, contentDescription = null, tint = VexRed, modifier = Modifier.height(34.dp))
            Text(
                text = "CREATE YOUR VAULT",
                color = VexWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                letterSpacing = 1.2.sp
            )
            Text(
                text = "Your email owns your saved Portrait and Regular memorabilia cards.",
                color = VexSoftSilver,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(2.dp))

            // Every keystroke also resets the error flag, so the amber border and the message
            // disappear as soon as the user starts correcting the email.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = false },
                modifier = Modifier.fillMaxWidth().testTag("onboarding_email_field"),
                label = { Text("Email") },
                singleLine = true,
                isError = error,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = VexWhite,
                    unfocusedTextColor = VexWhite,
                    focusedContainerColor = VexDeepBlack,
                    unfocusedContainerColor = VexDeepBlack,
                    focusedBorderColor = VexRed,
                    unfocusedBorderColor = VexLine,
                    errorBorderColor = VexAmber,
                    focusedLabelColor = VexRed,
                    unfocusedLabelColor = VexSilver
                )
            )
            // The display name has no validation and no error state, so an empty or untrimmed name
            // reaches onComplete unchanged.
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                modifier = Modifier.fillMaxWidth().testTag("onboarding_name_field"),
                label = { Text("Display name") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = VexWhite,
                    unfocusedTextColor = VexWhite,
                    focusedContainerColor = VexDeepBlack,
                    unfocusedContainerColor = VexDeepBlack,
                    focusedBorderColor = VexRed,
                    unfocusedBorderColor = VexLine,
                    focusedLabelColor = VexRed,
                    unfocusedLabelColor = VexSilver
                )
            )
            // The warning text is only composed while the error flag is set, and the card's
            // spacedBy layout makes room for it.
            if (error) {
                Text(
                    text = "Enter a valid email to create your Vault.",
                    color = VexAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // validEmail is read from the latest composition, so the click handler sees the email
            // as currently typed.
            Button(
                onClick = {
                    if (validEmail) onComplete(cleanEmail, displayName) else error = true
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("onboarding_continue_button"),
                shape = CutCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VexRed, contentColor = VexWhite)
            ) {
                Text("OPEN VAULT", fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            }
        }
    }
}
