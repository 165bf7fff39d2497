/*
 * Gives views a look that matches enabled or disabled, plus press feedback. The press listeners
 * set a color filter or text color on down or hover enter and undo it on up, cancel or hover exit.
 * Each press listener returns false, so the view's own touch and click handling still runs.
 * setViewTouchEnable can also swallow every touch.
 */
package jp.dradelio.kateneshufooappli.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtil {

    /**
     * 有効状態の透過度
     */
    public static final float ALPHA_ENABLED = 1.0f;

    /**
     * 無効状態の透過度
     */
    public static final float ALPHA_DISABLED = 0.35f;

    /**
     * 有効/無効の状態に合わせて、透過度を調整する。
     * @param view
     * @param isEnabled Viewを有効にするか
     */
    public static final void setAlpha4Enabled(View view, boolean isEnabled) {
        // Changes only the look; the view's enabled state and click handling stay unchanged.
        view.setAlpha(isEnabled ? ALPHA_ENABLED : ALPHA_DISABLED);
    }

    public static class OnTouchShadowFilter implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Views that are not an ImageView are ignored, and the event passes on.
            if (!(v instanceof ImageView)) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_DOWN:
                    ((ImageView)v).setColorFilter(0x70FFFFFF);
                    break;
                // Release and cancel clear the whole color filter, including one set elsewhere on
                // the view.
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ((ImageView)v).clearColorFilter();
                    break;
            }
            return false;
        }
    }

    public static class OnTouchTextShadowFilter implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!(v instanceof TextView)) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_DOWN:
                    ((TextView)v).setTextColor(0x55000000);
                    break;
                // The release color is a fixed value, not the color the view had before the press.
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ((TextView)v).setTextColor(0xFF000000);
                    break;
            }
            return false;
        }
    }

    /**
     * Casts without a check, so attach it only to an ImageButton; any other view throws
     * ClassCastException on the first matching event.
     */
    public static class ButtonFilterListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((ImageButton)v).setColorFilter(0x22000000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((ImageButton)v).clearColorFilter();
                    break;
            }
            return false;
        }
    }

    /**
     * ビューがタッチ可能かどうかを設定する
     * @param view 対象のView
     * @param touchable タッチを可能にする場合はtrue
     */
    public static void setViewTouchEnable(View view, final boolean touchable) {
        if (view == null) {
            return;
        }
        // Replaces any touch listener already on the view; returning true when not touchable
        // consumes every touch before the view's own handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !touchable;
            }
        });
    }
}
