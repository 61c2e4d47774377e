package com.drataza.shinpdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfDocument under Robolectric, which writes nothing usable:
 * each page is a canvas over a bitmap of the page's size, and writeTo writes a real PDF of those
 * pages with pdfbox-android. Only the members the app calls.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pageBitmaps = new ArrayList<>();
    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private Bitmap currentBitmap;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (currentBitmap != null) throw new IllegalStateException("current page not finished!");
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The platform PdfDocument throws for a null, foreign or finished page; this stub files
        // the current bitmap unchecked.
        pageBitmaps.add(currentBitmap);
        pageInfos.add(page.getInfo());
        currentBitmap = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(pageInfos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Unfinished pages are silently left out, where the platform writeTo throws
        // IllegalStateException.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : pageBitmaps) {
                PDRectangle size = new PDRectangle(bitmap.getWidth(), bitmap.getHeight());
                PDPage page = new PDPage(size);
                document.addPage(page);
                PDImageXObject image = LosslessFactory.createFromImage(document, bitmap);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, 0f, 0f, size.getWidth(), size.getHeight());
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close() {
        // Close only recycles bitmaps here; later calls still work, where the platform class
        // throws once closed.
        for (Bitmap bitmap : pageBitmaps) bitmap.recycle();
        pageBitmaps.clear();
    }
}
