// Stand-in for Google Maps' MapFragment (com.google.android.gms:play-services-maps, not served by the
// registry; a renderer): a platform Fragment whose view is a plain coloured area standing for the map. It
// hands its GoogleMap to getMapAsync's callback on the main thread; a tap on the view becomes onMapClick
// and a drag moves the camera.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity()) {
			private float downX, downY;

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				float density = getResources().getDisplayMetrics().density;
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = e.getX();
					downY = e.getY();
				} else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
					float dx = e.getX() - downX, dy = e.getY() - downY;
					if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
						map.drag(dx, dy, density);
					} else {
						map.tap(e.getX() - getWidth() / 2f, e.getY() - getHeight() / 2f, density);
					}
				}
				return true;
			}
		};
		view.setBackgroundColor(0xFFE5E3DF);
		return view;
	}
}
