package com.example.ui.theme

import androidx.compose.material3.Typography

// Plain Material 3 type scale; MyApplicationTheme sets only colours and this.
val Typography = Typography()
