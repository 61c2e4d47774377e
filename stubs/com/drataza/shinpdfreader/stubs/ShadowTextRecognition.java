package com.drataza.shinpdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ML Kit's on-device text recognizer under Robolectric, where its models and Play
 * services cannot run: TextRecognition.getClient returns a recognizer that hands the bitmap to
 * Debian's tesseract (its chi_sim model, which reads Latin too; adding eng makes it misread
 * Chinese as Latin) and answers with ML Kit's Text, one block per tesseract
 * block, with its box in bitmap pixels.
 */
@Implements(TextRecognition.class)
public class ShadowTextRecognition {

    /**
     * The options argument is ignored, so every script gets the same chi_sim tesseract reading,
     * and the returned Task is already complete, whereas ML Kit's finishes later.
     */
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return (TextRecognizer) Proxy.newProxyInstance(
                TextRecognizer.class.getClassLoader(),
                new Class<?>[] {TextRecognizer.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "process":
                            // Only the bitmap is read; the InputImage's rotation is not applied,
                            // unlike ML Kit.
                            return process(((InputImage) args[0]).getBitmapInternal());
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "TesseractTextRecognizer";
                        default:
                            // Any other call, close included, does nothing and answers 0 or null,
                            // where ML Kit's close releases the recognizer.
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    private static Task<Text> process(Bitmap bitmap) {
        try {
            return Tasks.forResult(recognize(bitmap));
        } catch (Exception error) {
            return Tasks.forException(error);
        }
    }

    /** Runs tesseract on the bitmap and groups its words by block, in reading order. */
    static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File image = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "chi_sim", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            return toText(tsv);
        } finally {
            image.delete();
        }
    }

    private static Text toText(String tsv) {
        Map<String, Rect> blockBoxes = new LinkedHashMap<>();
        Map<String, Map<String, StringBuilder>> blockLines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].matches("\\d+")) continue;
            String block = cells[2];
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            if (cells[0].equals("2")) blockBoxes.put(block, box);
            String word = cells[11].trim();
            if (!cells[0].equals("5") || word.isEmpty()) continue;
            StringBuilder line = blockLines.computeIfAbsent(block, key -> new LinkedHashMap<>())
                    .computeIfAbsent(cells[3] + "." + cells[4], key -> new StringBuilder());
            boolean cjk = word.codePoints().allMatch(ShadowTextRecognition::isCjk);
            boolean joinCjk = line.length() > 0 && cjk && isCjk(line.codePointBefore(line.length()));
            if (line.length() > 0 && !joinCjk) line.append(' ');
            line.append(word);
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (Map.Entry<String, Map<String, StringBuilder>> entry : blockLines.entrySet()) {
            String text = String.join("\n", entry.getValue().values());
            Rect box = blockBoxes.getOrDefault(entry.getKey(), new Rect());
            List<Point> corners = Arrays.asList(new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom));
            // Each block carries no lines or elements and the language "und", and its corners are
            // those of an upright box, whereas ML Kit fills in lines, elements and detected
            // languages.
            blocks.add(new Text.TextBlock(text, box, corners, "und", null, Collections.emptyList()));
            blockTexts.add(text);
        }
        return new Text(String.join("\n", blockTexts), blocks);
    }

    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}
