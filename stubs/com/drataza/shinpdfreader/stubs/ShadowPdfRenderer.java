package com.drataza.shinpdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, which has no PDF engine: the
 * document is read from the descriptor and counted, measured and drawn by pdfbox-android. Only
 * the members the app calls. Real pixels need Robolectric's native graphics mode.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        document = PDDocument.load(stream.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Only the index is checked: the platform renderer also throws while another page is open
        // or after close, and this stub allows both.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadowPage = Shadow.extract(page);
        shadowPage.document = document;
        shadowPage.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        // Only the pdfbox document is closed; the platform renderer also closes the descriptor it
        // was given.
        document.close();
    }

    /** Stand-in for PdfRenderer.Page: page size in points, drawn by pdfbox-android. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        private PDPage page() {
            return document.getPage(index);
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            PDPage page = page();
            return Math.round(page.getRotation() % 180 == 0
                    ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getHeight() {
            PDPage page = page();
            return Math.round(page.getRotation() % 180 == 0
                    ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        }

        /** Draws the page scaled to fill the destination bitmap (the app passes no clip or transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Clip, transform and render mode are ignored unchecked, where the platform render
            // validates them.
            float scale = destination.getWidth() / (float) getWidth();
            Bitmap rendered;
            try {
                rendered = new PDFRenderer(document).renderImage(index, scale);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            Canvas canvas = new Canvas(destination);
            canvas.drawBitmap(rendered, null,
                    new Rect(0, 0, destination.getWidth(), destination.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            rendered.recycle();
        }

        @Implementation
        protected void close() {
        }
    }
}
