/*
 * Stand-in for the app's adlib keys (com.adlib.adviews), which are not part of this project: the
 * keys are empty, as the adlib stand-in loads no ad.
 */
package com.adlib.adviews;

public class AdAPIKeys {
    public static final String ADLIB = "";
    public static final String ADLIB_INTER = "";
}
