/*
 * Carries the outcome of a crop: the cropped bitmap, the four edges of the crop rectangle and
 * whether the image was mirrored. Values are set once in the constructor and only read afterwards.
 * Each edge may be null, so callers must check before unboxing.
 */
package app.crop.result;

import android.graphics.Bitmap;

import org.jetbrains.annotations.Nullable;

public final class CropResult {
  @Nullable
  private Bitmap bitmap;
  @Nullable
  private Integer left;
  @Nullable
  private Integer top;
  @Nullable
  private Integer right;
  @Nullable
  private Integer bottom;
  /**
   * A plain boolean, so it always has a value, unlike the nullable edges.
   */
  private boolean mirrored;

  /**
   * The documentName argument is accepted but not kept.
   */
  public CropResult(
      @Nullable Bitmap bitmap,
      @Nullable String documentName,
      @Nullable Integer left,
      @Nullable Integer top,
      @Nullable Integer right,
      @Nullable Integer bottom,
      boolean mirrored
  ) {
    this.bitmap = bitmap;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.mirrored = mirrored;
  }

  @Nullable
  public final Bitmap getBitmap() {
    return this.bitmap;
  }

  @Nullable
  public final Integer getLeft() {
    return this.left;
  }

  @Nullable
  public final Integer getTop() {
    return this.top;
  }

  @Nullable
  public final Integer getRight() {
    return this.right;
  }

  @Nullable
  public final Integer getBottom() {
    return this.bottom;
  }

  public final boolean isMirrored() {
    return this.mirrored;
  }
}
