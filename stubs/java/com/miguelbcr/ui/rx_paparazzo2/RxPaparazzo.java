// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), not the real library.
// The camera is a device: "taking a picture" writes a small generated JPEG into the app's cache
// folder and hands it back as a RESULT_OK response.
package com.miguelbcr.ui.rx_paparazzo2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData;
import com.miguelbcr.ui.rx_paparazzo2.entities.Response;
import io.reactivex.Observable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RxPaparazzo {
    private static Application application;

    private RxPaparazzo() {
    }

    public static void register(Application app) {
        application = app;
    }

    public static <T extends Activity> SingleSelectionBuilder<T> single(T activity) {
        return new SingleSelectionBuilder<>(activity);
    }

    public static final class SingleSelectionBuilder<T extends Activity> {
        private final T ui;
        private boolean internalStorage;

        SingleSelectionBuilder(T ui) {
            this.ui = ui;
        }

        public SingleSelectionBuilder<T> useInternalStorage() {
            internalStorage = true;
            return this;
        }

        /**
         * Subscribing writes the picture at once, on the subscribing thread, with no camera app,
         * permission prompt or user step. So the result is RESULT_OK or an IOException error,
         * never RESULT_CANCELED as in the library.
         */
        public Observable<Response<T, FileData>> usingCamera() {
            return Observable.fromCallable(() -> new Response<>(ui, new FileData(takePicture()), Activity.RESULT_OK));
        }

        private File takePicture() throws IOException {
            Context context = application != null ? application : ui.getApplicationContext();
            File base = internalStorage || context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir();
            File dir = new File(base, "RxPaparazzo");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File file = new File(dir, "IMG-" + System.currentTimeMillis() + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.rgb(96, 125, 139));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(160, 120, 60, paint);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new IOException("JPEG encoding failed");
            } finally {
                bitmap.recycle();
            }
            return file;
        }
    }
}
