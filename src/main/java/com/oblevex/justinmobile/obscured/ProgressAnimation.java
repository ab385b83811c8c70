/*
 * Animation that drives a ProgressBar linearly from one value to another instead of transforming a
 * view.
 */
package com.oblevex.justinmobile.obscured;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {

    private ProgressBar progressBar;

    private float from;
    private float  to;
    
    public ProgressAnimation(ProgressBar progressBar, float fromProgress, float toProgress) {
        super();
        this.progressBar = progressBar;
        this.from = fromProgress;
        this.to = toProgress;

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Progress is interpolated and truncated to int; going from 20 to 80, time 0.5 sets 50.
        float progress = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int)progress);
    }

}
