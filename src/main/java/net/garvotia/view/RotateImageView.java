/*
 * Draws its image rotated about its centre by an angle that an ObjectAnimator moves between 0 and
 * 180 degrees, switching direction on each rotate() call. The animator writes the angle through
 * the "angle" property, which resolves to setAngle, and setAngle invalidates so that onDraw
 * applies the new rotation. The angle and the direction flag go through the nested SavedState
 * parcel, so a recreated view draws at the saved angle.
 */
package net.garvotia.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * {@link android.view.View} qui affiche une flèche retournée
 * de 180° à la demande.
 * 
 */
public class RotateImageView extends AppCompatImageView {

	/**
	 * Targets the "angle" property; rotate() replaces its start and end values before every start.
	 */
	private final ObjectAnimator mAnimator;
	/**
	 * Current rotation in degrees, applied around the view's centre in onDraw.
	 */
	private float mAngle;

	/**
	 * Indique si l'angle de la flèche est normal ou retourné.
	 */
	private boolean mAngleNormal;

	public RotateImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// The 0 and 180 given here are replaced in rotate(); the property name must match
		// setAngle.
		mAnimator = ObjectAnimator.ofFloat(this, "angle", 0, 180);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAngleNormal = true;
	}

	public RotateImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RotateImageView(final Context context) {
		this(context, null);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState ss = new SavedState(superState);
		ss.setAngle(mAngle);
		ss.setAngleNormal(mAngleNormal);
		return ss;
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// State that is not a SavedState goes to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// No invalidate here, so the restored angle shows on the next draw.
		mAngle = ss.getAngle();
		mAngleNormal = ss.getAngleNormal();
	}

    @Keep
	public void setAngle(final float angle) {
		mAngle = angle;
		invalidate();
	}

    @Keep
	public float getAngle(final float angle) {
		return mAngle;
	}

	/**
	 * Retourne la flèche de 180°.
	 */
	public void rotate() {
		float target;
		if (mAngleNormal) {
			target = 180;
		}
		else {
			target = 0;
		}

		// The animation starts from the current angle, not an endpoint, so a call mid-animation
		// turns back from where the arrow is. For example, at 120 degrees on the way to 180, a
		// second call animates 120 to 0.
		mAnimator.setFloatValues(mAngle, target);
		// getDuration reads mAngleNormal before it is toggled below.
		mAnimator.setDuration(getDuration(target));
		mAnimator.start();

		// The flag is toggled at once, so the direction follows the number of calls, not whether
		// the animation finished.
		mAngleNormal = !mAngleNormal;
	}

	/**
	 * Going forward always takes 400 ms. Going back scales with the angle still to cover: from 90
	 * degrees, 90 / 180 * 400 = 200 ms; from 180, the full 400 ms.
	 */
	private long getDuration(final float target) {
		if (mAngleNormal) {
			return 400;
		}
		else {
			return (long) (mAngle / 180 * 400);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();
		// The pivot is the canvas centre; save and restore keep the rotation from reaching
		// anything drawn after this view.
		canvas.rotate(mAngle, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Parcel layout is the super state, then the angle as a float, then the flag as an int 1 or 0;
	 * the Parcel constructor reads them back in that order.
	 */
	static class SavedState extends BaseSavedState {

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
			public SavedState createFromParcel(final Parcel source) {
				return new SavedState(source);
			}

            @Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

		private float mAngle;
		private boolean mAngleNormal;

		SavedState(final Parcelable superState) {
			super(superState);
		}

		private SavedState(final Parcel in) {
			super(in);
			mAngle = in.readFloat();
			mAngleNormal = in.readInt() != 0;
		}

		public float getAngle() {
			return mAngle;
		}

		public void setAngle(final float mAngle) {
			this.mAngle = mAngle;
		}

		public void setAngleNormal(final boolean mAngleNormal) {
			this.mAngleNormal = mAngleNormal;
		}

		public boolean getAngleNormal() {
			return mAngleNormal;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeFloat(mAngle);
			out.writeInt(mAngleNormal ? 1 : 0);
		}
	}

}
