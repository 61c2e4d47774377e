package com.drataza.shinpdfreader.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's native graphics keep ARGB_8888 pixels in the host's BGRA order, while Android
 * copies them to and from buffers as RGBA bytes; pdfbox-android's image decoding relies on the
 * latter. This stand-in swaps red and blue in those two copies so images render in their colours.
 */
@Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowRgbaBitmap extends ShadowNativeBitmap {
    @RealObject private Bitmap realBitmap;

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        // An ARGB_8888 copy through an IntBuffer skips the swap, so its pixels keep the host's
        // BGRA byte order rather than Android's RGBA.
        if (realBitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(src instanceof ByteBuffer)) {
            reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer source = (ByteBuffer) src;
        int start = source.position();
        ByteBuffer swapped = ByteBuffer.allocate(source.remaining());
        swapped.put(source.duplicate()).flip();
        swapRedBlue(swapped);
        reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(swapped);
        source.position(start + swapped.position());
    }

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        if (realBitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(dst instanceof ByteBuffer)) {
            reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(dst);
            return;
        }
        ByteBuffer target = (ByteBuffer) dst;
        int start = target.position();
        reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(target);
        swapRedBlue(target.duplicate().position(start).limit(target.position()).slice());
    }

    private static void swapRedBlue(ByteBuffer pixels) {
        for (int i = pixels.position(); i + 3 < pixels.limit(); i += 4) {
            byte red = pixels.get(i);
            pixels.put(i, pixels.get(i + 2));
            pixels.put(i + 2, red);
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsFromBuffer(Buffer src);

        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }
}
