package ch.lorleto.cr7_01.content;

import android.graphics.Rect;
import android.view.View;

/**
 * Interface for all scalable content elements of the folio view.
 */
public interface IScalableContent
{
    /**
     * 1.0 means unscaled, and CrossfadeView starts its viewport scale at this value.
     */
    float DEFAULT_SCALING_FACTOR = 1.0f;

    View getView();
    void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean forceUpdate);
    void setViewportWhenScaled(Rect viewport, boolean forceUpdate);
}
