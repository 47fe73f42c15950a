// Stands in for jPCT-AE's Loader: reads text, and reads a 3DS stream whole into one object.
package com.threed.jpct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * load3DS drains the stream and returns one empty object whatever it holds, ignoring scale;
 * jPCT-AE parses the 3DS meshes.
 */
public class Loader {
    private static byte[] read(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    public static String loadTextFile(InputStream in) {
        return new String(read(in), StandardCharsets.UTF_8);
    }

    public static Object3D[] load3DS(InputStream in, float scale) {
        read(in);
        return new Object3D[] {new Object3D(1)};
    }
}
