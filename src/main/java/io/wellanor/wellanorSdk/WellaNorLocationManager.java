package io.wellanor.wellanorSdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/** Class used for handling location sharing. */
public class WellaNorLocationManager {
	/** Current WellaNor client instance. */
	private WellaNorClient mClient;

	/** Location listener that is currently registered. */
	private LocationUpdateListener mLocationListener;

	/** Is geolocation tracking enabled. */
	private boolean mIsEnabled;

	/** List of all collected locations. */
	private ArrayList<LocationSample> mLocations;

	/** List of locations that are being sent to WellaNor. */
	private ArrayList<LocationSample> mPendingExport;

	/** Minimum distance in meters between two location reports. */
	private static final float MINIMUM_UPDATE_DISTANCE = 10;

	/** Minimum time in milliseconds between two location reports. */
	private static final long MINIMUM_UPDATE_INTERVAL = 0;

	/** Handler for doing asynchronous stuff. */
	private Handler mHandler;

	/** Current runnable that is sending locations to WellaNor. */
	private LocationSubmitter mRunnable;

	/** Delay between location exports. */
	private long mDelay;

	/** Delays between pending location submissions. */
	private final static long UPDATE_SUBMISSION_INTERVAL = 15000L;

	/** Longest interval between failed location submission attempts. */
	private final static long UPDATE_SUBMISSION_MAX_INTERVAL = 10 * 60000L;

	/** Multiplier of the delay, used in case of a failed sending attempt. */
	private final static long UPDATE_SUBMISSION_RETRY_MULTIPLIER = 2;

	/**
	 * Handles the newly updated location.
	 * @param location New location.
	 */
	private void onLocationUpdated(Location location) {
		// Every fix is queued. Sending happens only through the scheduled submitter.
		mLocations.add(new LocationSample(location));
		this.scheduleSubmission();
	}

	/**
	 * Schedules the submission of all locations.
	 */
	private void scheduleSubmission() {
		// At most one submitter exists at a time. mRunnable stays set from posting until the
		// request callback clears it, so fixes arriving meanwhile wait for the next round.
		if (mRunnable == null && !mLocations.isEmpty()) {
			mRunnable = new LocationSubmitter();
			mHandler.postDelayed(mRunnable, mDelay);
		}
	}

	/** Handles location update receiving. */
	private final class LocationUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			WellaNorLocationManager.this.onLocationUpdated(location);
		}

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	}

	/** Sends the collected locations to WellaNor. */
	private final class LocationSubmitter implements Runnable {
		@Override
		public void run() {
			// Without an active user session nothing is sent, and queued locations are kept.
			if (!WellaNorClient.isUserSessionActive()) {
				WellaNorLocationManager.this.mHandler.postDelayed(this, WellaNorLocationManager.this.mDelay);
				return;
			}

			// Locations are moved to mPendingExport. Fixes arriving while the request is in flight
			// then land in mLocations and are neither resent nor lost.
			WellaNorLocationManager.this.mPendingExport.clear();
			WellaNorLocationManager.this.mPendingExport.addAll(WellaNorLocationManager.this.mLocations);
			WellaNorLocationManager.this.mLocations.clear();

			WellaNorLocationManager.this.mClient.getRequestManager().api.submitBatchLocations(new LocationBatch(WellaNorLocationManager.this.mPendingExport))
					.enqueue(new SubmissionCallback());
		}
	}

	/** Handles updates of the location submission. */
	private final class SubmissionCallback implements Callback<Void> {
		/** Handles submission result.
		 * @param isSuccessful Successfully handled submission result.
		 */
		private void handleSubmissionResult(boolean isSuccessful) {
			if (!isSuccessful) {
				// A failed batch goes back to the front so older fixes stay ahead of newer ones.
				// The delay doubles per failure up to ten minutes: 15 s, 30 s, 60 s, 120 s, 240 s,
				// 480 s, then 600 s.
				WellaNorLocationManager.this.mLocations.addAll(0, WellaNorLocationManager.this.mPendingExport);
				WellaNorLocationManager.this.mDelay = Math.min(WellaNorLocationManager.UPDATE_SUBMISSION_MAX_INTERVAL,
						WellaNorLocationManager.this.mDelay * WellaNorLocationManager.UPDATE_SUBMISSION_RETRY_MULTIPLIER);
			}
			else {
				// A single success resets the delay to 15 seconds.
				WellaNorLocationManager.this.mDelay = WellaNorLocationManager.UPDATE_SUBMISSION_INTERVAL;
			}
			WellaNorLocationManager.this.mPendingExport.clear();
			// Clearing mRunnable lets scheduleSubmission post again. It posts only when locations
			// are waiting.
			WellaNorLocationManager.this.mRunnable = null;
			WellaNorLocationManager.this.scheduleSubmission();
		}

		@Override
		public void onResponse(Response<Void> response, Retrofit retrofit) {
			this.handleSubmissionResult(response.isSuccess());
		}

		@Override
		public void onFailure(Throwable throwable) {
			this.handleSubmissionResult(false);
		}
	}

	/**
	 * Creates the location manager.
	 *
	 * @param client WellaNorClient to use.
	 */
	WellaNorLocationManager(WellaNorClient client) {
		mClient = client;

		mIsEnabled = false;
		mDelay = UPDATE_SUBMISSION_INTERVAL;
		mLocations = new ArrayList<LocationSample>();
		mPendingExport = new ArrayList<LocationSample>();
		// Handler() binds to the calling thread's Looper, so this must be constructed on a thread
		// that has one.
		mHandler = new Handler();
	}

	/**
	 * Returns the current activation state of location service.
	 *
	 * @return Current activation state.
	 */
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/** Enables location updates for the sharing. */
	public void startLocationUpdates() {
		if (mIsEnabled) {
			return;
		}
		LocationManager locationSource = (LocationManager) mClient.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Without a location service nothing changes and the manager stays disabled.
		if (locationSource == null) {
			return;
		}

		mIsEnabled = true;
		mLocationListener = new LocationUpdateListener();
		// An interval of 0 sets no time floor. Only the 10 m distance filters updates from the
		// network provider.
		locationSource.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_UPDATE_INTERVAL, MINIMUM_UPDATE_DISTANCE, mLocationListener);
	}

	/**
	 * Disables the location updates.
	 */
	public void stopLocationUpdates() {
		if (!mIsEnabled) {
			return;
		}
		LocationManager locationSource = (LocationManager) mClient.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationSource != null) {
			if (mLocationListener != null) {
				locationSource.removeUpdates(mLocationListener);
			}
		}

		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}

		// Queued and in-flight locations are discarded. A late failure callback then has nothing
		// to re-queue.
		mLocations.clear();
		mPendingExport.clear();
		mIsEnabled = false;
	}
}
