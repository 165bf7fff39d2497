/*
 * Provides an abstract ListActivity base that routes the volume keys to media, initialises
 * QuaretiaDBAccessor on each start, and hides the soft keyboard on request. onPause stores the
 * pause time through ActivityResumeChecker unless the activity is finishing. onResume finishes the
 * activity once the checker reports the timeout has passed, and otherwise clears the stored time.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ListActivity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;

import quaretia.util.ActivityResumeChecker;

public abstract class QuaretiaBaseListActivity  extends ListActivity{

	/**
	 * オンスクリーンキーボードを非表示.
	 */
	protected void hideKeyboard() {
		// With a focused view, the input method is asked to hide using that view's window token.
		// Without focus there is no token to pass, so the window's soft input mode is set to
		// always hidden instead.
		View view = getCurrentFocus();
        if ( view == null ) {
        	// フォーカスが無い場合は SOFT_INPUT_STATE_ALWAYS_HIDDEN に変更しておく
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        } else {
            InputMethodManager inputManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
       }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume() {
	        super.onResume();
	             // 最後の画面表示から遅延時間を過ぎている場合は画面を破棄 
	             if(! ActivityResumeChecker.isAliveActivity()) { 
	            	  // An expired resume ends this screen without starting another one.
	            	  finish(); 
	             } else { 
	            	  // 遅延中のため表示時間を消去 
	            	  ActivityResumeChecker.clearLastPauseDate(); 
	             } 
	}
	
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Runs on every onStart, so the accessor gets this activity as context each time it
		// becomes visible.
		QuaretiaDBAccessor.init(this);

	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// No pause time is recorded while finishing, so only screens that can resume feed the
		// timeout check in onResume.
		if(!this.isFinishing()) { 
			ActivityResumeChecker.updateLastPauseDate(); 
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

    @Override
    protected void onDestroy() {
            super.onDestroy();
    }
}
