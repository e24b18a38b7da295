// Replacement of Firebase ML Vision's barcode detector (not served by any registry): decodes the frame with zxing.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes at once, on the calling thread; the task's listeners run on the main thread, as
 * Firebase's do. A frame with no barcode of the set formats gives an empty list, a frame that
 * doesn't match its metadata a failed task.
 */
public class FirebaseVisionBarcodeDetector implements Closeable {
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, options.getFormats());
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()));
            // At most one barcode per frame here; Firebase can return several.
            Result result = new MultiFormatReader().decode(bitmap, mHints);
            barcodes.add(new FirebaseVisionBarcode(result));
        } catch (ReaderException e) {
            // nothing readable in this frame
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    /** Nothing is held between frames, so there is nothing to release. */
    @Override
    public void close() {
    }
}
