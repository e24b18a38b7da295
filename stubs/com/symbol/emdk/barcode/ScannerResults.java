// Device stand-in for Zebra EMDK's ScannerResults (com.symbol.emdk.barcode): the outcome of a read.
package com.symbol.emdk.barcode;

/**
 * Only SUCCESS here; EMDK also has failure results.
 */
public enum ScannerResults { SUCCESS }
