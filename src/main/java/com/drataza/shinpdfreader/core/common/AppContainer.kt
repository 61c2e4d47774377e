/*
 * Builds and hands out one shared graph of the app's database, repositories, services and use
 * cases, all from a single Android Context. Every member is a `by lazy` property, so nothing is
 * built until first read, and every later read returns that same instance. Repositories wrap DAOs
 * from the one database, each use case wraps one repository, and several services are handed the
 * same pdfService, thumbnailCache and database objects. Because lazies resolve on access,
 * declaration order does not matter, but a dependency cycle between two lazies would recurse
 * during construction.
 */
package com.drataza.shinpdfreader.core.common

import android.content.Context
import com.drataza.shinpdfreader.core.database.AppDatabase
import com.drataza.shinpdfreader.core.file.CacheManager
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.ExternalFileImportService
import com.drataza.shinpdfreader.core.file.FileNameResolver
import com.drataza.shinpdfreader.core.file.ImageProcessingService
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.ocr.BatchOcrScheduler
import com.drataza.shinpdfreader.core.ocr.MlKitOcrService
import com.drataza.shinpdfreader.core.ocr.OcrService
import com.drataza.shinpdfreader.core.pdf.PdfCreationService
import com.drataza.shinpdfreader.core.pdf.PdfEditService
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.core.pdf.PdfTextService
import com.drataza.shinpdfreader.core.pdf.SearchablePdfService
import com.drataza.shinpdfreader.core.sync.DocumentBackupRestoreService
import com.drataza.shinpdfreader.core.sync.DocumentExportPackageService
import com.drataza.shinpdfreader.core.sync.WebDavConfigStore
import com.drataza.shinpdfreader.core.sync.WebDavSyncService
import com.drataza.shinpdfreader.data.bookmark.BookmarkRepositoryImpl
import com.drataza.shinpdfreader.data.document.DocumentRepositoryImpl
import com.drataza.shinpdfreader.data.ocr.OcrRepositoryImpl
import com.drataza.shinpdfreader.data.search.SearchRepositoryImpl
import com.drataza.shinpdfreader.data.tag.TagRepositoryImpl
import com.drataza.shinpdfreader.domain.repository.BookmarkRepository
import com.drataza.shinpdfreader.domain.repository.DocumentRepository
import com.drataza.shinpdfreader.domain.repository.OcrRepository
import com.drataza.shinpdfreader.domain.repository.SearchRepository
import com.drataza.shinpdfreader.domain.repository.TagRepository
import com.drataza.shinpdfreader.domain.usecase.AddDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.AddTagToDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateTagUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteBookmarkUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteDocumentOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentByUriUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentOcrPagesUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetPageOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveBookmarksUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveTagsUseCase
import com.drataza.shinpdfreader.domain.usecase.RemoveTagFromDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.RenameDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.SaveBookmarkUseCase
import com.drataza.shinpdfreader.domain.usecase.SavePageOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.SearchDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.SearchOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentFavoriteUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentGroupUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentOcrStateUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentOcrStatusUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentThumbnailUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateLastReadPageUseCase

/**
 * Each AppContainer builds its own instances, so two containers would each hold separate services,
 * repositories and use cases.
 */
class AppContainer(context: Context) {
    /**
     * The application context is kept instead of the passed one, so long-lived lazy services do
     * not hold on to an Activity or other short-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * Opened only when a repository or one of the database-backed services is first read; every
     * other member of this class that needs data goes through this one value.
     */
    private val database by lazy {
        AppDatabase.getInstance(appContext)
    }

    /**
     * The repositories are private, so outside code reaches data only through the use cases and
     * services below.
     */
    private val documentRepository: DocumentRepository by lazy {
        DocumentRepositoryImpl(database.documentDao())
    }

    /**
     * Given both the OCR and document DAOs, so OCR status and state changes made through this
     * repository can reach document rows as well as OCR rows.
     */
    private val ocrRepository: OcrRepository by lazy {
        OcrRepositoryImpl(database.ocrDao(), database.documentDao())
    }

    private val bookmarkRepository: BookmarkRepository by lazy {
        BookmarkRepositoryImpl(database.bookmarkDao())
    }

    private val tagRepository: TagRepository by lazy {
        TagRepositoryImpl(database.tagDao())
    }

    private val searchRepository: SearchRepository by lazy {
        SearchRepositoryImpl(database.documentSearchDao())
    }

    val pdfService: PdfService by lazy {
        PdfService(appContext)
    }

    val pdfCreationService: PdfCreationService by lazy {
        PdfCreationService(appContext)
    }

    val pdfTextService: PdfTextService by lazy {
        PdfTextService(appContext)
    }

    /**
     * Shares documentRepository, ocrRepository, thumbnailCache and pdfService with other members.
     * thumbnailCache is declared further down, which works because lazy builds it on first read
     * here if it does not exist yet.
     */
    val searchablePdfService: SearchablePdfService by lazy {
        SearchablePdfService(
            context = appContext,
            documentRepository = documentRepository,
            ocrRepository = ocrRepository,
            thumbnailCache = thumbnailCache,
            pdfService = pdfService
        )
    }

    /**
     * Receives the same thumbnailCache and pdfService instances as searchablePdfService, so
     * thumbnail state is common to both.
     */
    val pdfEditService: PdfEditService by lazy {
        PdfEditService(
            context = appContext,
            documentRepository = documentRepository,
            thumbnailCache = thumbnailCache,
            pdfService = pdfService
        )
    }

    val imageProcessingService: ImageProcessingService by lazy {
        ImageProcessingService(appContext)
    }

    /**
     * Exposed as the OcrService interface with the ML Kit implementation behind it. Changing the
     * constructor here changes the OCR engine for every caller of this property.
     */
    val ocrService: OcrService by lazy {
        MlKitOcrService()
    }

    val batchOcrScheduler: BatchOcrScheduler by lazy {
        BatchOcrScheduler(appContext)
    }

    val fileNameResolver: FileNameResolver by lazy {
        FileNameResolver(appContext)
    }

    val exportService: ExportService by lazy {
        ExportService(appContext)
    }

    val errorLogService: ErrorLogService by lazy {
        ErrorLogService(appContext)
    }

    /**
     * Takes the database directly rather than a repository, so its reads and writes bypass the
     * repository layer.
     */
    val documentExportPackageService: DocumentExportPackageService by lazy {
        DocumentExportPackageService(appContext, database)
    }

    /**
     * Shares pdfService and thumbnailCache with the PDF services above, along with direct database
     * access.
     */
    val documentBackupRestoreService: DocumentBackupRestoreService by lazy {
        DocumentBackupRestoreService(appContext, database, pdfService, thumbnailCache)
    }

    val webDavConfigStore: WebDavConfigStore by lazy {
        WebDavConfigStore(appContext)
    }

    /**
     * The first read of this service also builds webDavConfigStore and
     * documentExportPackageService if they are not built yet. It then shares those instances with
     * any other callers.
     */
    val webDavSyncService: WebDavSyncService by lazy {
        WebDavSyncService(appContext, database, webDavConfigStore, documentExportPackageService)
    }

    val externalFileImportService: ExternalFileImportService by lazy {
        ExternalFileImportService(appContext)
    }

    /**
     * One cache instance is injected into searchablePdfService, pdfEditService and
     * documentBackupRestoreService, and is also public for direct use.
     */
    val thumbnailCache: ThumbnailCache by lazy {
        ThumbnailCache(appContext)
    }

    val cacheManager: CacheManager by lazy {
        CacheManager(appContext)
    }

    /**
     * Each use case below is a thin wrapper around exactly one repository. Several wrappers over
     * the same repository share that repository instance, and therefore share its DAO.
     */
    val observeDocumentsUseCase: ObserveDocumentsUseCase by lazy {
        ObserveDocumentsUseCase(documentRepository)
    }

    val getDocumentUseCase: GetDocumentUseCase by lazy {
        GetDocumentUseCase(documentRepository)
    }

    val getDocumentByUriUseCase: GetDocumentByUriUseCase by lazy {
        GetDocumentByUriUseCase(documentRepository)
    }

    val addDocumentUseCase: AddDocumentUseCase by lazy {
        AddDocumentUseCase(documentRepository)
    }

    val updateLastReadPageUseCase: UpdateLastReadPageUseCase by lazy {
        UpdateLastReadPageUseCase(documentRepository)
    }

    val renameDocumentUseCase: RenameDocumentUseCase by lazy {
        RenameDocumentUseCase(documentRepository)
    }

    val deleteDocumentUseCase: DeleteDocumentUseCase by lazy {
        DeleteDocumentUseCase(documentRepository)
    }

    val updateDocumentFavoriteUseCase: UpdateDocumentFavoriteUseCase by lazy {
        UpdateDocumentFavoriteUseCase(documentRepository)
    }

    val updateDocumentGroupUseCase: UpdateDocumentGroupUseCase by lazy {
        UpdateDocumentGroupUseCase(documentRepository)
    }

    val updateDocumentThumbnailUseCase: UpdateDocumentThumbnailUseCase by lazy {
        UpdateDocumentThumbnailUseCase(documentRepository)
    }

    /**
     * The OCR use cases from here down to deleteDocumentOcrUseCase all wrap ocrRepository,
     * including the ones that update a document's OCR status or state.
     */
    val getPageOcrUseCase: GetPageOcrUseCase by lazy {
        GetPageOcrUseCase(ocrRepository)
    }

    val getDocumentOcrPagesUseCase: GetDocumentOcrPagesUseCase by lazy {
        GetDocumentOcrPagesUseCase(ocrRepository)
    }

    val savePageOcrUseCase: SavePageOcrUseCase by lazy {
        SavePageOcrUseCase(ocrRepository)
    }

    val searchOcrUseCase: SearchOcrUseCase by lazy {
        SearchOcrUseCase(ocrRepository)
    }

    val updateDocumentOcrStatusUseCase: UpdateDocumentOcrStatusUseCase by lazy {
        UpdateDocumentOcrStatusUseCase(ocrRepository)
    }

    val updateDocumentOcrStateUseCase: UpdateDocumentOcrStateUseCase by lazy {
        UpdateDocumentOcrStateUseCase(ocrRepository)
    }

    val deleteDocumentOcrUseCase: DeleteDocumentOcrUseCase by lazy {
        DeleteDocumentOcrUseCase(ocrRepository)
    }

    /**
     * The bookmark and tag use cases each have a repository of their own, built from a separate
     * DAO of the same database.
     */
    val observeBookmarksUseCase: ObserveBookmarksUseCase by lazy {
        ObserveBookmarksUseCase(bookmarkRepository)
    }

    val saveBookmarkUseCase: SaveBookmarkUseCase by lazy {
        SaveBookmarkUseCase(bookmarkRepository)
    }

    val deleteBookmarkUseCase: DeleteBookmarkUseCase by lazy {
        DeleteBookmarkUseCase(bookmarkRepository)
    }

    val observeTagsUseCase: ObserveTagsUseCase by lazy {
        ObserveTagsUseCase(tagRepository)
    }

    val createTagUseCase: CreateTagUseCase by lazy {
        CreateTagUseCase(tagRepository)
    }

    val addTagToDocumentUseCase: AddTagToDocumentUseCase by lazy {
        AddTagToDocumentUseCase(tagRepository)
    }

    val removeTagFromDocumentUseCase: RemoveTagFromDocumentUseCase by lazy {
        RemoveTagFromDocumentUseCase(tagRepository)
    }

    /**
     * Document search goes through searchRepository, which is backed by its own documentSearchDao
     * and not by the document or OCR DAOs.
     */
    val searchDocumentsUseCase: SearchDocumentsUseCase by lazy {
        SearchDocumentsUseCase(searchRepository)
    }
}
