package com.ixtavan.umgzh.dal.util;

import java.io.IOException;
import java.io.InputStream;

public class ControllerUtil {

    /**
     * Reads size bytes (fewer at end of stream); a negative size (length unknown) reads to the end.
     */
    public static byte[] readBytes(InputStream is, int size) throws IOException {
        return size < 0 ? is.readAllBytes() : is.readNBytes(size);
    }
}
