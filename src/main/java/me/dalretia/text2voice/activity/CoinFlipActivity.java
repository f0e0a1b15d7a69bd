/*
 * Flips a virtual coin by animating a 3D Y-axis rotation, with the side picked by SecureRandom. A
 * flip starts from a button tap, or from a phone shake read off the accelerometer while the
 * checkbox is on. The flipping flag blocks overlapping flips and is cleared only when the
 * animation ends, which is also where the tallies are updated. The shake listener is registered
 * only while the box is checked and the screen is resumed.
 */
package me.dalretia.text2voice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.security.SecureRandom;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class CoinFlipActivity extends BaseActivity {

	/**
	 * A shake needs total acceleration above 2.5 g; a phone lying still reads about 1 g.
	 */
	private static final float SHAKE_THRESHOLD = 2.5f;
	/**
	 * Minimum milliseconds between shake-triggered flips, longer than the 850 ms animation.
	 */
	private static final long SHAKE_INTERVAL = 1200;

	private final SecureRandom random = new SecureRandom();

	private View flCoin;
	private TextView tvCoinFront, tvCoinBack, tvSide, tvHeadsCount, tvTailsCount;
	private CheckBox cbShake;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private long lastShakeTime;

	private int headsCount, tailsCount;
	private float currentRotation;
	private boolean flipping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_flip);

		Toolbar toolbar = find(R.id.toolbar);
		toolbar.setNavigationOnClickListener(v -> finish());

		flCoin = find(R.id.fl_coin);
		tvCoinFront = find(R.id.tv_coin_front);
		tvCoinBack = find(R.id.tv_coin_back);
		tvSide = find(R.id.tv_side);
		tvHeadsCount = find(R.id.tv_heads_count);
		tvTailsCount = find(R.id.tv_tails_count);
		cbShake = find(R.id.cb_shake);

		View btnFlip = find(R.id.tv_flip);
		btnFlip.setOnClickListener(v -> flip());

		float scale = getResources().getDisplayMetrics().density;
		flCoin.setCameraDistance(8000 * scale);
		tvCoinFront.setCameraDistance(8000 * scale);
		tvCoinBack.setCameraDistance(8000 * scale);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		cbShake.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Without an accelerometer the box is unchecked again, which calls this listener once
			// more with isChecked false.
			if (isChecked && accelerometer == null) {
				showToast("当前设备不支持摇晃检测");
				cbShake.setChecked(false);
				return;
			}
			if (isChecked) {
				sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			} else {
				sensorManager.unregisterListener(shakeListener);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cbShake.isChecked() && sensorManager != null && accelerometer != null) {
			sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(shakeListener);
		}
	}

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!cbShake.isChecked()) {
				return;
			}
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// acceleration in multiples of g
			double acceleration = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			// Both the flipping flag and the interval stop a continuing shake from starting
			// several flips in a row.
			if (acceleration > SHAKE_THRESHOLD && !flipping && System.currentTimeMillis() - lastShakeTime > SHAKE_INTERVAL) {
				lastShakeTime = System.currentTimeMillis();
				flip();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void flip() {
		if (flipping) {
			return;
		}
		flipping = true;
		boolean heads = random.nextBoolean();
		tvSide.setText("翻转中...");

		// The target rounds the current angle up to a whole turn, adds five to eight extra turns,
		// and adds 180 for tails. From 0 with whole = 5, heads ends at 1800 and tails at 1980.
		// From 1980, the next flip starts counting at 2160.
		int whole = random.nextInt(4) + 5;
		float target = ((float) Math.ceil(currentRotation / 360f)) * 360f
				+ whole * 360f
				+ (heads ? 0f : 180f);
		ObjectAnimator animator = ObjectAnimator.ofFloat(flCoin, "rotationY", currentRotation, target);
		animator.setDuration(850);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(a -> updateFaces((float) a.getAnimatedValue()));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Storing the final angle lets the next flip continue from here instead of jumping
				// back to zero.
				currentRotation = target;
				updateFaces(target);
				tvSide.setText(heads ? "结果：正面" : "结果：反面");
				if (heads) {
					headsCount++;
				} else {
					tailsCount++;
				}
				tvHeadsCount.setText(String.valueOf(headsCount));
				tvTailsCount.setText(String.valueOf(tailsCount));
				flipping = false;
			}
		});
		animator.start();
	}

	/**
	 * Brings the angle into 0 to 360 and shows the back face only strictly between 90 and 270. So
	 * 1980 (180 after wrapping) shows the back, and 1800 (0) shows the front.
	 */
	private void updateFaces(float rotation) {
		float normalized = rotation % 360f;
		if (normalized < 0) {
			normalized += 360f;
		}
		boolean backVisible = normalized > 90f && normalized < 270f;
		tvCoinFront.setVisibility(backVisible ? View.INVISIBLE : View.VISIBLE);
		tvCoinBack.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
	}
}
