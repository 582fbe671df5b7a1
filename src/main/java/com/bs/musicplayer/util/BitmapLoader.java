/*
 * Loads an image file as a bitmap no larger than a given size, turned to match its EXIF
 * orientation. loadScaledBitmap reads the rotation, computes a target size that keeps the aspect
 * ratio with the longer side at maxSize, then decodes with a power-of-two sample size and a matrix
 * that scales and rotates. The rotation and target fields carry values between these steps. Each
 * call overwrites them, so concurrent calls on one instance would mix them.
 */
package com.bs.musicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapLoader {

    private Context context;
    private int targetWidth;
    private int targetHeight;
    private Bitmap decodedBitmap;
    /**
     * Degrees set by loadScaledBitmap and applied in decodeScaled; the value is 0, 90, 180 or 270.
     */
    float rotation;

    public BitmapLoader(Context context) {
        this.context = context;

    }

    public final Bitmap loadScaledBitmap(String path, int maxSize) {
        rotation = readExifRotation(path);
        computeTargetSize(path, maxSize);
        return decodeScaled(path, targetWidth, targetHeight);
    }

    /**
     * Example: a 4000x3000 image with maxSize 1000 has aspect 1.333 and gives 1000x750. A
     * 3000x4000 image has aspect 0.75 and gives 750x1000.
     */
    private void computeTargetSize(String path, int maxSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);

        final float imageAspect = (float) options.outWidth / (float) options.outHeight;
        final int imageWidth;
        final int imageHeight;
        if (imageAspect > 1) {
            imageWidth = maxSize;
            imageHeight = (int) (maxSize / imageAspect);
        } else {
            imageHeight = maxSize;
            imageWidth = (int) (maxSize * imageAspect);
        }
        targetWidth = imageWidth;
        targetHeight = imageHeight;
    }

    private Bitmap decodeScaled(String path, int targetWidth, int targetHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream boundsStream = new FileInputStream(path)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            int width = options.outWidth;
            int height = options.outHeight;

            // Example: width 4000 with target 1000 halves once to 2000 at scale 2, then stops
            // because 2000/2 is not above 1000. The matrix later scales 2000 down by 0.5.
            int scale = 1;
            while (true) {
                if (width / 2 <= targetWidth) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // These factors use the halved width and height estimates, not the decoded bitmap's
            // real size, to finish the scaling left after sampling.
            float scaleWidth = ((float) targetWidth) / width;
            float scaleHeight = ((float) targetHeight) / height;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = scale;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The file is reopened because the bounds pass consumed the first stream.
            try (FileInputStream stream = new FileInputStream(path)) {
                decodedBitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            if (decodedBitmap == null) return null;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            matrix.postRotate(rotation);
            // Rotation is applied after scaling, so a 90 or 270 degree image ends with its width
            // and height swapped from the target. Filtering smooths the result.
            return Bitmap.createBitmap(decodedBitmap, 0, 0,
                    decodedBitmap.getWidth(),
                    decodedBitmap.getHeight(),
                    matrix, true);

        } catch (FileNotFoundException ex) {
            // Toast needs a Looper thread, so this path expects the main thread. Only a missing
            // file shows it.
            Toast.makeText(context, "Image format not supported...please choose other image...", Toast.LENGTH_SHORT).show();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees. Flipped and transverse orientations, a missing tag
     * and an unreadable file all give 0.
     */
    private static float readExifRotation(String path) {
        try {
            final ExifInterface exif = new ExifInterface(path);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90.0f;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180.0f;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270.0f;
            }
            return 0.0f;
        } catch (IOException ex) {
            ex.printStackTrace();
            return  0.0f;
        }
    }
}
