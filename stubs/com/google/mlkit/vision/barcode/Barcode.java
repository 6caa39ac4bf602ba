// Stand-in for ML Kit barcode scanning (com.google.mlkit): its detector is native code, which cannot
// run on the JVM. A barcode found in an image.
package com.google.mlkit.vision.barcode;

public final class Barcode {
    private final String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        return "Barcode{rawValue=" + rawValue + "}";
    }
}
