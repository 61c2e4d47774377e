package com.drataza.shinpdfreader.stubs;

import android.net.Uri;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the camera, a device this machine lacks: under Robolectric, ImageCapture's
 * takePicture "captures" the picture file the run names in the system property camera.picture,
 * copying it to the output file the app asked for, and answers as CameraX does.
 */
@Implements(ImageCapture.class)
public class ShadowImageCapture {

    @Implementation
    protected void takePicture(
            ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
        executor.execute(() -> {
            String picture = System.getProperty("camera.picture", "");
            try {
                if (picture.isEmpty()) throw new IOException("no camera.picture given");
                File output = options.getFile();
                // Copies the camera.picture file where CameraX captures from the camera; if no
                // file is given, the callback gets ERROR_FILE_IO.
                Files.copy(new File(picture).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(output)));
            } catch (IOException error) {
                callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, error.getMessage(), error));
            }
        });
    }
}
