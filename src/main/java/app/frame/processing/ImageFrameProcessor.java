/*
 * Turns camera preview frames into a one-shot JPEG byte array or bitmap for callers that ask for
 * one. A caller registers a callback with requestBytes or requestBitmap, which raises a flag. The
 * camera then calls process for each frame, which decodes the NV21 data while a flag is up and
 * hands the result to the waiting callback before dropping it. The held activity serves only as
 * the context for decoding.
 */
package app.frame.processing;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.image.utils.ImageUtils;

public class ImageFrameProcessor implements FrameProcessor {
  private BitmapFrameCallback bitmapCallback = null;
  private ByteFrameCallback byteCallback = null;

  private AtomicBoolean bitmapRequested = new AtomicBoolean(false);
  private AtomicBoolean byteRequested = new AtomicBoolean(false);
  private AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * Static, so each new processor replaces the activity seen by every instance; the weak reference
   * lets that activity be collected.
   */
  private static WeakReference<FragmentActivity> activityRef;

  public ImageFrameProcessor(FragmentActivity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public void process(@NonNull Frame frame) {
    // Once the activity is gone no frame is decoded, and a bitmap request waits for a later frame.
    if (activityRef.get() != null) {
      Bitmap bmp;
      // The byte flag stays raised after delivery, so each later frame is decoded and compressed
      // again until a bitmap delivery clears it; only the first result reaches a callback.
      if (this.byteRequested.get()) {
        bmp =
            ImageUtils.decodeYuvToBitmap(
                frame.getImage(),
                frame.getSize().width,
                frame.getSize().height,
                activityRef.get(),
                10);

        // Fits the frame into a 640 by 480 box, turns it upright by 90 degrees and saves it at
        // quality 10; the decoded bitmap is recycled on the way.
        byte[] bytes =
            ImageUtils.rotateAndCompress(bmp, 10, 480f, 640f);
        if (this.byteCallback != null) {
          this.byteCallback.onByteFrame(bytes, frame.getRotation(), "");
          this.byteCallback = null;
        }
      }
      if (this.bitmapRequested.get()) {
        bmp =
            ImageUtils.decodeYuvToBitmap(
                frame.getImage(),
                frame.getSize().width,
                frame.getSize().height,
                activityRef.get(),
                90);

        if (this.bitmapCallback != null) {
          // A delivered bitmap ends the bitmap request and any pending byte request; the byte
          // callback, if still set, is not called.
          bitmapRequested.set(false);
          byteRequested.set(false);
          this.bitmapCallback.onBitmapFrame(bmp, frame.getRotation(), "");
          this.bitmapCallback = null;
        }
      }
    }
    busy.set(false);
  }

  public void requestBitmap(BitmapFrameCallback callback) {
    this.bitmapCallback = callback;
    bitmapRequested.set(true);
  }

  public void requestBytes(ByteFrameCallback callback) {
    this.byteCallback = callback;
    byteRequested.set(true);
  }

  public interface BitmapFrameCallback {
    void onBitmapFrame(Bitmap bmp, int angle, String position);
  }

  public interface ByteFrameCallback {
    void onByteFrame(byte[] bytes, int angle, String position);
  }
}
