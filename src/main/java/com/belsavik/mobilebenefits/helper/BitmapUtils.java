package com.belsavik.mobilebenefits.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.belsavik.mobilebenefits.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Read the file's exif data if any and determine the orientation.
     *
     * @param photoFile – The photo with the orientation
     */
    private static int readExifOrientation(File photoFile) {
        // Falls back to ORIENTATION_NORMAL when the file cannot be read or has no orientation tag,
        // so callers then skip rotation.
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(photoFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            exifInterface = null;
        }

        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        if (exifInterface != null) {
            exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        return exifOrientation;
    }

    /**
     * Adjusts the bitmap for the orientation and then returns the rotated image.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees) {
        // Zero returns the same instance, not a copy.
        if (rotationDegrees == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // With 90 or 270 degrees, the result has width and height swapped. Passing true enables
        // filtering while transforming.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap to fit within the given size keeping its ratio, optionally centering it on a canvas of that size.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean pad, boolean filter) {
        // The smaller ratio wins so both sides fit. For example, 400x200 into 80x80 gives ratios
        // 0.2 and 0.4, so it scales by 0.2 to 80x40. The int cast truncates.
        float widthRatio = (float) maxWidth / bitmap.getWidth();
        float heightRatio = (float) maxHeight / bitmap.getHeight();

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * Math.min(widthRatio, heightRatio)),
                (int) (bitmap.getHeight() * Math.min(widthRatio, heightRatio)), filter);

        if (pad) {
            Bitmap paddedBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paddedBitmap);
            Paint paint = new Paint();
            // Centers the image: (80 - 40) / 2 = 20 px above and below. Pixels not drawn stay
            // transparent.
            canvas.drawBitmap(scaledBitmap, (maxWidth - scaledBitmap.getWidth()) / 2, (maxHeight - scaledBitmap.getHeight()) / 2, paint);
            return paddedBitmap;
        }
        return scaledBitmap;
    }

    /**
     * Only ROTATE_90, ROTATE_180 and ROTATE_270 rotate. Flipped, transposed or unknown
     * orientations leave the bitmap as decoded.
     */
    private static Bitmap applyExifRotation(File photoFile, Bitmap bitmap) {
        int exifOrientation = readExifOrientation(photoFile);

        int rotationDegrees = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;

        }
        return rotateBitmap(bitmap, rotationDegrees);
    }


    /**
     * Used to get bitmap from file.  Handles Exif orientation.  Has option of sampling
     *
     * @param photoFile the file
     * @return the derived bitmap
     */
    public static Bitmap decodeFile(File photoFile, BitmapFactory.Options options) {

        byte imageBytes[] = FileUtils.readBytes(photoFile);
        // decodeByteArray returns null for undecodable data. Rotation is then skipped and null is
        // returned.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        if (bitmap != null) {
            bitmap = applyExifRotation(photoFile, bitmap);
        }
        return bitmap;
    }


    public static Bitmap decodeBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    public static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality. The source bitmap is not modified.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
        return byteOut.toByteArray();
    }


    public static Bitmap loadThumbnail(File photoFile) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // Decodes at 1/16 of each side. For example, a 4000x3000 photo decodes to about 250x187
        // before scaling.
        int sampleSize = 16;

        bitmapOptions.inSampleSize = sampleSize;
        // Rotation happens inside decodeFile, before scaling, so the 80x80 padding is computed on
        // the upright image.
        Bitmap thumbnailBitmap = decodeFile(photoFile, bitmapOptions);
        if (thumbnailBitmap != null) {
            // scale the photo to fit 80x80 and pad it to that size
            thumbnailBitmap = BitmapUtils.scaleBitmap(thumbnailBitmap, 80, 80, true, true);
        }
        return thumbnailBitmap;
    }
}
