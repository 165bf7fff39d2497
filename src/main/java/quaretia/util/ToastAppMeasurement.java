/*
 * Extends AppMeasurement, keeps the Application it was given in a field, and passes track()
 * straight to the parent.
 */
package quaretia.util;

import android.app.Application;

import com.omniture.AppMeasurement;

/**
 * wrapper for AppMeasurement
 *
 */
public class ToastAppMeasurement extends AppMeasurement {

    Application app ;

    public ToastAppMeasurement(Application app) {
        super(app);
        this.app = app;
    }

    @Override
    public String track() {
        return super.track();
    }
}
