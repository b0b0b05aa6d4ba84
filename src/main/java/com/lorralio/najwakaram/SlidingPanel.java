/*
 * LinearLayout whose constructor prepares a fade animation that hides the panel when it finishes,
 * and which keeps its visibility across instance state save and restore. The duration comes from
 * the SlidingPanel duration attribute, 300 ms when absent, and is applied to the animation loaded
 * from R.anim.fade together with the hiding listener. onSaveInstanceState wraps the superclass
 * state in SavedState along with the current visibility, and onRestoreInstanceState unwraps it and
 * applies that visibility again.
 */
package com.lorralio.najwakaram;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		/**
		 * Holds a View visibility constant; it is written after the superclass state and must be
		 * read back in that same order.
		 */
		int visibility;

		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}
	}

	/**
	 * Default duration, used when the duration attribute is absent.
	 */
	private int duration = 300;

	private boolean expanded = false;

	private Animation animation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation anim) {
			// When the animation ends, the panel becomes GONE, so it no longer takes up layout
			// space.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation anim) {
		}

		@Override
		public final void onAnimationStart(Animation anim) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, 300);
		styledAttrs.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		animation.setDuration(duration);
		animation.setAnimationListener(animationListener);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState above; any other Parcelable
		// throws ClassCastException.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}
}
