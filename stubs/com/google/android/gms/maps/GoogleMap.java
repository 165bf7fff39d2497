// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps, not served by the
// registry; a renderer): draws no map, but keeps its camera. moveCamera and animateCamera set it (at once)
// and call onCameraIdle afterwards on the main thread, once for the moves made in one go; a tap on the
// MapFragment's view calls onMapClick with the place under the finger, and a drag moves the camera
// (Web Mercator, 256 dp tiles) and then calls onCameraIdle, as a map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMapClickListener clickListener;
	private OnCameraIdleListener idleListener;
	private boolean idlePending;

	GoogleMap() {
	}

	public void setMapType(int type) {
	}

	public void setIndoorEnabled(boolean enabled) {
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		idleListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (idlePending) return;
		idlePending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				idlePending = false;
				if (idleListener != null) idleListener.onCameraIdle();
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	// 地図ビューのタップ: (dx, dy) は地図中心からの画素差
	void tap(float dx, float dy, float density) {
		if (clickListener != null) clickListener.onMapClick(fromScreen(dx, dy, density));
	}

	// 地図ビューのドラッグ: 指が (dx, dy) 画素動いた分だけ地図をずらす
	void drag(float dx, float dy, float density) {
		moveCamera(new CameraUpdate(new CameraPosition(fromScreen(-dx, -dy, density), camera.zoom, 0, 0)));
	}

	private LatLng fromScreen(float dx, float dy, float density) {
		double size = 256 * density * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * size + dx;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size + dy;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(lat, x / size * 360 - 180);
	}
}
