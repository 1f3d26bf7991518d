/*
 * Turns a string into gzip-compressed UTF-8 bytes encoded as Base64 text, and turns such text back
 * into the string; each public method wraps a private byte-level one.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    public static String compressStr(String str) throws IOException {
        byte[] compressed = compress(str);
        return compressed == null ? null : Base64.getEncoder().encodeToString(compressed);
    }

    private static byte[] compress(String str) throws IOException {
        // Null or empty input yields null rather than an encoded empty gzip stream, so
        // compressStr("") returns null and the round trip does not give back "".
        if (str == null || str.length() == 0) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this try block writes its trailer before
        // toByteArray reads the buffer; reading the buffer first would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    public static String decompressStr(String dtext) throws IOException {
        return decompress(Base64.getDecoder().decode(dtext));
    }

    private static String decompress(byte[] compressed) throws IOException {
        // An empty Base64 string decodes to a zero-length array, so decompressStr("") returns
        // null.
        if (compressed == null || compressed.length == 0) {
            return null;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        try (GZIPInputStream gis = new GZIPInputStream(bis);
             BufferedReader br = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int len;
            while ((len = br.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        }
    }

}
