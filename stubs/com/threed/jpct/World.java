// Stands in for jPCT-AE's World: holds objects, the camera and the ambient light. draw() runs the render hooks
// of the visible objects, as the engine does around each object it draws; nothing is drawn.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class World {
    private final List<Object3D> objects = new ArrayList<Object3D>();
    private Camera camera = new Camera();
    private final int[] ambient = new int[3];
    private int drawCount;

    public void addObject(Object3D o) {
        objects.add(o);
    }

    public void addObjects(Object3D[] os) {
        for (Object3D o : os) addObject(o);
    }

    public void removeObject(Object3D o) {
        objects.remove(o);
    }

    public List<Object3D> getObjects() {
        return objects;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCameraTo(Camera c) {
        camera = c;
    }

    public void setAmbientLight(int r, int g, int b) {
        ambient[0] = r;
        ambient[1] = g;
        ambient[2] = b;
    }

    public int[] getAmbientLight() {
        return ambient.clone();
    }

    public void setFogging(int mode) {}

    public void setFogParameters(float distance, float r, float g, float b) {}

    public void compileAllObjects() {}

    public void renderScene(FrameBuffer fb) {}

    public void draw(FrameBuffer fb) {
        for (Object3D o : new ArrayList<Object3D>(objects)) {
            IRenderHook hook = o.getRenderHook();
            if (!o.getVisibility() || hook == null) continue;
            hook.setCurrentObject3D(o);
            hook.beforeRendering(0);
            hook.afterRendering(0);
        }
        drawCount++;
    }

    /** How many times the world has been drawn. */
    public int getDrawCount() {
        return drawCount;
    }
}
