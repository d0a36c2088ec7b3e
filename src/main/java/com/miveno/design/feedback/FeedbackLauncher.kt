package com.miveno.design.feedback

import android.content.Context
import android.content.Intent

/**
 * Starts feedback as a message to send: the system's chooser picks the app, and the subject names
 * the package and its version, so that a report tells which build it is about.
 */
object FeedbackLauncher {
    fun launch(context: Context, packageName: String, versionName: String) {
        val message = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Обратная связь: $packageName $versionName")
        // The chooser makes the user pick the sending app each time, even when a default handler
        // exists.
        context.startActivity(Intent.createChooser(message, "Обратная связь"))
    }
}
