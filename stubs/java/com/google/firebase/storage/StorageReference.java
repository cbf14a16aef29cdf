// Stand-in for Firebase Storage's StorageReference (not served by any registry): points at one
// file inside a bucket folder on this machine (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** Starts copying the local file:// Uri to this reference in the background. */
    public UploadTask putFile(Uri fileUri) {
        UploadTask task = new UploadTask(fileUri, file);
        task.start();
        return task;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
