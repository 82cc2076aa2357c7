package io.dorrolor.stickery.Utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static bitmap helpers: base64 coding, scaling, decoding files and saving to the gallery.
 */
public class BitmapUtils {

    public static String encodeToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 100, and PNG ignores the quality value.
        bitmap.compress(format, 100, stream);
        // Base64.DEFAULT breaks the text into lines; decodeBase64 reads it with the same flag.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Base64.decode throws IllegalArgumentException on bad input. Bytes that are not an image
        // give null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Keeps the aspect ratio and brings the longer side to maxSize, e.g. 1000x500 with 512
     * becomes 512x256.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // Smaller bitmaps are enlarged too: 100x50 with 512 also gives 512x256.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Throws when the file cannot be opened and returns null when it cannot be decoded.
     */
    public static Bitmap decodeFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Copies the image file as it is into the device's pictures through MediaStore.
     */
    public static void saveToGallery(String filePath, Context context) {
        File file = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // The type is always webp, matching the ".webp" names from AppUtils.getDefaultFileName.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/webp");
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Errors are printed, not thrown, so the caller gets no signal. The entry inserted above
        // is not removed on failure.
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            // The file is copied in 8 KB chunks, so it is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
