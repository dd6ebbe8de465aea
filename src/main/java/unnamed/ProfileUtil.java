package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a whole text resource (map, skin and honor configs).
 */
public final class ProfileUtil {

    /**
     * Returns the resource as a String, decoded as UTF-8 when utf8 is true and with the default
     * encoding otherwise. A missing or unreadable resource gives null; nothing is thrown.
     */
    public static String readText(String path, boolean utf8) {
        InputStream stream = null;
        try {
            stream = ProfileUtil.class.getResourceAsStream(path);
            if (stream == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            return utf8 ? new String(data, "UTF-8") : new String(data);
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}
