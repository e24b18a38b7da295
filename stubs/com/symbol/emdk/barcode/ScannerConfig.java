// Device stand-in for Zebra EMDK's ScannerConfig (com.symbol.emdk.barcode): the scanner's decoder settings.
package com.symbol.emdk.barcode;

public class ScannerConfig {
    public static class Decoder {
        public boolean enabled;
    }

    /**
     * Four decoders only; EMDK has many more.
     */
    public static class DecoderParams {
        public final Decoder ean8 = new Decoder();
        public final Decoder ean13 = new Decoder();
        public final Decoder code39 = new Decoder();
        public final Decoder code128 = new Decoder();
    }

    public final DecoderParams decoderParams = new DecoderParams();
}
