/*
 * Provides the common base for the app's activities: media volume keys drive the music stream, the
 * database is opened on every start, and each resume is checked against the time recorded at the
 * last pause. When that check fails, open dialogs are dismissed and the app restarts through
 * LaunchActivity while this activity finishes; otherwise the stored pause time is cleared. onPause
 * and onResume work as a pair through ActivityResumeChecker, so an override must call super on
 * both. saveHistory writes the flyer held in contents_ to the history table.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.dao.HistoryDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;

import quaretia.logic.DialogLogic;
import quaretia.util.ActivityResumeChecker;

public abstract class QuaretiaBaseActivity extends CallingModalActivity {

    /**
     * Subclasses must set this before saveHistory runs, because saveHistory reads
     * contents_.chirashi_ without a null check.
     */
    protected APIContents contents_;

    public boolean isOrientationLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isOrientationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so the window's
        // soft input mode is set to always hidden instead.
        if (view == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reached after a pause that onPause recorded. When the check fails, the rest of this
        // branch drops the current screen.
        if (!ActivityResumeChecker.isAliveActivity()) {
            Log.d("Quaretia", "activity is resume time limit over.");
            DialogLogic.dismissAll();
            // Collection is requested only when free memory is below one eighth of the heap's
            // current total, for example under 8 MB of a 64 MB heap.
            if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 8L) {
                Log.i("Quaretia", "low memory @ BaseFragmentActivity#onResume ");
                System.gc();
            }

            // The relaunch is started before finish() so that the task still has an activity after
            // this one closes.
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivityForResult(intent, 0);
            finish();
        } else {
            ActivityResumeChecker.clearLastPauseDate();
        }

        // Notifications are cleared on every resume, whichever branch ran.
        MyMessagingService.clearAllNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, so the accessor is ready before subclass code that runs after
        // super.onStart().
        QuaretiaDBAccessor.init(this);
    }

    protected void saveHistory() {
        HistoryDao historyDao = new HistoryDao();
        historyDao.androidId_ = contents_.chirashi_.androidId_;
        historyDao.searchType_ = contents_.chirashi_.searchType_;
        historyDao.shopId_ = contents_.chirashi_.shopId_;
        historyDao.shopName_ = contents_.chirashi_.shopName_;
        historyDao.shopIndex_ = contents_.chirashi_.shopIndex_;
        historyDao.groupId_ = contents_.chirashi_.groupId_;
        historyDao.groupIdFirstShop_ = contents_.chirashi_.groupIdFirstShop_;
        // date_ holds epoch milliseconds, and both strings are formatted from that same value so
        // the date and the date-time always agree. Locale.JAPAN fixes the text form, while the
        // time zone stays the device default.
        historyDao.date_ = Calendar.getInstance().getTime().getTime();
        historyDao.dateString_ = new SimpleDateFormat("yyyy/MM/dd",
                Locale.JAPAN).format(historyDao.date_);
        historyDao.dateTimeString_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.JAPAN).format(historyDao.date_);
        historyDao.categoryId_ = contents_.chirashi_.categoryId_;
        historyDao.newShop_ = contents_.chirashi_.newShop_;
        historyDao.coupon_ = contents_.chirashi_.coupon_;
        historyDao.id_ = contents_.chirashi_.id_;
        historyDao.title_ = contents_.chirashi_.title_;
        historyDao.thumb_ = contents_.chirashi_.thumb_;
        historyDao.contentURI_ = contents_.chirashi_.contentURI_;
        historyDao.chirashiIndex_ = contents_.chirashi_.chirashiIndex_;
        historyDao.contentId_ = contents_.chirashi_.contentId_;
        historyDao.timeShowPermit_ = contents_.chirashi_.timeShowPermit_;
        historyDao.publishStartTime_ = contents_.chirashi_.publishStartTime_;
        historyDao.publishEndTime_ = contents_.chirashi_.publishEndTime_;
        historyDao.publishDisplayTime_ = contents_.chirashi_.publishDisplayTime_;
        historyDao.ticker_ = contents_.chirashi_.ticker_;
        historyDao.insert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity does not stamp a pause time, so closing a screen does not start the
        // resume time limit.
        if (!isFinishing()) {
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
