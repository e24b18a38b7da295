// Replacement of Firebase ML Vision's detected barcode (not served by any registry), built from a zxing result.
package com.google.firebase.ml.vision.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FirebaseVisionBarcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_PDF417 = 2048;

    private final byte[] mRawBytes;

    FirebaseVisionBarcode(Result result) {
        mRawBytes = payload(result);
    }

    /** The barcode's byte payload. */
    public byte[] getRawBytes() {
        return mRawBytes;
    }

    static BarcodeFormat toZxing(int format) {
        switch (format) {
            case FORMAT_CODE_128: return BarcodeFormat.CODE_128;
            case FORMAT_CODE_39: return BarcodeFormat.CODE_39;
            case FORMAT_EAN_13: return BarcodeFormat.EAN_13;
            case FORMAT_EAN_8: return BarcodeFormat.EAN_8;
            case FORMAT_QR_CODE: return BarcodeFormat.QR_CODE;
            case FORMAT_PDF417: return BarcodeFormat.PDF_417;
            // Formats not listed above throw here, though Firebase accepts more.
            default: throw new IllegalArgumentException("Unsupported barcode format " + format);
        }
    }

    /**
     * The bytes of the byte-mode segments when zxing reports them (QR code), else the text as
     * ISO-8859-1 (PDF417 decodes binary data to one character per byte), or UTF-8 beyond that range.
     */
    @SuppressWarnings("unchecked")
    private static byte[] payload(Result result) {
        Object segments = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] segment : (List<byte[]>) segments) out.write(segment, 0, segment.length);
            return out.toByteArray();
        }
        String text = result.getText();
        return StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)
                ? text.getBytes(StandardCharsets.ISO_8859_1) : text.getBytes(StandardCharsets.UTF_8);
    }
}
