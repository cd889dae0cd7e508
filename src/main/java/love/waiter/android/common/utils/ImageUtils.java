/*
 * Reads a picked image through the content resolver and returns its pixels upright, and writes the
 * orientation tag of a saved JPEG, so a caller can rotate the pixels with getBitmapFromURI and
 * then mark the file with setOrientation.
 */
package love.waiter.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Decodes the picked image and turns it upright as its EXIF orientation says, so the pixels
     * can be saved with orientation "0".
     */
    public static Bitmap getBitmapFromURI(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int orientation;
        // The stream is opened a second time because decoding has read the first one to its end,
        // and the EXIF reader needs the data from its start.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three pure rotations are handled; mirrored or transposed orientations give 0
        // and the bitmap is returned as decoded.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the EXIF orientation tag of a JPEG file. */
    public static void setOrientation(File file, String orientation) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
    }
}
