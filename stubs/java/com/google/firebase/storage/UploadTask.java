// Stand-in for Firebase Storage's UploadTask (not served by any registry): copies a local file
// into the bucket folder on a background thread in 64 KiB chunks. Listeners run on the main
// thread; success and failure listeners added after the end still get the outcome.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real Firebase UploadTask, this class does not extend StorageTask or Task, and it has
 * no pause, resume or cancel. Only the three listener methods shown here exist.
 */
public class UploadTask {

    private static final int CHUNK_SIZE = 64 * 1024;

    /** The state of an upload: bytes copied so far out of the source's size. */
    public class TaskSnapshot {
        /**
         * Only the two byte counts are carried here. The real snapshot also gives the metadata,
         * the storage reference and the task.
         */
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final Uri source;
    private final File destination;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners =
            new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners =
            new ArrayList<>();

    private boolean done;
    private TaskSnapshot result;
    private Exception failure;

    UploadTask(Uri source, File destination) {
        this.source = source;
        this.destination = destination;
    }

    void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, "FirebaseStorage-upload");
        thread.setDaemon(true);
        thread.start();
    }

    public UploadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        final TaskSnapshot snapshot;
        synchronized (lock) {
            if (!done) {
                successListeners.add(listener);
                return this;
            }
            if (failure != null) {
                return this;
            }
            snapshot = result;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(snapshot);
            }
        });
        return this;
    }

    public UploadTask addOnFailureListener(final OnFailureListener listener) {
        final Exception exception;
        synchronized (lock) {
            if (!done) {
                failureListeners.add(listener);
                return this;
            }
            if (failure == null) {
                return this;
            }
            exception = failure;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        synchronized (lock) {
            if (!done) {
                progressListeners.add(listener);
            }
        }
        return this;
    }

    private void upload() {
        try {
            File from = sourceFile();
            long total = from.length();
            InputStream in = new FileInputStream(from);
            try {
                File parent = destination.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create folder " + parent);
                }
                OutputStream out = new FileOutputStream(destination);
                boolean complete = false;
                try {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    long transferred = 0;
                    int read;
                    while ((read = readChunk(in, buffer)) > 0) {
                        out.write(buffer, 0, read);
                        transferred += read;
                        postProgress(new TaskSnapshot(transferred, total));
                    }
                    out.close();
                    complete = true;
                    finish(new TaskSnapshot(transferred, total), null);
                } finally {
                    if (!complete) {
                        closeQuietly(out);
                        destination.delete();
                    }
                }
            } finally {
                closeQuietly(in);
            }
        } catch (IOException | RuntimeException e) {
            // Failures reach the listeners as the raw IOException or RuntimeException. The real
            // Firebase task reports a StorageException instead.
            finish(null, e);
        }
    }

    private File sourceFile() throws IOException {
        if (source == null) {
            throw new IOException("No file to upload");
        }
        String scheme = source.getScheme();
        if (scheme != null && !scheme.equals("file")) {
            throw new IOException("Only file:// uris can be uploaded: " + source);
        }
        String path = source.getPath();
        if (path == null) {
            throw new IOException("No path in " + source);
        }
        return new File(path);
    }

    /** Fills the buffer as far as the stream allows; 0 at the end of the stream. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            int read = in.read(buffer, filled, buffer.length - filled);
            if (read < 0) {
                break;
            }
            filled += read;
        }
        return filled;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already failing or already closed.
        }
    }

    private void postProgress(final TaskSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnProgressListener<? super TaskSnapshot>> listeners;
                synchronized (lock) {
                    listeners = new ArrayList<>(progressListeners);
                }
                for (OnProgressListener<? super TaskSnapshot> listener : listeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }

    private void finish(final TaskSnapshot snapshot, final Exception exception) {
        final List<OnSuccessListener<? super TaskSnapshot>> onSuccess;
        final List<OnFailureListener> onFailure;
        synchronized (lock) {
            done = true;
            result = snapshot;
            failure = exception;
            onSuccess = new ArrayList<>(successListeners);
            onFailure = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    for (OnFailureListener listener : onFailure) {
                        listener.onFailure(exception);
                    }
                } else {
                    for (OnSuccessListener<? super TaskSnapshot> listener : onSuccess) {
                        listener.onSuccess(snapshot);
                    }
                }
                // Every progress event was posted before this one, so none is lost here.
                synchronized (lock) {
                    progressListeners.clear();
                }
            }
        });
    }
}
