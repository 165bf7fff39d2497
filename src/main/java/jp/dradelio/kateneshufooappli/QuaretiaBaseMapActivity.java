/*
 * Provides an abstract FragmentActivity base for map screens, with orientation queries, keyboard
 * hiding, media volume routing and QuaretiaDBAccessor initialisation on start. Pause and resume
 * share timing through ActivityResumeChecker: onPause records the time unless the activity is
 * finishing, and onResume either clears it or, once the timeout has passed, dismisses all
 * DialogLogic dialogs, requests a collection when memory is low, and restarts at LaunchActivity
 * while finishing this screen.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;

import quaretia.logic.DialogLogic;
import quaretia.util.ActivityResumeChecker;

public abstract class QuaretiaBaseMapActivity extends FragmentActivity {

	/**
	 * 横表示か縦表示かの判断をするメソッド.
	 * @return <ul>
	 *             <li>横表示のときはtrue。
	 *             <li>それ以外のときはfalse。
	 *         </ul>
	 */
	protected boolean isOrientationLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Counterpart of isOrientationLandscape; both return false when the orientation is undefined.
	 */
	protected boolean isOrientationPortrait() {

		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * オンスクリーンキーボードを非表示.
	 */
	protected void hideKeyboard() {
		View view = getCurrentFocus();
        if ( view == null ) {
            // Without a focused view there is no window token, so the window's soft input mode is
            // set to always hidden instead.
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        } else {
            InputMethodManager inputManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Makes the volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume() {
	        super.onResume();
	             // 最後の画面表示が遅延時間を過ぎている場合は画面を破棄しLaunchActivityを表示 
	             if(! ActivityResumeChecker.isAliveActivity()) { 
	            	 Log.d("Quaretia","activity is resume time limit over.");
		
	               // アクティビティが動作するのに必要なダイアログ等を消す 
	            	 DialogLogic.dismissAll();
	            	 
					// ガーベージコレクション
					if (Runtime.getRuntime().freeMemory()  < Runtime.getRuntime().totalMemory() / 8) {

						// A collection is requested only when free heap is under one eighth of the
						// current heap, for example under 16 MB free of 128 MB.
						Log.i("Quaretia", "low memory @ QuaretiaBaseMapActivity#onResume ");
						System.gc();
					}
					// Launcherから起動
					Intent intent = new Intent(this, LaunchActivity.class);
					// The launch screen is started first and this screen then finishes, so the
					// user lands on LaunchActivity instead of the expired map.
					startActivityForResult(intent, 0);
					finish();
	         
	             } else { 
	            	  // 遅延中のため表示時間を消去 
	            	  ActivityResumeChecker.clearLastPauseDate(); 
	             } 
	}

	@Override
	protected void onPause() {

		super.onPause();
		// No pause time is stored while finishing, so leaving this screen for good does not start
		// the timeout.
		if(!this.isFinishing()) { 
			ActivityResumeChecker.updateLastPauseDate(); 
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called on every start, handing this activity to QuaretiaDBAccessor as context.
		QuaretiaDBAccessor.init(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void onDestroy() {
            super.onDestroy();
    }
}
