/*
 * Fixed answers for after a QR scanner result: release the scanner lease, and don't start the
 * claim right away.
 */
package com.example.myapplication;

final class DoorPairingQrScanPolicy {
    private DoorPairingQrScanPolicy() {
    }

    static boolean shouldReleaseScannerLeaseAfterScannerResult() {
        return true;
    }

    static boolean shouldStartClaimImmediatelyAfterScannerResult() {
        return false;
    }
}
