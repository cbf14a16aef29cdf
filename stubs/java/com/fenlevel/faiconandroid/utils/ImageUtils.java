// Stand-in for the faiconandroid library's ImageUtils (not served by any registry): converts
// bitmaps to and from Base64 JPEG text and draws bitmaps with rounded corners.
package com.fenlevel.faiconandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    private static final int JPEG_QUALITY = 80;

    private ImageUtils() {
    }

    /** Encodes the bitmap as a JPEG and returns it as Base64 text; null for a null bitmap. */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Decodes Base64 image text back into a bitmap; null when empty or not decodable. */
    public static Bitmap fromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Returns a copy of the bitmap whose corners are cut round with the given radius in pixels. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Decodes the Base64 image text and rounds its corners; null when it cannot be decoded. */
    public static Bitmap getRoundedCornerBitmap(String base64, int radius) {
        return getRoundedCornerBitmap(fromBase64(base64), radius);
    }
}
