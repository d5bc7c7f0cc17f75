/*
 * Animates a view open or shut by running a layout-height tween and an alpha fade together through
 * NineOldAndroids animators. expand and collapse first look up the view's running animation in the
 * weak map. A running animation of the same direction is returned unchanged, and an opposite one
 * is cancelled. Otherwise a new wrapper is registered, started and removed from the map when it
 * ends. Each wrapper owns one AnimatorSet that its subclass constructor fills before start is
 * called.
 */
package org.zalnevex.taxi.driver.utils;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ExpandCollapseAnimations {
	// Animation currently running for each view, so a new request can reuse or cancel it
	private static final WeakHashMap<View, WeakReference<AnimatorWrapper>> runningAnimations =
			new WeakHashMap<View, WeakReference<AnimatorWrapper>>();

	public static Animator collapse(View view) {
		return collapse(view, 250);
	}

	public static Animator collapse(final View view, int duration) {
		AnimatorSet result = null;

		// Collapsing a view that is already GONE starts nothing and returns null.
		if (view.getVisibility() != View.GONE) {
			WeakReference<AnimatorWrapper> wrapperRef = runningAnimations.get(view);

			if (wrapperRef != null) {
				AnimatorWrapper wrapper = wrapperRef.get();

				if (wrapper != null) {
					if (wrapper instanceof CollapseAnimator) {
						return wrapper.getAnimatorSet();
					} else {
						wrapper.cancel();
					}
				}
			}

			AnimatorWrapper wrapper = new CollapseAnimator(view, duration);

			wrapper.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					runningAnimations.remove(view);
				}
			});

			// The view is registered only after the opposite animation is cancelled, because
			// cancelling ends that set and its end listener removes the view's entry.
			runningAnimations.put(view, new WeakReference<AnimatorWrapper>(wrapper));

			wrapper.start();

			result = wrapper.getAnimatorSet();
		}

		return result;
	}

	public static Animator expand(View view) {
		return expand(view, 250);
	}

	public static Animator expand(final View view, int duration) {
		AnimatorSet result = null;
		AnimatorWrapper wrapper = null;

		WeakReference<AnimatorWrapper> wrapperRef = runningAnimations.get(view);

		if (wrapperRef != null) {
			wrapper = wrapperRef.get();

			if (wrapper != null) {
				if (wrapper instanceof ExpandAnimator) {
					return wrapper.getAnimatorSet();
				} else {
					wrapper.cancel();
				}
			}
		}

		// A non-null wrapper here can only be a cancelled collapse, since a running expand
		// returned earlier, so the view reopens. A visible view with no running animation gets
		// null.
		if (view.getVisibility() != View.VISIBLE || wrapper != null) {
			wrapper = new ExpandAnimator(view, duration);

			wrapper.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					runningAnimations.remove(view);
				}
			});

			runningAnimations.put(view, new WeakReference<AnimatorWrapper>(wrapper));

			wrapper.start();

			result = wrapper.getAnimatorSet();
		}

		return result;
	}

	/**
	 * Lets the map hold either direction behind one type, while instanceof tells expand and
	 * collapse apart.
	 */
	private static class AnimatorWrapper {
		protected AnimatorSet animatorSet = new AnimatorSet();

		public AnimatorWrapper() {}

		public AnimatorSet getAnimatorSet() {
			return animatorSet;
		}

		public void addListener(Animator.AnimatorListener listener) {
			animatorSet.addListener(listener);
		}

		public void start() {
			animatorSet.start();
		}

		public void cancel() {
			animatorSet.cancel();
		}
	}

	private static class ExpandAnimator extends AnimatorWrapper {
		private View view;

		public ExpandAnimator(final View view, int duration) {
			this.view = view;

			// As wide as the parent's content (the panel's width is match_parent), and as high as
			// its own content wants.
			final View parent = (View) view.getParent();
			// The width is exact and the height unspecified, so the measured height is the
			// content's natural height. For example, a parent 400 wide with 16 padding on each
			// side measures the view at exactly 368. The view must already have a parent that has
			// been laid out.
			view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft()
					- parent.getPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

			final int targetHeight = view.getMeasuredHeight();

			ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);

			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
					view.requestLayout();
				}
			});

			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Restoring WRAP_CONTENT after the tween lets later content changes resize the
					// view, instead of leaving it fixed at targetHeight.
					view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					view.requestLayout();
				}
			});

			animatorSet.playTogether(
					ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
					valueAnimator
			);

			animatorSet.setDuration(duration);
		}

		@Override
		public void start() {
			// Zeroing the height before making the view visible keeps the first frame from showing
			// it at full size. An expand that interrupts a collapse therefore restarts from height
			// 0.
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);

			super.start();
		}
	}

	private static class CollapseAnimator extends AnimatorWrapper {
		public CollapseAnimator(final View view, int duration) {
			// The start height comes from the last layout pass. The fade starts from the current
			// alpha, so interrupting an expand shrinks and fades from where it was without a jump.
			final int initialHeight = view.getMeasuredHeight();

			ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, 0);

			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
					view.requestLayout();
				}
			});

			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The view is set GONE before WRAP_CONTENT is restored, so it takes no space
					// yet a later expand still measures its full content.
					view.setVisibility(View.GONE);
					view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					view.requestLayout();
				}
			});

			animatorSet.playTogether(
					ObjectAnimator.ofFloat(view, "alpha", ViewHelper.getAlpha(view), 0f),
					valueAnimator
			);

			animatorSet.setDuration(duration);
		}
	}
}
