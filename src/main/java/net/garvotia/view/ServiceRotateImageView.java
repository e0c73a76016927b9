/*
 * Spins its image around its centre while started. An ObjectAnimator drives the "angle" property
 * linearly from 90 to 270 degrees over 3 seconds and restarts without end. startRotation only
 * schedules the animator start, 500 ms later, through a Runnable posted on the view. stopRotation
 * removes that pending post, cancels the animator and resets the angle. The animation is cancelled
 * when the view is detached, and the angle is saved across state restore.
 */
package net.garvotia.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import net.garvotia.utils.LogUtil;

/**
 * Image view with idle rotation animation.
 */
public class ServiceRotateImageView extends AppCompatImageView {

	private static final String TAG = LogUtil.makeLogTag(ServiceRotateImageView.class);

	private final ObjectAnimator mAnimator;
	private float mAngle;
	private boolean mAngleNormal;

	public ServiceRotateImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// Each cycle sweeps 180 degrees, then jumps back to 90.
		mAnimator = ObjectAnimator.ofFloat(this, "angle", 90, 270);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.setRepeatMode(ValueAnimator.RESTART);
		mAnimator.setDuration(3000);

		// The initial angle equals the animator's start value.
		mAngle = 90;
		mAngleNormal = true;
	}

	public ServiceRotateImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ServiceRotateImageView(final Context context) {
		this(context, null);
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
	 * Calling again within 500 ms posts another run, and each run starts the animator again from
	 * 90.
	 */
	public void startRotation() {
		// Rotation est déclenchée avec un delay de 500ms
		postDelayed(mStartRunnable, 500);
	}

	public void stopRotation() {
		// Removes a pending start whether or not the view is attached.
		removeCallbacks(mStartRunnable);
		mAnimator.cancel();
		// Leaves the image at 0 degrees; a later start jumps back to 90.
		mAngle = 0;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Skipped in the layout editor preview.
		if (!isInEditMode()) {
			mAnimator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();
		canvas.rotate(mAngle, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Field initialisers run before the constructor body, but run() executes only later, after
	 * mAnimator is assigned.
	 */
	private final Runnable mStartRunnable = new Runnable() {

		@Override
		public void run() {
			mAngle = 90;
			if (mAnimator != null) {
				mAnimator.start();
			}
		}
	};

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
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// The animator is not restarted here, so the view stays at the saved angle until
		// startRotation.
		mAngle = ss.getAngle();
		mAngleNormal = ss.getAngleNormal();
	}

	/**
	 * Only the angle is written after the super state, so a SavedState read back from a parcel has
	 * mAngleNormal false.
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
		}
	}

}
