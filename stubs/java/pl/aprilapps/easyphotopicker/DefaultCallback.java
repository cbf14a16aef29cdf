// Stand-in for the EasyImage library's DefaultCallback (not served by any registry): receives
// the outcome of EasyImage.handleActivityResult.
package pl.aprilapps.easyphotopicker;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {

    public abstract void onImagePickerError(@NonNull Exception e,
                                            @NonNull EasyImage.ImageSource source, int type);

    public abstract void onImagesPicked(@NonNull List<File> imageFiles,
                                        @NonNull EasyImage.ImageSource source, int type);

    /** Called when the user backs out of the camera. Does nothing unless overridden. */
    public void onCanceled(@NonNull EasyImage.ImageSource source, int type) {
    }
}
