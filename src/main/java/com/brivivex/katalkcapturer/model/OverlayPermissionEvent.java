package com.brivivex.katalkcapturer.model;

/**
 * Posted on EventBus when the overlay permission comes back from the system settings screen.
 */
public class OverlayPermissionEvent {
    public final boolean granted;

    public OverlayPermissionEvent(boolean granted) {
        this.granted = granted;
    }
}
