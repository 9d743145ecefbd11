// Stand-in for Noodle (com.noodle), not the real library: a small key-value store kept as JSON in
// <filesDir>/data.noodle. A truncated store file makes build() throw EOFException.
package com.noodle;

import android.content.Context;
import com.google.gson.Gson;
import io.reactivex.Observable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Noodle {
    private static final int MAGIC = 0x4e4f4f31; // "NOO1"
    private final File file;
    private final Gson gson = new Gson();
    private final Map<String, String> entries;

    private Noodle(File file, Map<String, String> entries) {
        this.file = file;
        this.entries = entries;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Stores value (as JSON) under key; the write happens when the result is subscribed to. */
    public <T> Result<T> put(String key, T value) {
        return new Result<>(() -> {
            if (value == null) throw new NullPointerException("null value for key " + key);
            synchronized (this) {
                entries.put(key, gson.toJson(value));
                save();
            }
            return value;
        });
    }

    /** Reads the value stored under key; a missing key ends in a NullPointerException (RxJava's null rule). */
    public <T> Result<T> get(String key, Class<T> type) {
        return new Result<>(() -> {
            String json;
            synchronized (this) {
                json = entries.get(key);
            }
            return json == null ? null : gson.fromJson(json, type);
        });
    }

    private void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(MAGIC);
            out.writeInt(entries.size());
            for (Map.Entry<String, String> e : entries.entrySet()) {
                writeString(out, e.getKey());
                writeString(out, e.getValue());
            }
        }
        if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in, long limit) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > limit) throw new EOFException("corrupt store file");
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Noodle build() throws IOException {
            File file = new File(context.getFilesDir(), "data.noodle");
            Map<String, String> entries = new HashMap<>();
            if (file.exists()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    if (in.readInt() != MAGIC) throw new EOFException("not a store file: " + file);
                    for (int n = in.readInt(); n > 0; n--) entries.put(readString(in, file.length()), readString(in, file.length()));
                }
            }
            return new Noodle(file, entries);
        }
    }

    /** A deferred operation. */
    public static class Result<T> {
        private final Callable<T> action;

        Result(Callable<T> action) {
            this.action = action;
        }

        public Observable<T> toRxObservable() {
            return Observable.fromCallable(action);
        }
    }
}
