/*
 * Checks WXBizMsgCrypt.decryptMsg against pushes built independently in the test. Each payload is
 * AES-256-CBC encrypted with the key as the IV source and signed with SHA-1 over the sorted token,
 * timestamp, nonce and ciphertext. A correct push decrypts to its XML; a signature over a
 * different timestamp, or a payload carrying another app id, must throw AesException.
 */
package com.ixtavan.umgzh.dal.util.aes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class WXBizMsgCryptTest {

    /**
     * 43 Base64 characters; adding one "=" gives 44, which decode to a 32-byte AES-256 key.
     */
    private static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    private static final String MSG = "<xml><InfoType><![CDATA[component_verify_ticket]]></InfoType></xml>";
    /**
     * Token "tok" and app id "wxcomponent" must match what encrypt and sign use below for
     * decryption to succeed.
     */
    private final WXBizMsgCrypt crypt = new WXBizMsgCrypt("tok", KEY, "wxcomponent");

    /** The push as WeChat builds it: random 16 bytes, length, message, appId, PKCS#7 to 32. */
    private static String encrypt(String msg, String appId) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
        // The 16 leading bytes are all zero here; decryptMsg is expected to skip them whatever
        // they hold.
        plain.write(new byte[16]);
        plain.write(ByteBuffer.allocate(4).putInt(body.length).array());
        plain.write(body);
        plain.write(appId.getBytes(StandardCharsets.UTF_8));
        // Padding is always 1 to 32 bytes. For MSG (67 bytes) and "wxcomponent" (11), the plain
        // text is 16+4+67+11 = 98 bytes, 98 % 32 = 2, so 30 bytes of value 30 give 128.
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        byte[] key = Base64.getDecoder().decode(KEY + "=");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is the first 16 bytes of the key itself.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
    }

    private static String sign(String... parts) throws Exception {
        // Parts are sorted lexically before joining, so the order of the arguments does not
        // matter.
        Arrays.sort(parts);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes()));
    }

    @Test
    public void decryptsSignedPushAndRejectsWrongSignatureOrAppId() throws Exception {
        String enc = encrypt(MSG, "wxcomponent");
        String post = "<xml><AppId>wxcomponent</AppId><Encrypt><![CDATA[" + enc + "]]></Encrypt></xml>";
        assertEquals(MSG, crypt.decryptMsg(sign("tok", "1700000000", "n1", enc), "1700000000", "n1", post));
        // The signature covers timestamp 1700000001 but 1700000000 is passed, so verification must
        // fail.
        assertThrows(AesException.class, () -> crypt.decryptMsg(sign("tok", "1700000001", "n1", enc), "1700000000", "n1", post));

        String other = encrypt(MSG, "wxother");
        // Signed correctly, but the decrypted app id is wxother. This post also has no AppId
        // element and no CDATA around the ciphertext.
        String otherPost = "<xml><Encrypt>" + other + "</Encrypt></xml>";
        assertThrows(AesException.class, () -> crypt.decryptMsg(sign("tok", "1700000000", "n1", other), "1700000000", "n1", otherPost));
    }
}
