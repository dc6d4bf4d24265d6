/*
 * Turns camera preview frames into a one-shot mirrored JPEG byte array or a size-limited bitmap,
 * and records the size of the latest frame. Callers register through requestBytes or
 * requestBitmap. The process method runs for each frame and decodes the NV21 data only while a
 * request flag is up, then passes the result to the callback and drops it. getCameraResolution
 * reads the size that process stores before any other work.
 */
package app.frame.scaling;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.image.utils.ImageUtils;

public class ScaledFrameProcessor implements io.fotoapparat.preview.FrameProcessor {
  private BitmapFrameCallback bitmapCallback = null;
  private ByteFrameCallback byteCallback = null;

  private AtomicBoolean bitmapRequested = new AtomicBoolean(false);
  private AtomicBoolean byteRequested = new AtomicBoolean(false);
  private AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * The size of the last frame the camera delivered; null before the first.
   */
  private volatile Resolution cameraResolution;

  private static WeakReference<FragmentActivity> activityRef;

  public ScaledFrameProcessor(FragmentActivity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  /**
   * Fits the bitmap, keeping its aspect ratio, into a box maxHeight wide and maxWidth tall; with
   * 960 and 640, a 1280 by 720 frame scales by min(640/1280, 960/720) = 0.5 to 640 by 360.
   */
  public static Bitmap scaleBitmap(
      Bitmap bm,
      int maxWidth,
      int maxHeight
  ) {
    // Scaled when either side exceeds the box; a bitmap that already fits is returned unchanged
    // and uncopied.
    if (bm.getWidth() > maxHeight || bm.getHeight() > maxWidth) {

      //scale with original aspect ratio, fitting in size
      Matrix m = new Matrix();
      m.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()),
        new RectF(0, 0, maxHeight, maxWidth), Matrix.ScaleToFit.CENTER);

      return Bitmap.createBitmap(
        bm,
        0,
        0,
        bm.getWidth(),
        bm.getHeight(),
        m,
        true
      );
    }

    return bm;
  }

  @Override
  public void process(@NonNull Frame frame) {
    // Stored even when the activity is gone, so the size stays current without any request.
    cameraResolution = frame.getSize();
    if (activityRef.get() != null) {

      Bitmap bmp;
      if (this.byteRequested.get()) {
        bmp = ImageUtils.decodeYuvToBitmap(
          frame.getImage(),
          frame.getSize().width,
          frame.getSize().height,
          activityRef.get(),
          10
        );

        // Fits the frame into a 640 by 480 box, rotates it by 360 minus the frame's rotation,
        // mirrors it and saves it at quality 15; the decoded bitmap is recycled on the way.
        byte[] bytes =
          ImageUtils.rotateMirrorAndCompress(
            frame.getRotation(),
            bmp,
            15,
            480f,
            640f
          );
        if (this.byteCallback != null) {
          this.byteCallback.onByteFrame(bytes, frame.getRotation(), "");
          this.byteCallback = null;
        }
      }
      if (this.bitmapRequested.get()) {
        bmp =
          scaleBitmap(
            ImageUtils.decodeYuvToBitmap(
              frame.getImage(),
              frame.getSize().width,
              frame.getSize().height,
              activityRef.get(),
              90
            ),
            960,
            640
          );

        if (this.bitmapCallback != null) {
          // A delivered bitmap ends the bitmap request and any pending byte request.
          bitmapRequested.set(false);
          byteRequested.set(false);
          this.bitmapCallback.onBitmapFrame(bmp, frame.getRotation(), "");
          this.bitmapCallback = null;
        }
      }
    }
    busy.set(false);
  }

  public Resolution getCameraResolution() {
    return cameraResolution;
  }

  /**
   * A request made while busy is set is dropped, and any earlier callback stays in place.
   */
  public void requestBitmap(BitmapFrameCallback callback) {
    if (!busy.get()) {
      this.bitmapCallback = callback;
      bitmapRequested.set(true);
    }
  }

  public void requestBytes(ByteFrameCallback callback) {
    // The flag is raised even while busy; in that case the earlier byte callback, if any, is the
    // one that gets called.
    byteRequested.set(true);
    if(!busy.get()){
        this.byteCallback = callback;
    }
  }

  public interface BitmapFrameCallback {
    void onBitmapFrame(Bitmap bmp, int angle, String position);
  }

  public interface ByteFrameCallback {
    void onByteFrame(byte[] bytes, int angle, String position);
  }
}
