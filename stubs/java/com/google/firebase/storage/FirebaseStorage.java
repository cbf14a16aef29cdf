// Stand-in for Firebase Storage (not served by any registry): each bucket is a folder on this
// machine. The root folder is the system property "firebase.storage.dir", or
// <java.io.tmpdir>/firebase-storage when it is not set; gs://bucket/a/b.db is <root>/bucket/a/b.db.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the reference for a "gs://bucket/path" address.
     *
     * @throws IllegalArgumentException when the address is not a gs:// address with a bucket
     */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.regionMatches(true, 0, "gs://", 0, 5)) {
            throw new IllegalArgumentException("Not a gs:// address: " + url);
        }
        String rest = url.substring(5);
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException("No bucket in " + url);
        }

        File file = new File(rootFolder(), bucket);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals("..") || segment.equals(".")) {
                throw new IllegalArgumentException("Invalid path in " + url);
            }
            file = new File(file, segment);
        }
        return new StorageReference(file);
    }

    private static File rootFolder() {
        String defaultRoot = new File(System.getProperty("java.io.tmpdir"), "firebase-storage")
                .getPath();
        return new File(System.getProperty("firebase.storage.dir", defaultRoot));
    }
}
