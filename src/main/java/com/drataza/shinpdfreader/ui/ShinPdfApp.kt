/*
 * Builds the app's navigation graph as a Compose NavHost that starts at home and holds scan,
 * settings, reader and editor destinations. Home reaches the other screens through callbacks that
 * navigate, and reader and editor can also open each other. Reader and editor read the document
 * id, and for reader an optional page, from route arguments and pass them to ViewModel factories
 * that share one AppContainer. Theme, accent and language values belong to the caller and go only
 * to settings, which reports changes back through callbacks and never stores them here.
 */
package com.drataza.shinpdfreader.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.common.Routes
import com.drataza.shinpdfreader.core.i18n.AppLanguage
import com.drataza.shinpdfreader.ui.editor.PdfEditorRoute
import com.drataza.shinpdfreader.ui.editor.PdfEditorViewModel
import com.drataza.shinpdfreader.ui.home.HomeRoute
import com.drataza.shinpdfreader.ui.home.HomeViewModel
import com.drataza.shinpdfreader.ui.reader.ReaderRoute
import com.drataza.shinpdfreader.ui.reader.ReaderViewModel
import com.drataza.shinpdfreader.ui.scan.ScanRoute
import com.drataza.shinpdfreader.ui.settings.SettingsRoute
import com.drataza.shinpdfreader.ui.settings.SettingsViewModel
import com.drataza.shinpdfreader.ui.theme.AppAccentTheme
import com.drataza.shinpdfreader.ui.theme.AppThemeMode

/**
 * An incoming file request is passed through to home untouched, and home calls the consumed
 * callback once it has handled it.
 */
@Composable
internal fun ShinPdfApp(
    appContainer: AppContainer,
    incomingFileRequest: IncomingFileRequest? = null,
    onIncomingFileRequestConsumed: () -> Unit = {},
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    accentTheme: AppAccentTheme = AppAccentTheme.BLUE,
    appLanguage: AppLanguage = AppLanguage.SYSTEM,
    onThemeModeChange: (AppThemeMode) -> Unit = {},
    onAccentThemeChange: (AppAccentTheme) -> Unit = {},
    onAppLanguageChange: (AppLanguage) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the same controller, and its back stack, survives recomposition.
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = modifier,
    ) {
        composable("home") {
            // The factory builds the ViewModel from the shared container, and the ViewModel is
            // scoped to the home back stack entry.
            val homeViewModel: HomeViewModel = viewModel(
                factory = HomeViewModel.Factory(appContainer),
            )
            HomeRoute(
                viewModel = homeViewModel,
                incomingFileRequest = incomingFileRequest,
                onIncomingFileRequestConsumed = onIncomingFileRequestConsumed,
                onOpenDocument = { document ->
                    navController.navigate(Routes.reader(document.id))
                },
                onOpenSearchResult = { documentId, pageIndex ->
                    navController.navigate(Routes.reader(documentId, pageIndex))
                },
                onOpenScan = {
                    navController.navigate("scan")
                },
                onOpenSettings = {
                    navController.navigate("settings")
                },
            )
        }
        composable("scan") {
            ScanRoute(
                appContainer = appContainer,
                onBack = { navController.popBackStack() },
                onOpenDocument = {
                    navController.popBackStack("home", inclusive = false)
                },
            )
        }
        composable("settings") {
            val settingsViewModel: SettingsViewModel = viewModel(
                factory = SettingsViewModel.Factory(appContainer),
            )
            SettingsRoute(
                viewModel = settingsViewModel,
                onBack = { navController.popBackStack() },
                themeMode = themeMode,
                accentTheme = accentTheme,
                appLanguage = appLanguage,
                onThemeModeChange = onThemeModeChange,
                onAccentThemeChange = onAccentThemeChange,
                onAppLanguageChange = onAppLanguageChange,
            )
        }
        // Any navigation to this destination must produce a path that matches this pattern. The
        // page index is an optional query argument.
        composable(
            route = "reader/{documentId}?pageIndex={pageIndex}",
            arguments = listOf(
                navArgument("documentId") { type = NavType.StringType },
                // -1 means no specific page was requested
                navArgument("pageIndex") {
                    type = NavType.IntType
                    // An absent query argument reads as -1, so the page lookup below never sees a
                    // missing value.
                    defaultValue = -1
                },
            ),
        ) { backStackEntry ->
            val documentId = backStackEntry.arguments?.getString("documentId").orEmpty()
            // A negative value becomes null, so 0 stays a real first page while the -1 default
            // means no page was requested. For example, pageIndex=3 gives 3 and an omitted
            // pageIndex gives null.
            val initialPageIndex = backStackEntry.arguments
                ?.getInt("pageIndex")
                ?.takeIf { it >= 0 }
            // The key separates ViewModels in the entry's store by document and target page. For
            // example, document "abc" with page 3 gives "reader-abc-3", and with no page it gives
            // "reader-abc-last". Each combination therefore gets its own instance built with
            // matching factory arguments.
            val readerViewModel: ReaderViewModel = viewModel(
                key = "reader-$documentId-${initialPageIndex ?: "last"}",
                factory = ReaderViewModel.Factory(
                    documentId = documentId,
                    searchTargetPageIndex = initialPageIndex,
                    appContainer = appContainer,
                ),
            )
            ReaderRoute(
                viewModel = readerViewModel,
                onBack = { navController.popBackStack() },
                onOpenEditor = {
                    navController.navigate(Routes.editor(documentId))
                },
            )
        }
        composable(
            route = "editor/{documentId}",
            arguments = listOf(
                navArgument("documentId") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val documentId = backStackEntry.arguments?.getString("documentId").orEmpty()
            // Keyed by document id, so each document gets its own editor ViewModel.
            val editorViewModel: PdfEditorViewModel = viewModel(
                key = "editor-$documentId",
                factory = PdfEditorViewModel.Factory(
                    documentId = documentId,
                    appContainer = appContainer,
                ),
            )
            PdfEditorRoute(
                viewModel = editorViewModel,
                onBack = { navController.popBackStack() },
                onOpenReader = {
                    navController.navigate(Routes.reader(it))
                },
            )
        }
    }
}
