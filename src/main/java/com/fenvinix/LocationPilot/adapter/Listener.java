package com.fenvinix.LocationPilot.adapter;

/** Callbacks of the barcode scanner. */
public interface Listener {
    void onClose();

    void onBarcodeScanned(String barcode);
}
