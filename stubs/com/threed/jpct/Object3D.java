// Stands in for jPCT-AE's Object3D: keeps a mesh's state (visibility, translation, rotation,
// texture, colour, shader, render hook, children) as the game sets it; draws nothing.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a mesh's state as the game sets it, with rotations summed per axis as plain angles where
 * jPCT-AE composes a rotation matrix. The array constructor keeps only the triangle count and
 * texture name, dropping the coordinates and uvs that jPCT-AE builds its mesh from. build,
 * setScale, setTransparency, setTransparencyMode, setCulling and setLighting change nothing here,
 * unlike the engine.
 */
public class Object3D {
    public static final int LIGHTING_NO_LIGHTS = 1;
    public static final int TRANSPARENCY_MODE_ADD = 1;

    private final int triangles;
    private boolean visible = true;
    private final SimpleVector translation = new SimpleVector();
    private final SimpleVector rotation = new SimpleVector();
    private String texture;
    private RGBColor additionalColor;
    private GLSLShader shader;
    private IRenderHook renderHook;
    private final List<Object3D> children = new ArrayList<Object3D>();

    public Object3D(int maxTriangles) {
        triangles = maxTriangles;
    }

    public Object3D(float[] coordinates, float[] uvs, int[] indices, int textureId) {
        triangles = indices.length / 3;
        texture = TextureManager.getInstance().getNameByID(textureId);
    }

    public Object3D cloneObject() {
        Object3D o = new Object3D(triangles);
        o.visible = visible;
        o.translation.set(translation);
        o.rotation.set(rotation);
        o.texture = texture;
        o.additionalColor = additionalColor;
        o.shader = shader;
        o.renderHook = renderHook;
        return o;
    }

    public void build() {}

    public void setVisibility(boolean v) {
        visible = v;
    }

    public boolean getVisibility() {
        return visible;
    }

    public void translate(float x, float y, float z) {
        translation.add(new SimpleVector(x, y, z));
    }

    public void translate(SimpleVector v) {
        translation.add(v);
    }

    public void clearTranslation() {
        translation.set(0, 0, 0);
    }

    public SimpleVector getTranslation() {
        return new SimpleVector(translation.x, translation.y, translation.z);
    }

    public void rotateX(float a) {
        rotation.x += a;
    }

    public void rotateY(float a) {
        rotation.y += a;
    }

    public void rotateZ(float a) {
        rotation.z += a;
    }

    public void clearRotation() {
        rotation.set(0, 0, 0);
    }

    /** The angles turned about x, y and z since the last clearRotation. */
    public SimpleVector getRotation() {
        return new SimpleVector(rotation.x, rotation.y, rotation.z);
    }

    public void setScale(float s) {}

    public void setTexture(String name) {
        texture = name;
    }

    /** The name of the texture in the TextureManager. */
    public String getTexture() {
        return texture;
    }

    public void setAdditionalColor(RGBColor c) {
        additionalColor = c;
    }

    public RGBColor getAdditionalColor() {
        return additionalColor;
    }

    public void setShader(GLSLShader s) {
        shader = s;
    }

    public GLSLShader getShader() {
        return shader;
    }

    public void setRenderHook(IRenderHook hook) {
        renderHook = hook;
    }

    public IRenderHook getRenderHook() {
        return renderHook;
    }

    public void setTransparency(int t) {}

    public void setTransparencyMode(int mode) {}

    public void setCulling(boolean culling) {}

    public void setLighting(int mode) {}

    public void addChild(Object3D child) {
        children.add(child);
    }

    public List<Object3D> getChildren() {
        return children;
    }
}
