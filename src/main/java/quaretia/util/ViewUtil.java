/*
 * Helpers for visual feedback on views: an alpha value for enabled versus disabled views, and
 * three touch listeners. The listeners tint an image, recolor text or tint an image button on
 * press or hover enter, and undo it on release, cancel or hover exit. Each listener returns false,
 * so the view's own touch and click handling still receives the event.
 */
package quaretia.util;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * utility class for View components
 *
 */
public class ViewUtil {

    public static final float ALPHA_ENABLED = 1.0f;
    /**
     * Disabled views are drawn at 35% opacity, enabled ones at full opacity.
     */
    public static final float ALPHA_DISABLED = 0.35f;

    public static final void setAlpha4Enabled(View view, boolean enabled) {
        view.setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);
    }

    public static class OnTouchShadowFilter implements View.OnTouchListener {

        /**
         * Tint passed to setColorFilter while the image is pressed or hovered.
         */
        private static final int COLOR_SHADOW_FILTER = 1895825407;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Views that are not ImageView are ignored, and the event is left unconsumed.
            if (!(v instanceof ImageView)) {
                return false;
            }
            switch (event.getAction()) {

                case MotionEvent.ACTION_HOVER_ENTER:

                    ((ImageView) v).setColorFilter(COLOR_SHADOW_FILTER);
                    break;

                case MotionEvent.ACTION_DOWN:
                    ((ImageView) v).setColorFilter(COLOR_SHADOW_FILTER);
                    break;

                // Cancel also clears the tint, so a press that the parent takes over, for example
                // to scroll, does not leave the image tinted.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    ((ImageView) v).clearColorFilter();
                    break;

                case MotionEvent.ACTION_HOVER_EXIT:
                    ((ImageView) v).clearColorFilter();
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    public static class OnTouchTextShadowFilter implements View.OnTouchListener {

        private static final int COLOR_SHADOW_FILTER = 1426063360;
        /**
         * On release the text is set to black, not back to the color it had before, so this
         * listener fits only views whose normal text color is black.
         */
        private static final int COLOR_BACKGROUND_FILTER = Color.BLACK;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Views that are not TextView are ignored, and the event is left unconsumed.
            if (!(v instanceof TextView)) {
                return false;
            }
            switch (event.getAction()) {

                case MotionEvent.ACTION_HOVER_ENTER:

                    ((TextView) v).setTextColor(COLOR_SHADOW_FILTER);
                    break;

                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(COLOR_SHADOW_FILTER);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    ((TextView) v).setTextColor(COLOR_BACKGROUND_FILTER);
                    break;

                case MotionEvent.ACTION_HOVER_EXIT:
                    ((TextView) v).setTextColor(COLOR_BACKGROUND_FILTER);
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Unlike the two listeners above, this one casts without a type check, so it must be attached
     * only to ImageButton views; any other view causes a ClassCastException.
     */
    public static class ButtonFilterListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                // Press and hover enter share one branch and apply the same fixed tint.
                case MotionEvent.ACTION_DOWN:
                    ((ImageButton)v).setColorFilter(0x22000000);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // Release, cancel and hover exit all remove the tint.
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((ImageButton)v).clearColorFilter();
                    break;

                default:
                    break;
            }
            return false;
        }
    }
}
