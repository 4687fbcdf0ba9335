package com.peldaria.gamesdk.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 解密服务器返回的支付参数。data_secret 是 URL 编码的 Base64 文本，解码后仍是 Base64 文本，
 * 其内容为用服务端私钥分块加密的 JSON，这里用 SDK 的公钥分块解密。
 */
public class RsaUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * SDK 的 RSA 公钥（Base64 编码的 X.509）
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5kJ30uVcB6Oxu4p3as+o3u0d/9ycrh42XKhi/CV0/fIPx4BWdq/MlEreGWivReOP8BzCajETH+C8Zd7l17SbgOLadaKz1yx6q4TGeKnQi2WIPb1i6Rym5KDEi5gJvUeUBOnFXSa0WJwlfQoisq5PnnzSvR4srhvqtXSxncePYzVSxe+Hg3djOZaAnA/xh2o6UKaAcKT61cHd5C7jW7FqjZwN7U7ulS/s4Tb+I+U0dZCmQZHOUbzxQnRTxOPxqVZkmMNBoYlnp1KYDmmshiHXTtCC19EGHaUNNnrxJNQsj9krp4iFD01CX/88Mja+H2puaWqf/oQ3FsQuL92FIOftDQIDAQAB";

    /**
     * 去掉字段的 URL 编码，返回 Base64 文本
     */
    public static String decodeValue(String raw) throws Exception {
        return URLDecoder.decode(raw, "UTF-8");
    }

    /**
     * Base64 解码
     */
    public static byte[] parseValue(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * 用公钥分块解密，返回 UTF-8 文本
     *
     * @param secretValue Base64 编码的密文
     */
    public static String decrypt(String secretValue) throws Exception {
        byte[] encrypted = parseValue(secretValue);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(parseValue(PUBLIC_KEY)));
        // Each encrypted block is as long as the key's modulus.
        int blockSize = ((RSAPublicKey) publicKey).getModulus().bitLength() / 8;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < encrypted.length; offset += blockSize) {
            out.write(cipher.doFinal(encrypted, offset, Math.min(blockSize, encrypted.length - offset)));
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
