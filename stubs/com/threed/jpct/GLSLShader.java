// Stands in for jPCT-AE's GLSLShader: keeps the uniforms last set; compiles nothing.
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class GLSLShader {
    public final Map<String, Object> uniforms = new HashMap<String, Object>();

    public GLSLShader(String vertexSource, String fragmentSource) {}

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    public void setUniform(String name, int value) {
        uniforms.put(name, value);
    }

    public void setUniform(String name, float[] value) {
        uniforms.put(name, value.clone());
    }
}
