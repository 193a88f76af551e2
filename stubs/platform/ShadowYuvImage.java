/*
 * Stand-in for the device's native YUV-to-JPEG encoder behind android.graphics.YuvImage, which
 * Robolectric does not implement: NV21 is converted to ARGB and compressed through Bitmap.
 */
package platform;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {
  @Implementation
  protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
      int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
    // Only NV21 is encoded here, and YUY2 input gives false in this stub, unlike the platform
    // encoder behind YuvImage, which compresses both formats it accepts.
    if (format != ImageFormat.NV21) return false;
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int y = (yuv[offsets[0] + row * strides[0] + col] & 0xff) - 16;
        int vu = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2;
        int v = (yuv[vu] & 0xff) - 128;
        int u = (yuv[vu + 1] & 0xff) - 128;
        int r = clamp((298 * y + 409 * v + 128) >> 8);
        int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
        int b = clamp((298 * y + 516 * u + 128) >> 8);
        argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  private static int clamp(int c) {
    return Math.max(0, Math.min(255, c));
  }
}
