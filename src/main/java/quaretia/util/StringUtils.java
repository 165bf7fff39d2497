/*
 * Static string helpers: turning fullwidth digits into ASCII digits, emptiness and blankness tests
 * that accept null, and hex MD5 and SHA-1 digests. Both hash methods follow the same steps: a null
 * input logs a warning and returns null, the string's bytes are digested, and each digest byte is
 * written as two lowercase hex digits.
 */
package quaretia.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static final String BLANK_CHARACTER = " ";
    public static final String NULL_CHARACTER = "";

    /**
     * 转换成半角数字
     */
    public static String convertFullNumToHelfNum(String str) {
        // The range U+FF10 to U+FF19 holds the ten fullwidth digits; fullwidth letters and all
        // other characters are left unchanged.
        char numFullStart = 0xFF10;
        char numFullEnd = 0xFF19;

        // A null str makes this constructor throw NullPointerException, so callers must pass a
        // non-null string.
        StringBuilder sb = new StringBuilder(str);
        for (int i=0; i<sb.length(); ++i) {
            char charAt = sb.charAt(i);
            if (charAt < numFullStart
                    || charAt > numFullEnd) {

                // 不在全角数字范围，直接跳过
                continue;
            }
            // Subtracting 0xFEE0 maps each fullwidth digit to its ASCII digit, e.g. U+FF15 minus
            // 0xFEE0 gives 0x35, the character '5'.
            char replaceChar = (char)(charAt - 0xFEE0);
            sb.setCharAt(i, replaceChar);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String str) {
        // Only null and the zero-length string count as empty; a string holding one space is not
        // empty.
        return str == null || NULL_CHARACTER.equals(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Null, the empty string, or a string of only whitespace counts as blank.
        return str == null || NULL_CHARACTER.equals(str.trim());
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Calculate MD5 hashtag to a string
     *
     * @param   [string]
     * return   [string of MD5]
     */
    public static String getMD5Hash(String string) {
        if (string == null) {
            Log.w("Quaretia", "can't get MD5 hash as input string is null");
            return null;
        }
        MessageDigest messageDigestMD5;
        try {
            // An unavailable algorithm also yields null, so callers see null for both a null input
            // and a missing digest.
            messageDigestMD5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // The digest covers the bytes of getBytes() in the platform default charset.
        messageDigestMD5.update(string.getBytes());
        byte[] stringByte = messageDigestMD5.digest();
        StringBuffer stringHexValue = new StringBuffer();
        // Each byte is masked to 0..255 and padded to two digits, e.g. byte -1 gives ff and byte
        // 10 gives 0a; MD5's 16 bytes make 32 characters.
        for (byte item : stringByte) {
            // change byte to unsigned value
            String temp = Integer.toHexString(item & 0xFF);
            // append 0 to fill two digits
            while (temp.length() < 2) {
                temp = "0" + temp;
            }
            stringHexValue.append(temp);
        }
        return stringHexValue.toString();
    }

    /**
     * Calculate SHA1 hashtag to a string
     *
     * @param string
     *            [string]
     * @return [string of SHA1]
     */
    public static String getSHA1Hash(String string) {
        if (string == null) {
            Log.w("Quaretia", "can't get SHA1 hash as input string is null");
            return null;
        }
        final String MAC_NAME = "SHA1";
        MessageDigest messageDigestSHA1;
        try {
            messageDigestSHA1 = MessageDigest.getInstance(MAC_NAME);
        } catch (NoSuchAlgorithmException e) {
            // Unlike the MD5 path, this failure returns null without printing a stack trace.
            return null;
        }
        messageDigestSHA1.update(string.getBytes());
        // SHA-1 gives 20 bytes, so the hex string is 40 characters long.
        byte[] stringByte = messageDigestSHA1.digest();
        StringBuffer stringHexValue = new StringBuffer();
        for (byte item : stringByte) {
            // change byte to unsigned value
            String temp = Integer.toHexString(item & 0xFF);
            // append 0 to fill two digits
            while (temp.length() < 2) {
                temp = "0" + temp;
            }
            stringHexValue.append(temp);
        }
        return stringHexValue.toString();
    }

}
