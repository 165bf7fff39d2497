// Stand-in for Omniture's AppMeasurement (com.omniture, not served by the registry; an analytics service):
// the base of ToastAppMeasurement; track() sends and records nothing.
package com.omniture;

import android.app.Application;

public class AppMeasurement {

	public AppMeasurement(Application app) {
	}

	public String track() {
		return null;
	}
}
