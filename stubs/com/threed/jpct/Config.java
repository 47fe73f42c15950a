// Stands in for jPCT-AE's Config: the engine's global switches.
package com.threed.jpct;

public class Config {
    public static boolean useVBO = true;
}
