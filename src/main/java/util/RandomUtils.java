/*
 * Two unrelated static helpers. createQrCode renders text into a QR bitmap with ZXing and maps
 * each module to one of the theme's two colours. checkPermission forwards to ContextCompat.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import app.ui.Theme;

/** QR codes of invite links, and the permission check of the connect path. */
public final class RandomUtils {

    private RandomUtils() {
    }

    /**
     * A square QR code of sizePx pixels: theme.foreground modules on theme.background, with a
     * one-module quiet zone.
     */
    public static Bitmap createQrCode(Context context, String text, int sizePx, Theme theme) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text encode correctly, and MARGIN 1 narrows ZXing's default quiet
        // zone of four modules to one.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // sizePx is only a request. ZXing scales modules by whole pixels and pads, and if the
            // code needs more modules than fit, the matrix comes out larger than sizePx.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        } catch (WriterException ex) {
            // An encoding failure, such as text too long for any QR version, is rethrown
            // unchecked, so callers need no try block.
            throw new IllegalArgumentException(ex);
        }
        // For that reason the bitmap's size is taken from the matrix, not from sizePx.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order, index y * width + x, matches setPixels with stride width.
                pixels[y * width + x] = matrix.get(x, y) ? theme.foreground : theme.background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
