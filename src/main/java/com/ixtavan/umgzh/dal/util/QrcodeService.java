package com.ixtavan.umgzh.dal.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrcodeService {

    /**
     * The QR code in the image (result points: bottom-left, top-left, top-right), or null when none is found.
     */
    public static Result decode(BufferedImage image) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Draws front onto background in place, its top-left corner at (x, y).
     */
    public static void mergeImageV2(BufferedImage background, BufferedImage front, int x, int y) {
        Graphics2D graph = background.createGraphics();
        graph.drawImage(front, x, y, null);
        graph.dispose();
    }
}
