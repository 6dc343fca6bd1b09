package com.ixtavan.umgzh.dal.util.aes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ixtavan.umgzh.dal.util.XmlParseUtils;

/**
 * Checks and decrypts the messages the WeChat platform pushes, encrypted with the platform's
 * encodingAesKey for the component appId.
 */
public class WXBizMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) {
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.appId = appId;
    }

    /**
     * Verifies msgSignature over the Encrypt element of postData and answers the decrypted message XML.
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String postData) throws AesException {
        Map<String, String> post = XmlParseUtils.parseXml(postData);
        String encrypt = post == null ? null : post.get("Encrypt");
        if (encrypt == null) {
            throw new AesException("no Encrypt element", null);
        }
        if (!signature(timestamp, nonce, encrypt).equals(msgSignature)) {
            throw new AesException("wrong msg_signature", null);
        }
        String xml;
        String fromAppId;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypt));
            int end = plain.length - (plain[plain.length - 1] & 0xff);
            int length = ByteBuffer.wrap(plain, 16, 4).getInt();
            xml = new String(plain, 20, length, StandardCharsets.UTF_8);
            fromAppId = new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AesException("decrypt failed", e);
        }
        if (!fromAppId.equals(appId)) {
            throw new AesException("wrong appId " + fromAppId, null);
        }
        return xml;
    }

    private String signature(String timestamp, String nonce, String encrypt) throws AesException {
        try {
            String[] parts = {token, timestamp, nonce, encrypt};
            Arrays.sort(parts);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AesException("signature failed", e);
        }
    }
}
