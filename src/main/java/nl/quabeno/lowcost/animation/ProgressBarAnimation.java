/*
 * An Animation that moves a ProgressBar from the progress it had at construction to a target
 * value. It runs linearly over a default of 500 ms.
 */
package nl.quabeno.lowcost.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Animates a progress bar
 */
public class ProgressBarAnimation extends Animation {
	private ProgressBar view;
	final static String logTag = "ProgressBarAnimation";
	private int target;
	private int start;
	private final static long defaultDuration = 500;
	
	/**
	 * Constructor
	 * @param v the view to animate
	 * @param to target value
	 */
	public ProgressBarAnimation(ProgressBar v, int to) {
		this.view = v;
		this.target = to;
		// The start value is captured here, so the animation should be created just before it
		// runs. Any progress set in between is jumped over.
		this.start = v.getProgress();
		this.setDuration(defaultDuration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, with start 20 and target 80, an interpolatedTime of 0.5 gives 20 + 60 × 0.5
		// = 50.
		view.setProgress((int)(start + (target-start)*interpolatedTime));
	}

	@Override
	protected void ensureInterpolator() {
		this.setInterpolator(new LinearInterpolator());
	}

	@Override
	public boolean willChangeBounds() {
		// Only the progress value changes, not the view's size or position.
		return false;
	}

}
