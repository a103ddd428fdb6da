/*
 * Loads remote images into ImageViews with two caches. One holds decoded bitmaps in memory, keyed
 * by URL and width; the other holds raw bytes on disk, named by a hash of the URL. Memory hits are
 * applied at once. Misses run on a three-thread pool that reads or fetches the bytes, downsamples
 * them, stores both copies and posts the bitmap back to the view. After close() the pool is shut
 * down, so later misses do nothing.
 */
package dev.jalledor.cinematv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Art {
    final File dir;
    /**
     * Entries are sized by bitmap bytes, so eviction starts once decoded images total 14 MiB.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(14 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap image) { return image.getByteCount(); }
    };
    final ExecutorService pool = Executors.newFixedThreadPool(3);

    Art(File root) {
        dir = new File(root, "art");
        dir.mkdirs();
        pool.execute(this::trim);
    }

    void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Files are sorted newest first, so the running total keeps the most recent ones; once it
        // passes 48 MiB, every older file is deleted. For example, files of 30, 20 and 10 MiB in
        // that order keep only the 30.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > 48 * 1024 * 1024) file.delete();
        }
    }

    void load(ImageView view, String url, int width) {
        // The tag records which URL this view currently wants; a late result for an earlier URL
        // fails the posted check and is dropped.
        view.setTag(url);
        if (url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        String cacheKey = url + "#" + width;
        Bitmap cached = memory.get(cacheKey);
        if (cached != null) {
            view.animate().cancel();
            view.setAlpha(1f);
            view.setImageBitmap(cached);
            return;
        }
        // A shut-down pool would reject the task, so misses stop here after close().
        if (pool.isShutdown()) return;
        pool.execute(() -> {
            try {
                // The name is the hex of the URL's SHA-256; BigInteger drops leading zeros, so
                // names vary in length but stay the same for a given URL.
                String name = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))).toString(16);
                File file = new File(dir, name);
                byte[] bytes = file.isFile() ? Catalog.bytes(new FileInputStream(file), 5_000_000) : Catalog.fetch(url);
                BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
                // If the bytes cannot be read as an image, the disk copy is removed so the next
                // call fetches again.
                if (size.outWidth <= 0 || size.outHeight <= 0) {
                    file.delete();
                    return;
                }
                int sample = 1;
                while (size.outWidth / sample > width * 1.7 || size.outHeight / sample > 1300) sample *= 2;
                size.inSampleSize = sample;
                size.inJustDecodeBounds = false;
                size.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
                if (image == null) return;
                memory.put(cacheKey, image);
                if (!file.exists()) {
                    // Bytes are written to a temp file and then renamed, so the final name never
                    // holds a partial write.
                    File part = File.createTempFile("img", "part", dir);
                    try (FileOutputStream output = new FileOutputStream(part)) {
                        output.write(bytes);
                    }
                    part.renameTo(file);
                }
                view.post(() -> {
                    if (url.equals(view.getTag()) && view.isAttachedToWindow()) {
                        view.setImageBitmap(image);
                        view.setAlpha(0.12f);
                        view.animate().alpha(1f).setDuration(300).start();
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    void close() {
        pool.shutdownNow();
        memory.evictAll();
    }
}
