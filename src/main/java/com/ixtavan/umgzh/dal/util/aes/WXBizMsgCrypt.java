/*
 * decryptMsg first checks a SHA-1 signature over the sorted token, timestamp, nonce and
 * ciphertext. It then AES-CBC decrypts a frame of 16 random bytes, a 4-byte big-endian length, the
 * message and the sender appId, and rejects any other appId. encryptMsg builds the same frame,
 * pads it by hand and signs it with the same helper. The first 16 key bytes serve as the IV in
 * both directions.
 */
package com.ixtavan.umgzh.dal.util.aes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ixtavan.umgzh.dal.util.XmlParseUtils;

/**
 * Checks and decrypts the messages the WeChat platform pushes, and encrypts the replies, with the
 * platform's encodingAesKey for the component appId.
 */
public class WXBizMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) {
        this.token = token;
        // For a 43-character key, the added = completes the last Base64 group and gives 32 bytes,
        // which selects AES-256.
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.appId = appId;
    }

    /**
     * Verifies msgSignature over the Encrypt element of postData and answers the decrypted message XML.
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String postData) throws AesException {
        Map<String, String> post = XmlParseUtils.parseXml(postData);
        // Unparsable XML (a null map) and a missing Encrypt element end in the same exception.
        String encrypt = post == null ? null : post.get("Encrypt");
        if (encrypt == null) {
            throw new AesException("no Encrypt element", null);
        }
        // The signature is checked before any decryption, so a mismatched message never reaches
        // the cipher.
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
            // The last byte holds the pad count: with 64 plain bytes and a last byte of 12, end is
            // 52, where the appId stops.
            int end = plain.length - (plain[plain.length - 1] & 0xff);
            // Bytes 16 to 19, just after the random prefix, hold the message length.
            int length = ByteBuffer.wrap(plain, 16, 4).getInt();
            xml = new String(plain, 20, length, StandardCharsets.UTF_8);
            // The appId fills the gap between the message and the padding: with length 20 and end
            // 52, it is bytes 40 to 51.
            fromAppId = new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A malformed frame, such as a length that runs past the array, surfaces here with its
            // cause kept.
            throw new AesException("decrypt failed", e);
        }
        // Kept outside the try so that a wrong appId is reported as such and not wrapped as a
        // decrypt failure.
        if (!fromAppId.equals(appId)) {
            throw new AesException("wrong appId " + fromAppId, null);
        }
        return xml;
    }

    /**
     * Encrypts a passive reply and answers the XML the platform takes: Encrypt, MsgSignature, TimeStamp and Nonce.
     */
    public String encryptMsg(String replyMsg, String timestamp, String nonce) throws AesException {
        String encrypt;
        try {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            byte[] msg = replyMsg.getBytes(StandardCharsets.UTF_8);
            byte[] id = appId.getBytes(StandardCharsets.UTF_8);
            // The 20 counts the 16 random bytes and the 4-byte length.
            int length = 20 + msg.length + id.length;
            // Pads with 1 to 32 bytes, so a full block is added when length is already a multiple
            // of 32. Length 70 gives pad 26 and a 96-byte frame; length 64 gives pad 32.
            int pad = 32 - length % 32;
            // ByteBuffer writes the int big-endian by default, matching getInt in decryptMsg.
            ByteBuffer plain = ByteBuffer.allocate(length + pad).put(random).putInt(msg.length).put(msg).put(id);
            while (plain.hasRemaining()) {
                // Every pad byte holds the pad count, which decryptMsg reads back from the last
                // byte.
                plain.put((byte) pad);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            encrypt = Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
        } catch (Exception e) {
            throw new AesException("encrypt failed", e);
        }
        // The signature covers the Base64 text, the same value decryptMsg checks on the way in.
        return "<xml><Encrypt><![CDATA[" + encrypt + "]]></Encrypt><MsgSignature><![CDATA[" + signature(timestamp, nonce, encrypt)
                + "]]></MsgSignature><TimeStamp>" + timestamp + "</TimeStamp><Nonce><![CDATA[" + nonce + "]]></Nonce></xml>";
    }

    private String signature(String timestamp, String nonce, String encrypt) throws AesException {
        try {
            String[] parts = {token, timestamp, nonce, encrypt};
            // Sorting fixes the join order, so both sides hash the same string whatever order the
            // arguments came in.
            Arrays.sort(parts);
            // HexFormat.of gives lowercase digits, so msgSignature matches only in lowercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AesException("signature failed", e);
        }
    }
}
