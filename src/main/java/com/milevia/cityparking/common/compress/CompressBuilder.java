/*
 * Shrinks one image on a background thread. The builder collects the source (a file path, or the
 * content Uri when the path is null), an optional filter, a target folder and a listener. launch
 * checks the filter, then decodes the image at a power-of-two reduction until its longer side is
 * at most 1280 px, and writes it as a new JPEG at quality 80. Success and failure are posted to
 * the main looper, so the listener hears them on the main thread.
 */
package com.milevia.cityparking.common.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片压缩：在子线程中读取原图(路径为空时通过ContentResolver读取Uri)，缩小后以JPEG写入目标目录
 */
public class CompressBuilder {
    /**
     * Limit on the longer side after sampling; because the divisor doubles, the result's longer
     * side ends up between about 640 and 1280 px.
     */
    private static final int MAX_SIDE = 1280;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public interface CompressFilter {
        boolean apply(String path);
    }

    public static class Builder {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Uri uri;
        private String path;
        private String targetDir;
        private CompressFilter filter;
        private CompressCallback callback;

        Builder(Context context) {
            // Only the application context is kept, so the background thread holds no reference to
            // an activity.
            this.context = context.getApplicationContext();
        }

        public Builder load(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder filter(CompressFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setCompressListener(CompressCallback callback) {
            this.callback = callback;
            return this;
        }

        public void launch() {
            callback.onStart();
            // The filter sees the path, or else the Uri's last segment, and gets null when both
            // are null.
            String name = path != null ? path : (uri != null ? uri.getLastPathSegment() : null);
            if (filter != null && !filter.apply(name)) {
                // A rejected image ends in onError on the calling thread, and no thread is
                // started.
                callback.onError(new IllegalArgumentException("not compressed: " + name), path);
                return;
            }
            new Thread(() -> {
                try {
                    File file = compress();
                    handler.post(() -> callback.onSuccess(file));
                } catch (Exception e) {
                    handler.post(() -> callback.onError(e, path));
                }
            }).start();
        }

        private InputStream open() throws IOException {
            // open is called twice for each compression, so the source, including a content Uri,
            // must be readable twice.
            return path != null ? new FileInputStream(path) : context.getContentResolver().openInputStream(uri);
        }

        private File compress() throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open()) {
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are decoded.
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Example: a 4000x3000 image gives 4000, then 2000, then 1000, so inSampleSize ends at
            // 4. If the bounds could not be read, outWidth is -1 and the loop does not run.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = open()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A null bitmap means the data could not be decoded; it becomes an IOException and so
            // reaches onError.
            if (bitmap == null) throw new IOException("cannot decode image");
            File dir = new File(targetDir != null ? targetDir : context.getCacheDir().getPath());
            dir.mkdirs();
            // The nanoTime suffix gives each run its own file name instead of overwriting an
            // earlier result.
            File file = new File(dir, "compress_" + System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // The bitmap is recycled even when writing fails.
                bitmap.recycle();
            }
            return file;
        }
    }
}
