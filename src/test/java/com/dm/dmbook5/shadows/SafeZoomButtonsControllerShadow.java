/*
 * A Robolectric shadow for ZoomButtonsController that turns its setters into no-ops and keeps
 * visibility in its own field, so isVisible returns what setVisible last set.
 */
package com.dm.dmbook5.shadows;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ShadowZoomButtonsController skips the real constructor, so mControls/mContainer stay null
 * and osmdroid's MapView.setBuiltInZoomControls(true) -> checkZoomButtons() -> setZoomInEnabled() throws a
 * NullPointerException. Make the calls that touch those fields no-ops.
 */
@Implements(ZoomButtonsController.class)
public class SafeZoomButtonsControllerShadow extends ShadowZoomButtonsController {
    /**
     * False until setVisible(true) is called.
     */
    private boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {}

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {}

    @Implementation
    protected void setZoomSpeed(long speed) {}

    @Implementation
    protected void setFocusable(boolean focusable) {}

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
