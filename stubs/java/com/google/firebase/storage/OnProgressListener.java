// Stand-in for Firebase Storage's OnProgressListener (not served by any registry): receives
// progress snapshots of a running transfer.
package com.google.firebase.storage;

public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
