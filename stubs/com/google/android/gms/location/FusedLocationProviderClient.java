// Stand-in for Google Play services' FusedLocationProviderClient (the fused provider lives in the
// Play services app, which is not on this machine). It works on Android's LocationManager: the
// last location is the best last-known fix of all providers, and updates come from the provider
// that fits the request's priority, delivered to the PendingIntent the way LocationManager does
// (extra LocationManager.KEY_LOCATION_CHANGED). A missing permission throws SecurityException.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public class FusedLocationProviderClient {
    /** A fix this much newer wins over a more accurate older one. */
    private static final long NEWER_WINS_MS = 2 * 60 * 1000;

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location best = null;
            for (String provider : locationManager.getAllProviders()) {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && isBetter(candidate, best)) best = candidate;
            }
            source.setResult(best);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        String provider = providerFor(request.getPriority());
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (provider == null) {
            source.setException(new IllegalStateException("No location provider for priority " + request.getPriority()));
        } else {
            if (request.getNumUpdates() == 1) {
                locationManager.requestSingleUpdate(provider, callbackIntent);
            } else {
                // one request per PendingIntent: a new one replaces the last, whatever its provider
                locationManager.removeUpdates(callbackIntent);
                locationManager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), callbackIntent);
            }
            source.setResult(null);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** GPS for high accuracy, network for balanced and low power, passive for no power. */
    private String providerFor(int priority) {
        List<String> all = locationManager.getAllProviders();
        String[] order;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                order = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                break;
            case LocationRequest.PRIORITY_NO_POWER:
                order = new String[]{LocationManager.PASSIVE_PROVIDER};
                break;
            default:
                order = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
        for (String p : order) {
            if (all.contains(p) && (p.equals(LocationManager.PASSIVE_PROVIDER) || locationManager.isProviderEnabled(p))) return p;
        }
        return all.contains(LocationManager.PASSIVE_PROVIDER) ? LocationManager.PASSIVE_PROVIDER : null;
    }

    private static boolean isBetter(Location candidate, Location best) {
        if (best == null) return true;
        long newer = candidate.getTime() - best.getTime();
        if (newer > NEWER_WINS_MS) return true;
        if (newer < -NEWER_WINS_MS) return false;
        return candidate.getAccuracy() < best.getAccuracy();
    }
}
