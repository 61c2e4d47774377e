/*
 * Turns intents that launch or reach the single activity into requests to open PDF or image files,
 * and hosts the Compose app with the saved theme, accent and language. The language is applied
 * twice: once to the activity's base context before creation, and again to the composition's
 * LocalContext so it can change without waiting for a new context. The pending file request lives
 * in Compose state. onCreate and onNewIntent set it, and the app clears it through the consumed
 * callback.
 */
package com.drataza.shinpdfreader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.i18n.LanguagePreferences
import com.drataza.shinpdfreader.core.i18n.withAppLanguage
import com.drataza.shinpdfreader.ui.IncomingFileKind
import com.drataza.shinpdfreader.ui.IncomingFileRequest
import com.drataza.shinpdfreader.ui.ShinPdfApp
import com.drataza.shinpdfreader.ui.theme.ShinPDFReaderTheme
import com.drataza.shinpdfreader.ui.theme.ThemePreferences

class MainActivity : ComponentActivity() {
    /**
     * Built lazily from the application context on first use, so each activity instance creates
     * its own container.
     */
    private val appContainer by lazy { AppContainer(applicationContext) }
    private val themePreferences by lazy { ThemePreferences(applicationContext) }
    private val languagePreferences by lazy { LanguagePreferences(applicationContext) }
    /**
     * Backed by Compose state, so assigning it from onNewIntent or from the consumed callback
     * recomposes ShinPdfApp with the new value.
     */
    private var incomingFileRequest by mutableStateOf<IncomingFileRequest?>(null)

    /**
     * This runs before onCreate and the lazy fields, so it builds its own preferences reader from
     * the incoming context's application context.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = LanguagePreferences(newBase.applicationContext).language
        super.attachBaseContext(newBase.withAppLanguage(language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        incomingFileRequest = intent.toIncomingFileRequest()
        setContent {
            // The settings are read from preferences only on the first composition, and afterwards
            // they change only through the callbacks below.
            var themeMode by remember { mutableStateOf(themePreferences.getThemeMode()) }
            var accentTheme by remember { mutableStateOf(themePreferences.getAccentTheme()) }
            var appLanguage by remember { mutableStateOf(languagePreferences.language) }
            val baseContext = LocalContext.current
            // If no registry owner is provided, the activity itself is used as the owner.
            val activityResultRegistryOwner = LocalActivityResultRegistryOwner.current ?: this
            // Keyed on appLanguage, so a new language gives a new localized context without going
            // through activity creation again.
            val localizedContext = remember(baseContext, appLanguage) {
                baseContext.withAppLanguage(appLanguage)
            }

            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalActivityResultRegistryOwner provides activityResultRegistryOwner
            ) {
                ShinPDFReaderTheme(
                    themeMode = themeMode,
                    accentTheme = accentTheme
                ) {
                    // The theme and accent callbacks save the value and update state in place. The
                    // language callback also calls recreate(), so attachBaseContext localizes the
                    // base context again.
                    ShinPdfApp(
                        appContainer = appContainer,
                        incomingFileRequest = incomingFileRequest,
                        onIncomingFileRequestConsumed = { incomingFileRequest = null },
                        themeMode = themeMode,
                        accentTheme = accentTheme,
                        appLanguage = appLanguage,
                        onThemeModeChange = {
                            themePreferences.setThemeMode(it)
                            themeMode = it
                        },
                        onAccentThemeChange = {
                            themePreferences.setAccentTheme(it)
                            accentTheme = it
                        },
                        onAppLanguageChange = {
                            languagePreferences.language = it
                            appLanguage = it
                            recreate()
                        }
                    )
                }
            }
        }
    }

    /**
     * A non-null result replaces any pending request. An unsupported intent leaves the current
     * request untouched rather than clearing it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.toIncomingFileRequest()?.let { incomingFileRequest = it }
    }

    private fun Intent.toIncomingFileRequest(): IncomingFileRequest? {
        // The URIs are de-duplicated by their string form, so repeated shares of the same URI
        // count once.
        val incomingUris = when (action) {
            Intent.ACTION_VIEW -> listOfNotNull(data)
            Intent.ACTION_SEND -> listOfNotNull(getParcelableExtraCompat(Intent.EXTRA_STREAM))
            // Null entries in EXTRA_STREAM are dropped in the helper, and a missing list yields an
            // empty list through orEmpty() there.
            Intent.ACTION_SEND_MULTIPLE -> getParcelableArrayListExtraCompat(Intent.EXTRA_STREAM)
            else -> emptyList()
        }.distinctBy { it.toString() }

        if (incomingUris.isEmpty()) return null

        // A missing MIME type becomes empty, which matches neither the PDF type nor the image
        // prefix.
        val mimeType = type.orEmpty()
        // The checks run in order, so a PDF extension wins over an image type. For example, type
        // image/png with a URI ending in report.pdf gives PDF, while type text/plain with
        // photo.jpg returns null.
        val kind = when {
            mimeType.equals("application/pdf", ignoreCase = true) -> IncomingFileKind.PDF
            incomingUris.any { it.toString().endsWith(".pdf", ignoreCase = true) } -> IncomingFileKind.PDF
            mimeType.startsWith("image/", ignoreCase = true) -> IncomingFileKind.IMAGE
            else -> return null
        }

        // A nanoTime id lets the same file opened twice still count as a new request.
        return IncomingFileRequest(
            id = System.nanoTime(),
            kind = kind,
            uris = incomingUris
        )
    }

    private fun Intent.getParcelableExtraCompat(name: String): Uri? {
        // From API 33 the typed overload is used, and older versions fall back to the untyped
        // deprecated call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(name, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(name)
        }
    }

    private fun Intent.getParcelableArrayListExtraCompat(name: String): List<Uri> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableArrayListExtra(name, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableArrayListExtra<Uri>(name)
        }.orEmpty().filterNotNull()
    }
}
