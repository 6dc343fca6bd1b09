/*
 * The proxy owns one Access made from the given BitMatrix and forwards each call to it. Callers
 * outside zxing's package thus get the estimate without subclassing Detector themselves.
 */
package com.ixtavan.umgzh.dal.util;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.Detector;

/**
 * Opens zxing's protected QR module size estimate (from the three finder pattern centres).
 */
public class DetectorProxy {

    private final Access detector;

    public DetectorProxy(BitMatrix image) {
        this.detector = new Access(image);
    }

    public float calculateModuleSize(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft) {
        return detector.moduleSize(topLeft, topRight, bottomLeft);
    }

    /**
     * Protected members are reachable only from subclasses, hence this private nested subclass.
     */
    private static class Access extends Detector {
        Access(BitMatrix image) {
            super(image);
        }

        float moduleSize(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft) {
            return calculateModuleSize(topLeft, topRight, bottomLeft);
        }
    }
}
