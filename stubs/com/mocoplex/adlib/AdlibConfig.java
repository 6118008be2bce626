/*
 * Stand-in for the adlib ad mediation SDK (com.mocoplex.adlib), which no registry serves: the
 * platforms bound here are never loaded, as the stand-in loads no ad.
 */
package com.mocoplex.adlib;

public class AdlibConfig {
    private static final AdlibConfig INSTANCE = new AdlibConfig();

    public static AdlibConfig getInstance() {
        return INSTANCE;
    }

    public void bindPlatform(String platform, String className) {
    }
}
