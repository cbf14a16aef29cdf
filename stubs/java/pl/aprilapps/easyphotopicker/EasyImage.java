// Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker, not served by any registry):
// opens the camera app to take a photo into a cache file and hands that file back to the caller.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo goes to cacheDir/EasyImage/photo_&lt;millis&gt;.jpg, shared with the camera app through
 * the app's FileProvider. The file path and the caller's type are kept in SharedPreferences so
 * they survive until the activity result arrives, even if the process is recreated meanwhile.
 */
public class EasyImage {

    public enum ImageSource {
        CAMERA
    }

    public static final int REQ_TAKE_PICTURE = 34961;

    private static final String TAG = "EasyImage";
    private static final String FOLDER = "EasyImage";
    private static final String AUTHORITY = "com.fenlevel.sbi.easyphotopicker.fileprovider";
    private static final String PREFS = "easyimage";
    private static final String KEY_PATH = "last_photo_path";
    private static final String KEY_TYPE = "last_photo_type";

    private EasyImage() {
    }

    /** Opens the camera; the result comes back to the activity's onActivityResult. */
    public static void openCamera(Activity activity, int type) {
        Intent intent = prepareCameraIntent(activity, type);
        if (intent == null) {
            return;
        }
        try {
            activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No camera app available", e);
            clearPending(activity);
        }
    }

    /** Opens the camera; the result comes back to the fragment's onActivityResult. */
    public static void openCamera(Fragment fragment, int type) {
        Context context = fragment.getActivity();
        if (context == null) {
            Log.e(TAG, "Fragment is not attached to an activity");
            return;
        }
        Intent intent = prepareCameraIntent(context, type);
        if (intent == null) {
            return;
        }
        try {
            fragment.startActivityForResult(intent, REQ_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No camera app available", e);
            clearPending(context);
        }
    }

    /**
     * Handles the camera's result. Results for other request codes are ignored. A photo that was
     * written reaches onImagesPicked; a missing or empty one reaches onImagePickerError; a cancel
     * reaches onCanceled.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, DefaultCallback callback) {
        if (requestCode != REQ_TAKE_PICTURE || activity == null) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        String path = prefs.getString(KEY_PATH, null);
        int type = prefs.getInt(KEY_TYPE, 0);
        clearPending(activity);

        File file = path != null ? new File(path) : null;

        if (resultCode == Activity.RESULT_OK) {
            if (file != null && file.isFile() && file.length() > 0) {
                List<File> files = new ArrayList<>();
                files.add(file);
                callback.onImagesPicked(files, ImageSource.CAMERA, type);
            } else {
                if (file != null && file.exists() && !file.delete()) {
                    Log.w(TAG, "Could not delete " + file);
                }
                callback.onImagePickerError(new IOException(file == null
                        ? "No photo was requested" : "No photo was written to " + file),
                        ImageSource.CAMERA, type);
            }
        } else {
            if (file != null && file.exists() && file.length() == 0 && !file.delete()) {
                Log.w(TAG, "Could not delete " + file);
            }
            callback.onCanceled(ImageSource.CAMERA, type);
        }
    }

    private static Intent prepareCameraIntent(Context context, int type) {
        File file = null;
        Uri uri;
        try {
            File folder = new File(context.getCacheDir(), FOLDER);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create " + folder);
            }
            file = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
            int n = 1;
            while (!file.createNewFile()) {
                file = new File(folder, "photo_" + System.currentTimeMillis() + "_" + n++ + ".jpg");
            }
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException here means the FileProvider is missing from the manifest.
            Log.e(TAG, "Could not prepare the photo file", e);
            if (file != null) {
                file.delete();
            }
            return null;
        }

        prefs(context).edit()
                .putString(KEY_PATH, file.getAbsolutePath())
                .putInt(KEY_TYPE, type)
                .commit();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private static void clearPending(Context context) {
        prefs(context).edit().remove(KEY_PATH).remove(KEY_TYPE).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
