/*
 * Keeps sticker images in the app's private named directories and turns downloaded or stored
 * bitmaps into size-limited files. File names come from buildFileName and paths from getCacheFile.
 * Bitmaps are written by two shared encoders, one stretching to 512x512 WebP and one to 96x96 PNG,
 * each retrying at lower quality until the bytes fall under 100,000. createTelegramPng writes a
 * separate 512x512 PNG next to a WebP source with a "-tmpTelegram" suffix, and clearTempFiles
 * later removes these on a background thread.
 */
package io.dorrolor.stickery.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import okhttp3.ResponseBody;

import io.dorrolor.stickery.StickeryApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StickerCache {

    /**
     * Null names or a missing file leave nothing to delete; the result of delete is ignored.
     */
    public static void deleteCachedFile(String dirName, String fileName){
        File stickerFile = getCacheFile(dirName, fileName);

        if(stickerFile != null){
            if(stickerFile.exists()){
                stickerFile.delete();
            }
        }
    }

    /**
     * Uses the URL's last path segment, or AppUtils.getDefaultFileName() for a null or empty URL.
     * With a quality, every "webp" becomes "png" unless the quality contains "hq", and the quality
     * is inserted before every dot. For example, segment cat.webp with "_lq" gives cat.png and
     * then cat_lq.png; with "_hq" it gives cat_hq.webp.
     */
    public static String buildFileName(String url, String quality){

        String fileName = AppUtils.getDefaultFileName();

        if(url != null && !url.equals("")){
            Uri imageUri = Uri.parse(url);
            fileName = imageUri.getLastPathSegment();
        }

        if(quality != null && fileName != null){

            if(!quality.contains("hq")){
                fileName = fileName.replace("webp", "png");
            }

            fileName = fileName.replace(".", quality + ".");
        }

        return fileName;

    }

    /**
     * getDir creates the directory when it is missing, but the returned file itself may not exist
     * yet. Returns null if either name is null.
     */
    public static File getCacheFile(String dirName, String fileName){

        if(dirName != null && fileName != null){
            ContextWrapper cw = new ContextWrapper(StickeryApp.getAppContext());
            File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
            return new File(directory, fileName);
        }

        return null;
    }

    /**
     * A substring test, so a name containing .png anywhere, such as a.png.bak, counts as an image.
     */
    private static boolean isImageFile(String fileName){

        return (
                fileName.contains(".webp") ||
                fileName.contains(".jpg") ||
                fileName.contains(".png")
                );
    }

    /**
     * Returns null if the file cannot be opened or decoded.
     */
    public static Bitmap loadBitmap(String filePath){

        File sourceFile = new File(filePath);
        Bitmap orgImage = null;
        try (FileInputStream inStream = new FileInputStream(sourceFile)) {
            orgImage = BitmapFactory.decodeStream(inStream);
        } catch (Exception ex) {
        }

        return orgImage;
    }

    /**
     * Stretches the bitmap to 512x512 whatever its aspect ratio, then encodes WebP at quality 100,
     * 90, 80 and so on. It keeps the first result under 100,000 bytes, since file_size / 1000 >=
     * 100 holds from 100,000 up, and the starting value forces at least one pass. Example: 130,000
     * bytes at quality 100 loops again; 95,000 bytes at 90 stops, and the quality-90 bytes are
     * written.
     */
    private static void compressWebpTo(String outputPath, Bitmap originalBitmap){
        FileOutputStream out = null;
        ByteArrayOutputStream tryfitsize = null;

        try {
            out = new FileOutputStream(outputPath);
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 512,512,true);

        int file_size = 100000;//we need to start this .. high number
        int quality = 100; //we set quality of bitmap to 100

        //Keep on trying until the file_size is less than 100 Kb
        while(file_size / 1000 >= 100) {
            tryfitsize = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.WEBP, quality, tryfitsize);
            file_size = tryfitsize.toByteArray().length;
            quality -= 10;
        }

        try {
            out.write(tryfitsize.toByteArray());
            out.close();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Same loop as compressWebpTo, but the bitmap is stretched to 96x96 and encoded as PNG, which
     * is lossless, so the quality steps do not change the size.
     */
    private static void compressPngTo(String outputPath, Bitmap originalBitmap){
        FileOutputStream out = null;
        ByteArrayOutputStream tryfitsize = null;

        try {
            out = new FileOutputStream(outputPath);
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 96,96,true);

        int file_size = 100000;//we need to start this .. high number
        int quality = 100; //we set quality of bitmap to 100

        //Keep on trying until the file_size is less than 100 Kb
        while(file_size / 1000 >= 100) {
            tryfitsize = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, quality, tryfitsize);
            file_size = tryfitsize.toByteArray().length;
            quality -= 10;
        }

        try {
            out.write(tryfitsize.toByteArray());
            out.close();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Deletion runs on a new thread, so files may still exist when this returns. Only names
     * containing "tmpTelegram" are removed, which matches what createTelegramPng writes.
     */
    public static void clearTempFiles(String dirName){
        ContextWrapper cw = new ContextWrapper(StickeryApp.getAppContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        Runnable deleteCachedRunnable = () -> {

            if(directory.exists()){
                File[] folder_files = directory .listFiles();

                for (File f : folder_files) {

                    if(f.getName().contains("tmpTelegram")){
                        f.delete();
                    }
                }
            }
        };

        Thread thread = new Thread(deleteCachedRunnable);
        thread.start();
    }

    public static void saveAsWebp(Bitmap originalBitmap, File outputFile){
        compressWebpTo(outputFile.getPath(), originalBitmap);
    }

    /**
     * Returns the decoded bitmap at its downloaded size, not the 512x512 copy written to
     * outputFile.
     */
    public static Bitmap decodeAndSaveWebp(ResponseBody response, File outputFile){

        InputStream is = response.byteStream();
        Bitmap originalBitmap = BitmapFactory.decodeStream(is);
        compressWebpTo(outputFile.getPath(), originalBitmap);

        return originalBitmap;
    }

    /**
     * Writes the bitmap as it is, at quality 100 with no resizing or size limit. The stream is
     * closed in finally even when encoding fails.
     */
    public static void savePngFile(Bitmap bitmap, File outputFile){
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the output beside the source, so a path ending x.webp becomes x-tmpTelegram.png. The
     * returned File points at that written path.
     */
    public static File createTelegramPng(String filePath) {
        Bitmap originalBitmap = loadBitmap(filePath);
        filePath = filePath.replace(".webp", "-tmpTelegram.png");

        FileOutputStream out = null;
        ByteArrayOutputStream tryfitsize = null;

        try {
            out = new FileOutputStream(filePath);
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 512,512,true);

        int file_size = 512000;//we need to start this .. high number
        int quality = 100; //we set quality of bitmap to 100

        //Keep on trying until the file_size is less than 512 Kb; PNG ignores quality, so once
        //quality runs out a larger file is kept as it is
        while(file_size / 1000 >= 512 && quality >= 0) {
            tryfitsize = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, quality, tryfitsize);
            file_size = tryfitsize.toByteArray().length;
            quality -= 10;
        }

        try {
            out.write(tryfitsize.toByteArray());
            out.close();
        } catch(IOException e){
            e.printStackTrace();
        }

        return new File(filePath);
    }

    /**
     * Appends .webp only when the name lacks a known image extension: "cat" becomes cat.webp, but
     * "cat.png" keeps its name while holding WebP data. If the directory cannot be made, returns
     * without writing.
     */
    public static void saveWebpToDir(Bitmap originalBitmap, String dirName, String fileName){
        ContextWrapper cw = new ContextWrapper(StickeryApp.getAppContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        if(!directory.exists()){
            boolean success = directory.mkdir();
            if(!success){
                return;
            }
        }

        String imageTransformedExtension = "";
        if(!isImageFile(fileName)){
            imageTransformedExtension = ".webp";
        }

        File outputFile = new File(directory, fileName + imageTransformedExtension);
        compressWebpTo(outputFile.getPath(), originalBitmap);
    }

    /**
     * Same naming rule with .png; the image is written at 96x96 by compressPngTo.
     */
    public static void savePngToDir(Bitmap originalBitmap, String dirName, String fileName){
        ContextWrapper cw = new ContextWrapper(StickeryApp.getAppContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        if(!directory.exists()){
            boolean success = directory.mkdir();
            if(!success){
                return;
            }
        }

        String imageTransformedExtension = "";
        if(!isImageFile(fileName)){
            imageTransformedExtension = ".png";
        }

        File outputFile = new File(directory, fileName + imageTransformedExtension);
        compressPngTo(outputFile.getPath(), originalBitmap);
    }

    /**
     * A body that does not decode gives a null bitmap, and nothing is written.
     */
    public static void saveResponseAsPng(ResponseBody response, File outputFile){

        InputStream is = response.byteStream();
        Bitmap originalBitmap = BitmapFactory.decodeStream(is);
        if (originalBitmap != null)
            compressPngTo(outputFile.getPath(), originalBitmap);

    }
}
