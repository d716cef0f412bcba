package app.database;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    /**
     * Compute MD5 checksum of string after appending device id
     * @param string String to be hashed
     * @return MD5 checksum string
     */
    public static String hashWithDeviceId(String string) {
        string += DeviceId.getDeviceId();
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = string.getBytes(Charset.forName("US-ASCII"));
            // The length in chars equals the byte count because US-ASCII encodes one byte per
            // char.
            digester.update(bytes, 0, string.length());
            bytes = digester.digest();

            BigInteger bi = new BigInteger(1, bytes);
            // The output is padded to twice the digest length, so 16 bytes give 32 lowercase hex
            // characters and keep the leading zeros BigInteger drops.
            return String.format("%0" + (bytes.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
