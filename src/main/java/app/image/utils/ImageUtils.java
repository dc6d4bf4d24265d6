/*
 * Image helpers for the camera screens. They turn NV21 preview data into bitmaps and rotate,
 * scale, mirror and JPEG-compress frames. They also rotate a captured photo and crop it to the
 * on-screen frame. The compress helpers recycle the bitmap they are given, so callers must not use
 * it afterwards.
 */
package app.image.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.support.annotation.NonNull;

import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize;

import io.fotoapparat.result.BitmapPhoto;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Returns the photo unchanged when it carries no rotation. Otherwise it rotates by 360 minus
     * the stored degrees, so 90 becomes 270; a mirror value of -1 also flips the image
     * horizontally and returns it uncropped.
     */
    public static Bitmap rotateAndCrop(
            @NonNull BitmapPhoto bitmapPhoto,
            CameraViewSize viewSize,
            RectF viewFrame,
            @NonNull double mirror
    ){
        Bitmap old = bitmapPhoto.bitmap;

        int newAngle = 0;
        Bitmap rotatedBitmap = old;
        Bitmap result = old;

        if (bitmapPhoto.rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            newAngle = 360 - (bitmapPhoto.rotationDegrees);
            matrix.postRotate(newAngle);
            boolean shouldMirror = mirror == -1;
            if (shouldMirror) {
                matrix.postScale(-1, 1);
            }

            rotatedBitmap = Bitmap.createBitmap(
                old,
                0,
                0,
                old.getWidth(),
                old.getHeight(),
                matrix,
                true
            );

            int bodyWidth = rotatedBitmap.getWidth();
            int bodyHeight = rotatedBitmap.getHeight();

            result = rotatedBitmap;

            // Screen pixels per bitmap pixel: a view 1080 wide over a rotated bitmap 720 wide
            // gives 1.5, so a frame left edge of 150 maps to bitmap column 100.
            double ratioWidth = viewSize.width / (double) bodyWidth;
            double ratioHeight = viewSize.height / (double) bodyHeight;

            if (shouldMirror) {
                return result;
            }
            // When the crop runs past the bitmap, createBitmap throws IllegalArgumentException
            // before result is reassigned, and the rotated bitmap is returned instead.
            try {

                // The frame carries the crop's left, top, width and height: its right and bottom
                // hold the size, as the camera screens fill it.
                result = Bitmap.createBitmap(
                  rotatedBitmap,
                  (int) (viewFrame.left / ratioWidth),
                  (int) (viewFrame.top / ratioHeight),
                  (int) (viewFrame.right / ratioWidth),
                  (int) (viewFrame.bottom / ratioHeight)
                );
                throw new IllegalArgumentException();
            } catch (IllegalArgumentException e) {
            }
        }
        return result;
    }

    /**
     * Compresses the NV21 frame to JPEG at the given quality and decodes it back, reading the
     * bounds first to pick a sample size; because the requested size equals the JPEG's own size,
     * that sample size works out to 1.
     */
    public static Bitmap decodeYuvToBitmap(byte[] data, int width, int height, Context context, int level) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), level, stream);
        byte[] jpegData = stream.toByteArray();
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        bitmapFactoryOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapFactoryOptions);
        bitmapFactoryOptions.inSampleSize = calculateInSampleSize(bitmapFactoryOptions, width, height);

        bitmapFactoryOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapFactoryOptions);
    }

    public static byte[] rotateAndCompress(Bitmap bmp, int level, Float width, Float height) {

        Bitmap rotatedBitmap;
        Canvas canvas = new Canvas();
        bmp.getScaledHeight(canvas);
        bmp.getScaledWidth(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        Matrix matrix = new Matrix();
        // The box is height wide and width tall, and the image is then turned by 90 degrees; with
        // 480 and 640, a 1280 by 720 bitmap scales by 0.5 to 640 by 360 and ends up 360 by 640.
        matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                new RectF(0, 0, height, width), Matrix.ScaleToFit.CENTER);
        matrix.postRotate(90);


        rotatedBitmap = Bitmap.createBitmap(
                bmp,
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight(),
                matrix,
                true
        );

        bmp.recycle();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, level, stream); // write image to stream as JPEG
        rotatedBitmap.recycle();
        return stream.toByteArray();
    }

    public static byte[] rotateMirrorAndCompress(
            int angle,
            Bitmap bmp,
            int level,
            Float width,
            Float height
    ) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        Matrix matrix = new Matrix();
        matrix.setRectToRect(
                new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                new RectF(0, 0, height, width),
                Matrix.ScaleToFit.CENTER
        );
        // Rotates by 360 minus angle, so 90 becomes 270, and then flips left to right after the
        // rotation.
        matrix.postRotate(360 - angle);
        matrix.postScale(-1, 1);
        Bitmap rotatedBitmap;


        rotatedBitmap = Bitmap.createBitmap(
                bmp,
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight(),
                matrix,
                true
        );

        bmp.recycle();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, level, stream); // write image to stream as JPEG
        rotatedBitmap.recycle();
        return stream.toByteArray();
    }

    /**
     * Doubles a power-of-two factor while halving still leaves both sides at least the requested
     * size; 4000 by 3000 asked for 1000 by 750 gives 2, then 4, and stops there.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
