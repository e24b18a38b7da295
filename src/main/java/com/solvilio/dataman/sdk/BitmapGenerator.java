/*
 * Builds the file in memory in one pass. The row size, data offset and total size are computed
 * first, because the file header, which comes first, holds them. The file header, the 40-byte info
 * header, the palette when greyscale is set, and the pixel rows then follow in that order.
 * writeInt and writeShort emit each header field little-endian.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Writes a bitmap as a Windows BMP file: 8-bit grey levels with a grey palette when greyscale is
 * set, otherwise 24-bit colour. Rows are stored bottom-up, each padded to 4 bytes.
 */
class BitmapGenerator {

    static byte[] generateBitmap(Bitmap bitmap, boolean greyscale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerPixel = greyscale ? 1 : 3;
        // Rows round up to a multiple of 4 bytes: width 5 in colour gives (15 + 3) & ~3 = 16
        // bytes, and in grey gives (5 + 3) & ~3 = 8.
        int rowSize = (width * bytesPerPixel + 3) & ~3;
        int paletteSize = greyscale ? 256 * 4 : 0;
        // 14 bytes of file header and 40 of info header, plus 1024 for a 256-entry palette: 1078
        // in grey, 54 in colour.
        int dataOffset = 14 + 40 + paletteSize;
        int fileSize = dataOffset + rowSize * height;

        ByteArrayOutputStream out = new ByteArrayOutputStream(fileSize);
        // File header
        out.write('B');
        out.write('M');
        writeInt(out, fileSize);
        writeInt(out, 0);
        writeInt(out, dataOffset);
        // Info header
        writeInt(out, 40);
        writeInt(out, width);
        // A positive height marks bottom-up rows, which is why the pixel loop starts at the last
        // row.
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, bytesPerPixel * 8);
        writeInt(out, 0);
        writeInt(out, rowSize * height);
        // Horizontal and vertical resolution fields, in pixels per metre.
        writeInt(out, 2835);
        writeInt(out, 2835);
        writeInt(out, greyscale ? 256 : 0);
        writeInt(out, 0);
        if (greyscale) {
            for (int i = 0; i < 256; i++) {
                // Entry i holds blue, green and red all equal to i plus a reserved zero, so each
                // pixel byte is its own grey level.
                out.write(i);
                out.write(i);
                out.write(i);
                out.write(0);
            }
        }

        int[] row = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int written = 0;
            for (int pixel : row) {
                if (greyscale) {
                    // Luma weights 299, 587 and 114 sum to 1000, so white (255, 255, 255) stays
                    // 255 and the result never exceeds a byte.
                    out.write((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
                    written += 1;
                } else {
                    // BMP stores colour pixels in blue, green, red order.
                    out.write(Color.blue(pixel));
                    out.write(Color.green(pixel));
                    out.write(Color.red(pixel));
                    written += 3;
                }
            }
            for (; written < rowSize; written++) out.write(0);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift emits the next
        // byte, lowest first.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
