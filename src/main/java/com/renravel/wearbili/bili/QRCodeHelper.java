/*
 * Turns a string into a square, black and white QR code bitmap of the requested pixel size, using
 * ZXing to build the module matrix.
 */
package com.renravel.wearbili.bili;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** 二维码工具。 */
public final class QRCodeHelper {
    QRCodeHelper() {
    }

    public static Bitmap generate(String content, int size) throws Exception {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
        // RGB_565 has no alpha channel, which opaque black and white pixels do not need; each of
        // the size × size pixels is copied from the matrix one at a time.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }
}
