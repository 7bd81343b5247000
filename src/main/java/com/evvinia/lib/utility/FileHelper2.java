/*
 * Static image-file helpers on top of FileHelper paths and StorageFile: they copy, delete and list
 * JPEG files, read image bounds and EXIF rotation, shrink images before upload, and fetch images
 * from HTTP, content URIs or local files into a folder before decoding them as Drawables. A
 * bounded list of recent numeric ids, locked on the list itself, is filled from saved file names
 * and can be queried or trimmed from any thread. loadImageDrawable downloads to disk, runs
 * resizeImageForCloud on the saved file, marks its id recent, then decodes with a sample size from
 * calculateInSampleSize. loadImageAsync runs the same path on a new thread and reports through a
 * CopyProgress.
 */
package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.cache.StorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileHelper2 {
    /**
     * Shared across threads; every read and write below locks on this list.
     */
    private static final List<Long> recentIds = new ArrayList<Long>();

    public static void addRecentId(long id) {
        if (id <= 0)
            return;
        synchronized (recentIds) {
            // Ids of zero or below, and ids already held, are ignored.
            if (!recentIds.contains(id)) {
                // trim the oldest entries so only about the last 100 ids are kept
                for (int i = 0; i < recentIds.size() - 100; i++) {
                    // The bound is re-read on each pass, so once the list holds 101 ids, each new
                    // id first drops the oldest one and the size stays at 101; a list of 105 would
                    // drop three.
                    recentIds.remove(0);
                }
                recentIds.add(id);
            }
        }
    }

    public static void markRecentByName(String fileName) {
        synchronized (recentIds) {
            // For example, '123.JPG' becomes 123; the fallback 0 is ignored by addRecentId. Taking
            // the lock again inside addRecentId works because Java monitors are reentrant.
            addRecentId(StringUtil.parseLongOr(fileName.toLowerCase().replace(".jpg", ""), 0));
        }
    }

    static void runTempCleanup() {
        deleteTempImages();
    }

    /**
     * Worked example: a 4000 x 3000 image requested at 800 x 600 gives ratios 5 and 5, so the
     * sample size is 5; a smaller image or a non-positive request gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (reqHeight <= 0 || reqWidth <= 0)
            return 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return Math.max(1, inSampleSize);
    }

    public static boolean copyImage(String sourceFileName, String destinationFileName) {
        // Source and destination are both the images folder.
        return copyImageIfExists(FileHelper.imagesPath, sourceFileName, destinationFileName);
    }

    public static boolean copyImageIfExists(String sourcePath, String sourceFileName,
                                            String destinationFileName) {
        StorageFile src = FileHelper.openChild(sourcePath, sourceFileName);
        // A missing source returns false without attempting the copy, and an exception from the
        // copy also reads as false.
        if (!src.exists()) {
            return false;
        }
        boolean copied;
        try {
            copied = FileHelper.copyFileFallback(
                    sourcePath,
                    FileHelper.imagesPath,
                    sourceFileName,
                    destinationFileName,
                    true);
        } catch (Exception e) {
            return false;
        }
        return copied;
    }

    public static void clearPictureDir() {
        FileHelper.deleteFilesAsync(FileHelper.imagesPath, false);
    }

    public static void deleteImageFile(String fileName) {
        try {
            StorageFile pf = FileHelper.openChild(FileHelper.imagesPath, fileName);
            if (pf != null && pf.exists()) {
                DebugLog.logDebug("FileHelper", "delete image file: " + pf.getName());
                pf.delete();
            }
        } catch (Exception e) {

        }
    }

    private static void deleteTempImages() {
        // Matches names that start with temp and end in .jpg, which covers temp_size.jpg and names
        // built with id 0, such as temp_7.jpg.
        List<RemoteFileEntry> tmpFiles = FileHelper.openDirectory(FileHelper.imagesPath).listEntries(false, "temp(.*?)[\\.]jpg");
        for (int i = 0; i < (tmpFiles.size()); i++) {
            deleteImageFile(tmpFiles.get(i).name);
        }
    }

    public static void cleanTempFilesInBackground() {
        // Starts a new thread on each call, and nothing waits for it.
        new Thread(new Runnable() {
            public void run() {
                runTempCleanup();
            }
        }).start();
    }

    private static Drawable decodeDrawable(String path, int reqWidth, int reqHeight) {
        if (reqWidth > 0 && reqHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the bounds, so the sample size can be chosen without
            // loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // Zero bounds mean the file could not be read as an image, so null is returned instead
            // of a decode.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            return new BitmapDrawable(BitmapFactory.decodeFile(path, options));
        }
        // Without a positive requested size, the file is decoded at full resolution.
        return Drawable.createFromPath(path);
    }

    public static int[] getImageSize(String sourcePath, String localFileName) {
        // Stays {0, 0} when the file is missing or reading fails.
        int[] r = new int[]{0, 0};
        try {
            StorageFile imagefile = FileHelper.openChild(sourcePath, localFileName);
            if (!imagefile.exists())
                return r;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagefile.getPath(), options);
            r = new int[]{options.outWidth, options.outHeight};
        } catch (Exception e) {
            DebugLog.logDebug("FileHelper", "Error getting size image: " + e.getMessage());
        }
        return r;
    }

    public static long getImageId(String name) {
        long z = 0;
        // Returns the file length that FileHelper reports for this name in the images folder;
        // nothing is parsed from the name.
        z = FileHelper.fileLength(FileHelper.imagesPath, name);
        return z;
    }

    public static String getImageFileName(long id, long billId) {
        return buildImageFileName(id, billId, ".jpg");
    }

    public static String buildImageFileName(long id, long billId, String extension) {
        // Examples: id 12 with billId 0 gives 12.jpg; id 0 with billId 7 gives temp_7.jpg; a
        // negative billId adds no suffix.
        return (id == 0 ? "temp" : (id + "")) + (billId > 0 ? ("_" + billId) : "")
                + extension;
    }

    private static int getImageRotation(StorageFile pf) {
        int rot = 0;
        try {
            // try-with-resources closes the stream; any failure is logged and the image is treated
            // as unrotated.
            try (InputStream in = pf.openInputStream2()) {
                rot = readExifRotation(in);
            }
        } catch (Exception e) {
            DebugLog.logDebug("FileHelper", "Error getting rotation of image: " + e.getMessage());
        }
        return rot;
    }

    private static int readExifRotation(InputStream stream) throws IOException {
        // A missing tag reads as 1. Orientations 3, 6 and 8 are the plain rotations; mirrored or
        // unknown values give 0.
        int orientation = new androidx.exifinterface.media.ExifInterface(stream).getAttributeInt("Orientation", 1);
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    public static List<String> listImageFiles(String debugLabel) {
        StorageFile picturesDir = FileHelper.openFile(FileHelper.joinPath(FileHelper.storageRootPath, "Pictures"));
        // Returns null rather than an empty list when Pictures under the storage root is missing,
        // not a directory, or unreadable.
        if ((!picturesDir.exists()) || (!picturesDir.isDirectory()) || (!picturesDir.canRead())) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        List<RemoteFileEntry> entries = picturesDir.listEntries(false, null);
        for (int i = 0; i < entries.size(); i++) {
            RemoteFileEntry entry = entries.get(i);
            if (entry.isDirectory) {
                continue;
            }
            String name = entry.name;
            // Keeps only files ending in .jpg, in any case; .jpeg and other types are skipped.
            if (name.toLowerCase().endsWith(".jpg")) {
                names.add(name);
            }
        }
        DebugLog.logDebug("FileHelper", debugLabel + "=" + names);
        return names;
    }

    /**
     * Returns true only when a resized or rotated copy was written back over localFileName.
     */
    public static boolean resizeImageForCloud(String path, String localFileName, boolean rotate) {
        final String temporaryName = "temp_size.jpg";
        boolean result = false;
        try {
            StorageFile imageFile = FileHelper.openChild(path, localFileName);
            if (!imageFile.exists())
                return false;

            // Rotation is read only on request, so with rotate false the image is never turned.
            int rot = rotate ? getImageRotation(imageFile) : 0;
            float maxpixels = 800;
            long maxsize = 200 * 1024;

            long size = imageFile.length();
            // Files at or below this byte count are left alone unless they need rotating.
            if (size <= 216064 && rot == 0)
                return false;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), options);

            int width = options.outWidth;
            int height = options.outHeight;
            float scale = 1;
            long prevSize = size;
            // The longer side is capped at 800 px, and the encoded size is estimated as (width x
            // height) raised to the power 0.912.
            if (width >= height && width > maxpixels) {
                scale = (maxpixels / (float) width);
                height = (int) (height * scale);
                width = (int) (maxpixels);
                size = (long) Math.pow((double) width * height, 0.912f);
            } else if (height >= width && height > maxpixels) {
                scale = (maxpixels / (float) height);
                width = (int) (width * scale);
                height = (int) (maxpixels);
                size = (long) Math.pow((double) width * height, 0.912f);
            }

            // Trace with rotate true: 4000 x 3000 scales by 0.2 to 800 x 600, with an estimate
            // near 152,000 bytes, under the 204,800 limit, so the loop is skipped and the image
            // goes on; with rotate false the same image returns false here.
            if (size > maxsize) {
                // shrink step by step until the estimated encoded size fits
                while (scale > 0.049999997f) {
                    scale -= 0.01f;
                    width = (int) (options.outWidth * scale);
                    height = (int) (options.outHeight * scale);
                    size = (long) Math.pow((double) width * height, 0.912f);
                    if (size <= maxsize)
                        break;
                }
            } else if (!rotate)
                return false;

            DebugLog.logDebug("FileHelper", "cloud resize: " + localFileName + " " + prevSize + " " + options.outWidth + "," + options.outHeight + " > " + size + " " + width + "," + height + " *" + scale);

            // A reduction of under about 6 percent with no rotation is not rewritten.
            if (scale > 0.94f && rot == 0)
                return false;

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Uses the integer ratio of original to target size, at least 1. For 4000 x 3000 to
            // 800 x 600 it is 5, so the decode already lands on 800 x 600 before exact scaling.
            decodeOptions.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), decodeOptions);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            if (rot != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rot);
                // Rotation runs after scaling, so a 90 or 270 degree turn swaps the saved width
                // and height.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }

            // The result is first saved as a temporary file in the images folder, then copied over
            // the original in path.
            result = saveBitmapToPictures(temporaryName, bitmap);
            if (result) {
                StorageFile tfile = FileHelper.openImageFile(temporaryName);
                DebugLog.logDebug("FileHelper", "resized " + localFileName + " to " + tfile.length() + " " + bitmap.getWidth() + "," + bitmap.getHeight() + " ^" + rot);
                result = FileHelper.copyFileFallback(FileHelper.imagesPath, path, temporaryName, localFileName, true);
                // Marked recent even if the copy back failed.
                markRecentByName(localFileName);
            }
        } catch (Exception e) {
            DebugLog.logDebug("FileHelper", "Error resizing image: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the early returns, so temp_size.jpg is removed from
            // imagesPath each time.
            if (FileHelper.fileExistsIn(FileHelper.imagesPath, "temp_size.jpg"))
                FileHelper.deleteFileIn(FileHelper.imagesPath, "temp_size.jpg");
        }
        return result;
    }

    public static boolean isRecentId(long id) {
        if (id <= 0)
            return false;
        synchronized (recentIds) {
            // Ids of zero or below are never reported as recent.
            return recentIds.contains(id);
        }
    }

    public static boolean isImageFileName(String z) {
        return matchesImageName(z, true);
    }

    public static boolean matchesImageName(String z, boolean zz) {
        // The name is lower-cased first, so case is ignored. With zz true it must be digits,
        // optionally _digits, then one of five extensions; for example, 12_7.JPG matches and
        // temp.jpg does not. With zz false the whole name must be only a dot and an extension.
        return z.toLowerCase().matches((zz ? "[0-9]+([_][0-9]+)?" : "") + "\\.(jpg|png|gif|jpeg|bmp)");
    }

    public static Drawable loadImageDrawable(String sourceUrl, String targetFolder, String fileName, boolean forceRefresh,
                                             boolean useLocalFallback, ContentResolver contentResolver, int requestedWidth,
                                             int requestedHeight, boolean forceCompressToPixelLimit) {
        // Null, empty and 'deleted'-prefixed sources give null without touching disk.
        if (sourceUrl == null || sourceUrl.length() == 0 || sourceUrl.startsWith("deleted"))
            return null;

        Drawable drawable = null;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        OutputStream fileOutputStream = null;

        try {
            // 'camera' sources are never fetched; only an existing local file is decoded.
            if (sourceUrl.startsWith("camera")) {
                forceRefresh = false;
                useLocalFallback = true;
            }

            boolean hasDestinationFolder = targetFolder != null && targetFolder.length() != 0;
            // without a destination folder a local source is streamed directly instead of saved
            boolean saveToFile = !(useLocalFallback && !hasDestinationFolder);
            boolean shouldUseLocalSource = useLocalFallback;

            StorageFile destinationFile = FileHelper.openChild(targetFolder, fileName);

            // A file: URL pointing at the destination itself is read locally rather than copied
            // onto itself.
            if (sourceUrl.startsWith("file:")) {
                String filePath = "file://" + destinationFile.getPath();
                if (filePath.equalsIgnoreCase(sourceUrl)) {
                    shouldUseLocalSource = true;
                }
            }

            // Fetches when local use is off and either a refresh is forced or no cached file
            // exists; otherwise control falls through to decoding the cached file.
            if (!shouldUseLocalSource && (forceRefresh || !destinationFile.exists())) {
                if (!saveToFile) {
                    httpURLConnection = ChecksumHelper.openConnection(sourceUrl, false);
                    drawable = Drawable.createFromStream((InputStream) httpURLConnection.getContent(), sourceUrl);
                    return drawable;
                }

                // Non-http sources, such as content URIs, are opened through the ContentResolver;
                // http and https go through ChecksumHelper.
                if (!sourceUrl.toLowerCase().startsWith("http")) {
                    inputStream = new ParcelFileDescriptor.AutoCloseInputStream(contentResolver.openFileDescriptor(Uri.parse(sourceUrl), "r"));
                } else {
                    String normalizedUrl = ChecksumHelper.prepareUrl(sourceUrl);
                    httpURLConnection = ChecksumHelper.openConnection(normalizedUrl, false);
                    inputStream = (InputStream) httpURLConnection.getContent();
                }

                // The old file is removed before the new one is created, so a copy that stops
                // partway leaves a partial file, not the old image.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                destinationFile.getParent().mkdirs();
                if (!destinationFile.createFile()) {
                    throw new Exception("Cannot write image file");
                }

                fileOutputStream = destinationFile.openOutputStream2();
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Copies in 8 KB chunks until read returns 0 or -1.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.flush();
                fileOutputStream.close();

                // Shrinks the download in place. forceCompressToPixelLimit is passed as
                // resizeImageForCloud's rotate flag, and its return value is not checked.
                resizeImageForCloud(targetFolder, fileName, forceCompressToPixelLimit);
                DebugLog.logDebug("FileHelper", "Saved image: " + destinationFile.getPath());
                markRecentByName(fileName);
                return decodeDrawable(destinationFile.getPath(), requestedWidth, requestedHeight);
            }

            // Nothing was fetched and nothing is cached, so there is nothing to decode.
            if (!destinationFile.exists())
                return null;

            try {
                return decodeDrawable(destinationFile.getPath(), requestedWidth, requestedHeight);
            } catch (OutOfMemoryError e) {
                DebugLog.logError("FileHelper", "Load Image Disk Memory Error: " + e.getMessage());
                return null;
            } catch (Exception e) {
                DebugLog.logError("FileHelper", "Load Image Disk Error: " + e.getMessage());
                return null;
            }
        } catch (OutOfMemoryError e) {
            DebugLog.logError("FileHelper", "Memory Error: " + e.getMessage());
            return null;
        } catch (Exception e) {
            DebugLog.logError("FileHelper", "Error: " + e.getMessage());
            return null;
        } finally {
            // Runs on every return above and closes whatever was opened; the output stream may
            // already be closed by the copy, and close errors are ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    public static Drawable loadImage(String sourceUrl, String fileName, boolean forceRefresh,
                                     boolean useLocalFallback, ContentResolver contentResolver, int requestedWidth,
                                     int requestedHeight, boolean forceCompressToPixelLimit) {
        // Same as loadImageDrawable, with the images folder as the target.
        return loadImageDrawable(
                sourceUrl,
                FileHelper.imagesPath,
                fileName,
                forceRefresh,
                useLocalFallback,
                contentResolver,
                requestedWidth,
                requestedHeight,
                forceCompressToPixelLimit);
    }

    public static void loadImageAsync(final String sourceUrl, final String fileName, final boolean forceRefresh,
                                      final boolean useLocalFallback, final ContentResolver contentResolver,
                                      final CopyProgress callback, final int requestedWidth,
                                      final int requestedHeight) {
        // Without a callback nothing is loaded, since there is nowhere to deliver the result.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so a reused callback does not keep an old error.
                    callback.errorMessage = null;
                    // Resizing on save runs with the rotate flag off here. loadImage turns most
                    // failures into a null result, so errorMessage is set only when an exception
                    // escapes it.
                    callback.result = loadImage(
                            sourceUrl,
                            fileName,
                            forceRefresh,
                            useLocalFallback,
                            contentResolver,
                            requestedWidth,
                            requestedHeight,
                            false);
                    // Called on this background thread, not the UI thread.
                    callback.notifyComplete();
                } catch (Exception e) {
                    DebugLog.logError("FileHelper", "Async Load Error: " + e.getMessage());
                    if (callback != null) {
                        callback.result = null;
                        callback.errorMessage = e.getMessage();
                        callback.notifyComplete();
                    }
                }
            }
        }, "File Image load: " + fileName).start();
    }

    public static void removeRecentId(long id) {
        if (id <= 0)
            return;
        synchronized (recentIds) {
            // Boxed so the value is removed, not an index.
            recentIds.remove(Long.valueOf(id));
        }
    }

    public static void deleteUnlistedImages(List<String> retainedNames, String debugLabel) {
        if (retainedNames == null) {
            return;
        }
        String picDir = FileHelper.joinPath(FileHelper.storageRootPath, "Pictures");
        List<String> fileNames = listImageFiles(debugLabel);
        if (fileNames == null) {
            return;
        }
        // Names are removed by exact, case-sensitive match, and every other .jpg left in Pictures
        // is deleted.
        fileNames.removeAll(retainedNames);
        for (int i = 0; i < fileNames.size(); i++) {
            FileHelper.deleteFileIn(picDir, fileNames.get(i));
        }
    }

    public static boolean saveBitmapToPictures(String fileName, Bitmap bitmap) {
        boolean result = false;
        // With no images folder configured, nothing is written.
        if ((FileHelper.imagesPath == null) || (FileHelper.imagesPath.length() == 0)) {
            return result;
        }
        OutputStream out = null;
        try {
            StorageFile pf = FileHelper.openChild(FileHelper.imagesPath, fileName);
            // An existing file is deleted; otherwise its parent folders are created.
            if (pf.exists()) {
                pf.delete();
            } else {
                pf.getParent().mkdirs();
            }

            if (!pf.createFile()) {
                return result;
            }

            out = pf.openOutputStream2();
            // Writes JPEG at quality 90; the result is compress's return value, so a failed encode
            // returns false.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
            if (compressed) {
                DebugLog.logDebug("FileHelper", "Saved bitmap: " + pf.getPath());
            }
            result = compressed;
        } catch (Exception e) {
            DebugLog.logError("FileHelper", "Error saving bitmap: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
