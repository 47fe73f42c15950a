// Stands in for jPCT-AE's IRenderHook: called around the drawing of an object.
package com.threed.jpct;

public interface IRenderHook {
    void beforeRendering(int polyId);
    void afterRendering(int polyId);
    void setCurrentObject3D(Object3D obj);
    void setCurrentShader(GLSLShader shader);
    void setTransparency(float transparency);
    void onDispose();
    boolean repeatRendering();
}
