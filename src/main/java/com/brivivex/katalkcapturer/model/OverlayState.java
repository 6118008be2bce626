/*
 * Holds one mutable flag, canDraw, set when the object is built.
 */
package com.brivivex.katalkcapturer.model;

public class OverlayState {
    public boolean canDraw;

    public OverlayState(boolean canDraw) {
        this.canDraw = canDraw;
    }
}
