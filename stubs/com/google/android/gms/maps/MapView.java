// Stand-in for Google Maps' MapView (the Maps SDK and its tiles need the Play services app and
// Google's servers, not on this machine). A real View over a GoogleMap that draws a plain
// Mercator grid in place of tiles, the markers (their icons, or a red pin), the open info window
// and the user's location; it answers taps, long presses, drags, pinches and double taps as the
// map's UiSettings allow, and shows the my-location and zoom buttons.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final float GRID_DP = 64f;
    private static final float PIN_RADIUS_DP = 8f;

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ImageButton myLocationButton;
    private final LinearLayout zoomButtons;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean moved;

    /**
     * Shows the map and takes input as soon as it is built, whereas the Maps SDK's MapView draws
     * nothing until its host forwards onCreate, onResume and the other lifecycle calls to it.
     */
    public MapView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        map = new GoogleMap(this);

        myLocationButton = new ImageButton(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(v -> onMyLocationButton());
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        zoomButtons = new LinearLayout(context);
        zoomButtons.setOrientation(LinearLayout.VERTICAL);
        zoomButtons.addView(zoomButton(context, "+", 1f));
        zoomButtons.addView(zoomButton(context, "\u2212", -1f));
        addView(zoomButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        // The Maps SDK also zooms out on a two-finger tap, flings the map on a fast swipe, and
        // rotates and tilts with two fingers; this view only pans, pinches, double-taps, taps and
        // long-presses.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.mapLongClickListener != null)
                    map.mapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!map.getUiSettings().isScrollGesturesEnabled()) return false;
                Projection p = map.getProjection();
                map.setCamera(new CameraPosition(p.fromScreenLocation(getWidth() / 2f + dx, getHeight() / 2f + dy),
                        map.getCameraPosition().zoom));
                moved = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!map.getUiSettings().isZoomGesturesEnabled()) return false;
                zoomBy(1f);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!map.getUiSettings().isZoomGesturesEnabled()) return false;
                CameraPosition c = map.getCameraPosition();
                map.setCamera(new CameraPosition(c.target, c.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2))));
                moved = true;
                return true;
            }
        });
        onControlsChanged();
    }

    GoogleMap getMap() {
        return map;
    }

    void onControlsChanged() {
        // Follows only the layer's on/off state; in the Maps SDK the button also obeys
        // UiSettings.setMyLocationButtonEnabled.
        myLocationButton.setVisibility(map.isMyLocationEnabled() ? VISIBLE : GONE);
        zoomButtons.setVisibility(map.getUiSettings().isZoomControlsEnabled() ? VISIBLE : GONE);
    }

    private Button zoomButton(Context context, String label, final float by) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(v -> zoomBy(by));
        return button;
    }

    private void zoomBy(float levels) {
        CameraPosition c = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(c.target, c.zoom + levels));
    }

    private void onMyLocationButton() {
        if (map.myLocationButtonClickListener != null && map.myLocationButtonClickListener.onMyLocationButtonClick()) return;
        if (map.myLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude())));
        }
    }

    private void onTap(float x, float y) {
        Projection p = map.getProjection();
        Marker open = map.infoWindowMarker;
        if (open != null && infoWindowRect(p, open).contains(x, y)) {
            if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(open);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (markerRect(p, marker).contains(x, y)) {
                marker.showInfoWindow();
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                return;
            }
        }
        map.infoWindowMarker = null;
        invalidate();
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(p.fromScreenLocation(x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moved) {
            moved = false;
            map.cameraIdle();
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.activateSource();
    }

    @Override
    protected void onDetachedFromWindow() {
        map.deactivateSource();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection p = map.getProjection();
        canvas.drawColor(Color.rgb(0xE9, 0xE5, 0xDC));

        // A grid fixed to the world, so it moves with the camera.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(0xC8, 0xC2, 0xB4));
        float grid = GRID_DP * density;
        PointF origin = p.toScreenLocation(new LatLng(0, 0));
        for (float x = mod(origin.x, grid); x < getWidth(); x += grid) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = mod(origin.y, grid); y < getHeight(); y += grid) canvas.drawLine(0, y, getWidth(), y, paint);

        if (map.isMyLocationEnabled() && map.myLocation != null) {
            PointF at = p.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x40, 0x42, 0x85, 0xF4));
            // The pale circle has a fixed radius of 32 dp here, while the Maps SDK sizes it to the
            // fix's reported accuracy.
            canvas.drawCircle(at.x, at.y, 4 * PIN_RADIUS_DP * density, paint);
            paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
            canvas.drawCircle(at.x, at.y, PIN_RADIUS_DP * density, paint);
        }

        for (Marker marker : map.markers) {
            RectF r = markerRect(p, marker);
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null) {
                canvas.drawBitmap(icon, r.left, r.top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.rgb(0xA5, 0x27, 0x14));
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            }
        }

        Marker open = map.infoWindowMarker;
        if (open != null) {
            RectF box = infoWindowRect(p, open);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
            paint.setColor(Color.BLACK);
            float line = box.top + padding();
            for (String text : infoLines(open)) {
                line += textSize();
                canvas.drawText(text, box.left + padding(), line, textPaint());
            }
        }
    }

    private RectF markerRect(Projection p, Marker marker) {
        PointF at = p.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            // The icon stands on its point.
            return new RectF(at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), at.x + icon.getWidth() / 2f, at.y);
        }
        float r = PIN_RADIUS_DP * density;
        return new RectF(at.x - r, at.y - 2 * r, at.x + r, at.y);
    }

    private RectF infoWindowRect(Projection p, Marker marker) {
        RectF anchor = markerRect(p, marker);
        float width = 0;
        String[] lines = infoLines(marker);
        for (String text : lines) width = Math.max(width, textPaint().measureText(text));
        width += 2 * padding();
        float height = lines.length * textSize() + 2 * padding();
        return new RectF(anchor.centerX() - width / 2, anchor.top - height, anchor.centerX() + width / 2, anchor.top);
    }

    private static String[] infoLines(Marker marker) {
        String text = (marker.getTitle() == null ? "" : marker.getTitle())
                + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet());
        return text.split("\n");
    }

    private Paint textPaint() {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(textSize());
        text.setColor(Color.BLACK);
        return text;
    }

    private float textSize() {
        return 14 * density;
    }

    private float padding() {
        return 8 * density;
    }

    private static float mod(float value, float by) {
        return ((value % by) + by) % by;
    }
}
