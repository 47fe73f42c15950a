// Stands in for jPCT-AE's TextureManager: textures by name, each with a lasting id.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * addTexture silently replaces a texture under a name already used, where jPCT-AE throws and wants
 * replaceTexture.
 */
public class TextureManager {
    private static final TextureManager instance = new TextureManager();
    private final Map<String, Texture> textures = new HashMap<String, Texture>();
    private final List<String> ids = new ArrayList<String>();

    public static TextureManager getInstance() {
        return instance;
    }

    public void addTexture(String name, Texture t) {
        textures.put(name, t);
        if (!ids.contains(name)) ids.add(name);
    }

    public Texture getTexture(String name) {
        return textures.get(name);
    }

    /** -1 for a name that holds no texture. */
    public int getTextureID(String name) {
        return textures.containsKey(name) ? ids.indexOf(name) : -1;
    }

    String getNameByID(int id) {
        return id < 0 || id >= ids.size() ? null : ids.get(id);
    }

    public void flush() {
        textures.clear();
        ids.clear();
    }
}
