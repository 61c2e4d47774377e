/*
 * Builds the app's Material 3 color scheme and wraps content in MaterialTheme. ShinPDFReaderTheme
 * first decides between dark and light from AppThemeMode, then picks the platform's dynamic colors
 * when they are requested and supported, or else darkScheme or lightScheme. Those two fill
 * primary, secondary and tertiary from the per-accent lookup functions below and set fixed
 * background and surface colors.
 */
package com.drataza.shinpdfreader.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only the listed roles are set; every other role keeps the darkColorScheme default, and
 * background and surface share one value.
 */
private fun darkScheme(
    accentTheme: AppAccentTheme
): ColorScheme = darkColorScheme(
    primary = getDarkPrimary(accentTheme),
    secondary = getDarkSecondary(accentTheme),
    tertiary = getDarkTertiary(accentTheme),
    background = Color(0xFF101418),
    surface = Color(0xFF101418),
    surfaceContainer = Color(0xFF1A2026),
    surfaceContainerLow = Color(0xFF151A1F),
)

/**
 * As in darkScheme, unlisted roles keep the library defaults; here background and
 * surfaceContainerLow share one value while surface differs.
 */
private fun lightScheme(
    accentTheme: AppAccentTheme
): ColorScheme = lightColorScheme(
    primary = getLightPrimary(accentTheme),
    secondary = getLightSecondary(accentTheme),
    tertiary = getLightTertiary(accentTheme),
    background = Color(0xFFF8FAFC),
    surface = Color(0xFFFFFBFF),
    surfaceContainer = Color(0xFFF0F4F8),
    surfaceContainerLow = Color(0xFFF8FAFC),
)

@Composable
fun ShinPDFReaderTheme(
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    accentTheme: AppAccentTheme = AppAccentTheme.BLUE,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting during composition, so the theme follows the system dark
    // mode when it changes.
    val darkTheme = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()

        AppThemeMode.LIGHT -> false

        AppThemeMode.DARK -> true
    }

    val colorScheme = when {
        // Dynamic colors need Android 12 (API 31); on older devices a true dynamicColor falls
        // through to the accent schemes, and when dynamic colors apply the accent is ignored.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current

            if (darkTheme) {
                dynamicDarkColorScheme(context)
            } else {
                dynamicLightColorScheme(context)
            }
        }

        darkTheme -> {
            darkScheme(accentTheme)
        }

        else -> {
            lightScheme(accentTheme)
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}

/**
 * Each lookup is an exhaustive when over the enum with no else branch, so adding an accent fails
 * to compile until all six lookups cover it.
 */
private fun getLightPrimary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFF256EA8)

    AppAccentTheme.CYAN -> Color(0xFF007A8C)

    AppAccentTheme.GREEN -> Color(0xFF2F6F4E)

    AppAccentTheme.PURPLE -> Color(0xFF6357B7)

    AppAccentTheme.ORANGE -> Color(0xFF9A5A00)
}

private fun getLightSecondary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFF526D83)

    AppAccentTheme.CYAN -> Color(0xFF4A6570)

    AppAccentTheme.GREEN -> Color(0xFF52695A)

    AppAccentTheme.PURPLE -> Color(0xFF665F7E)

    AppAccentTheme.ORANGE -> Color(0xFF735F46)
}

private fun getLightTertiary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFF4BBCEB)

    AppAccentTheme.CYAN -> Color(0xFF2DBECF)

    AppAccentTheme.GREEN -> Color(0xFF6FAF82)

    AppAccentTheme.PURPLE -> Color(0xFF9B8CFF)

    AppAccentTheme.ORANGE -> Color(0xFFE08B2E)
}

private fun getDarkPrimary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFF9DCCF3)

    AppAccentTheme.CYAN -> Color(0xFF86D7E4)

    AppAccentTheme.GREEN -> Color(0xFFA2D7B3)

    AppAccentTheme.PURPLE -> Color(0xFFC9C1FF)

    AppAccentTheme.ORANGE -> Color(0xFFFFC777)
}

private fun getDarkSecondary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFFBAC8D4)

    AppAccentTheme.CYAN -> Color(0xFFB4CBD0)

    AppAccentTheme.GREEN -> Color(0xFFB7CBBE)

    AppAccentTheme.PURPLE -> Color(0xFFC9C3D8)

    AppAccentTheme.ORANGE -> Color(0xFFD7C2A5)
}

/**
 * The BLUE tertiary here uses the same literal as the light BLUE tertiary, so that accent keeps
 * one tertiary color in both modes.
 */
private fun getDarkTertiary(
    accent: AppAccentTheme
) = when (accent) {
    AppAccentTheme.BLUE -> Color(0xFF4BBCEB)

    AppAccentTheme.CYAN -> Color(0xFF67E8F9)

    AppAccentTheme.GREEN -> Color(0xFF7BD99B)

    AppAccentTheme.PURPLE -> Color(0xFFC4B5FD)

    AppAccentTheme.ORANGE -> Color(0xFFFFB95F)
}
