package com.ixtavan.umgzh.dal.util;

/**
 * Scene ids of the temporary QR codes this platform makes: id + BASE, so they are non-zero as WeChat
 * wants and are told apart from other scenes (permanent codes use 1..100000).
 */
public class QrCodeGenerateUtil {

    private static final int BASE = 1000000000;

    public static Integer encodeSceneId(int id) {
        return BASE + id;
    }

    public static Integer decodeSceneId(Integer sceneId) {
        return sceneId - BASE;
    }

    public static boolean judgeSceneid(Integer sceneId) {
        return sceneId != null && sceneId >= BASE;
    }
}
