package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * Decodes the photo a card names: a plain file path, or a file://, content:// or
 * android.resource:// uri. Null when there is none or it can't be decoded.
 */
object PortraitBitmapDecoder {
    fun decode(context: Context, uri: String?): Bitmap? {
        if (uri.isNullOrBlank()) return null
        val parsed = Uri.parse(uri)
        return runCatching {
            val stream = if (parsed.scheme == null) File(uri).inputStream() else context.contentResolver.openInputStream(parsed)
            stream?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
