/*
 * Runnable that starts a stored animation on a view when run, holding the view only weakly.
 */
package com.mivorio.dev137436.app220709;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(View v, Animation anim) {
		viewRef = new WeakReference<View>(v);
		animation = anim;
	}
	
	@Override
	public final void run() {

		final View view = viewRef.get();
		// Skips the run if the view was collected, no animation was given, or the view is GONE.
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
		
	}

}
