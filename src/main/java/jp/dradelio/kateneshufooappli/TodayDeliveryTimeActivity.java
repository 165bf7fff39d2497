/*
 * Lets the user choose one of nine rows as the daily push time, then sends that choice to the
 * server and stores it locally when the settings button is pressed. onCreate first migrates legacy
 * SharedPreferences into a TodayDeliveryTime record and then reads the stored record back from
 * TodayDeliveryTimeLogic. It turns the record's flags and hour into a checked list position. List
 * clicks change deliveryTimeTd_ and deliveryTimePosition_ in place. The settings button converts
 * the time and notice positions into hour-type codes, sends them through PushDeliveryTimeDao and,
 * on success, saves the record, clears the legacy preferences and closes the screen half a second
 * later.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.dao.PushDeliveryTimeDao;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.entities.TodayDeliveryTime;
import quaretia.logic.TodayDeliveryTimeLogic;

/**
 * The activity itself handles clicks on the title-bar close icon, while the list rows and the
 * settings button use the inner listener classes.
 */
public class TodayDeliveryTimeActivity extends QuaretiaBaseActivity implements View.OnClickListener {

    /**
     * Labels for the time list, where the array index is the list position. Positions 0 and 1 are
     * special choices and positions 2 to 8 are hour rows, which onItemClick and map turn into
     * numbers.
     */
    private final static String[] DELIVERY_TIME_ITEMS;
    static {
        DELIVERY_TIME_ITEMS = new String[]{
                "\u901a\u77e5\u3057\u306a\u3044",
                "\u304a\u307e\u304b\u305b",
                "\uff21\uff2d\uff16\u6642\u53f0",
                "\uff21\uff2d\uff17\u6642\u53f0",
                "\uff21\uff2d\uff18\u6642\u53f0",
                "\uff21\uff2d\uff19\u6642\u53f0",
                "\uff21\uff2d\uff11\uff10\u6642\u53f0",
                "\uff21\uff2d\uff11\uff11\u6642\u53f0",
                "\uff21\uff2d\uff11\uff12\u6642\u53f0",
        };
    }

    /**
     * Two labels whose index, 0 or 1, matches deliveryNoticePosition_.
     */
    private final static String[] DELIVERY_NOTICE_ITEMS;
    static {
        DELIVERY_NOTICE_ITEMS = new String[]{
                "\u901a\u77e5\u3057\u306a\u3044",
                "\u901a\u77e5\u3059\u308b\uff08\uff21\uff2d\uff10\u6642\u53f0\uff09"
        };
    }

    // List position -> push hour type
    private final HashMap<Integer, Integer> map = new HashMap<Integer,Integer>() {
        private static final long serialVersionUID = 7288192169490775315L;
        {
            // Each hour row p maps to p + 4, so position 2 gives 6 and position 8 gives 12.
            // Positions 0 and 1 are absent because setPushQueryParamData handles them before
            // looking here.
            put(2,6);
            put(3,7);
            put(4,8);
            put(5,9);
            put(6,10);
            put(7,11);
            put(8,12);
        }
    };

    private ListView  mListView;
    private ScrollView mDeliveryScrollView;
    private TextView mTvFukidashiChirashiTitle;

    /**
     * Checked row of the time list, from 0 to 8, which setPushQueryParamData later turns into the
     * today hour code.
     */
    private int deliveryTimePosition_;
    /**
     * Either 0 or 1. Any nonzero value becomes fresh hour code 0, and 0 becomes -1.
     */
    private int deliveryNoticePosition_;
    private ProgressDialog progressDialog_;

    private final TodayDeliveryTimeLogic todayDeliveryTimeLogic = new TodayDeliveryTimeLogic();
    private Bundle bundle_;
    /**
     * Points at this activity, so the inner listener classes can reach preferences and the DAO
     * through it.
     */
    private Context context = this;
    /**
     * Replaced in onCreate by the stored record, which may be null, so every listener recreates it
     * when null.
     */
    private TodayDeliveryTime deliveryTimeTd_ = new TodayDeliveryTime();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delivery);

        LinearLayout mlinearLayout = (LinearLayout)this.findViewById(R.id.titleBarForSettings);
        mlinearLayout.setVisibility(View.VISIBLE);
        mTvFukidashiChirashiTitle = (TextView)this.findViewById(R.id.titleBarSettings);
        ImageView mImageView = (ImageView)mlinearLayout.findViewById(R.id.titleBarSettingsClose);
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setOnClickListener(this);

        // Must run before getDeliveryHour, so that values written by the migration are the ones
        // read back just below.
        this.migrateFrom332();

        // Set ListView data and select
        this.deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        // ここで設定を取得
        deliveryTimeTd_ = todayDeliveryTimeLogic.getDeliveryHour(context);
        // Null gives position 1, not-notice alone gives 0, and leave alone gives 1. When neither
        // flag is set, the position comes from the hour. When both flags are true, no branch
        // matches and the default of 1 set above stays.
        if(deliveryTimeTd_ == null){
            this.deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if(!deliveryTimeTd_.getLeaveFlag() && deliveryTimeTd_.getNotNoticeFlag()){
            this.deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_MINUTE;
        } else if(deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()){
            this.deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if(!deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()){
            int deliverPosition;
            // For example, stored hour 9 gives 9 - 7 = 2, which is greater than 1, so the position
            // is 2, the inverse of position + 7 in onItemClick. Stored hour 8 gives 1, which is
            // not greater than 1, so the raw 8 becomes the position.
            if(1 < deliveryTimeTd_.getDeliveryTime() - 7){
                deliverPosition = deliveryTimeTd_.getDeliveryTime() - 7;
            }else{
                deliverPosition = deliveryTimeTd_.getDeliveryTime();
            }
            this.deliveryTimePosition_ = deliverPosition;
        }

        mDeliveryScrollView = (ScrollView)findViewById(R.id.deliveryScrollView);

        ((TextView)findViewById(R.id.titleBarSettings)).setText(getString(R.string.log_delivery_time));

        mListView =(ListView)findViewById(R.id.listViewDeliveryTime);
        // A raw ArrayAdapter, which is why onCreate suppresses unchecked warnings.
        mListView.setAdapter(new ArrayAdapter((Context)this, R.layout.delivery_item, DELIVERY_TIME_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new MyItemDeliveryClickListener());
        // Checks the row derived above, and CHOICE_MODE_SINGLE keeps at most one row checked.
        mListView.setItemChecked(deliveryTimePosition_, true);

        // The PushMigration defaults are reused here as positions, so a null record or a cleared
        // notice flag gives 0 and a set flag gives 1.
        if(deliveryTimeTd_ == null){
            this.deliveryNoticePosition_ = PushMigration.DEFAULT_DELIVERY_MINUTE;
        } else if(!deliveryTimeTd_.getDeliveryNoticeFlag()){
            this.deliveryNoticePosition_ = PushMigration.DEFAULT_DELIVERY_MINUTE;
        } else if(deliveryTimeTd_.getDeliveryNoticeFlag()){
            this.deliveryNoticePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        }

        // 設定ボタン押された
        ((ImageView)findViewById(R.id.settingButton)).setOnClickListener(new MyItemSettingButtonListener());

        this.bundle_ = new Bundle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain and loss. Each time it reinstalls the title filter, sets the
        // title text again so that the filter runs on it, and refits the list.
        super.onWindowFocusChanged(hasFocus);

        // ellipsis
        mTvFukidashiChirashiTitle.setFilters(new InputFilter[] { new TextViewNoBreak() });
        mTvFukidashiChirashiTitle.setText(getString(R.string.log_delivery_time));

        // Fixing the list to its full content height leaves scrolling to the outer ScrollView,
        // which is then scrolled back to the top.
        setListViewHeight (mListView);

        mDeliveryScrollView.fullScroll(ListView.FOCUS_UP);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SETTINGS_TODAY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Input filter that shortens the title to the text view's width minus its compound padding,
     * inserting "..." where the text is cut.
     */
    private class TextViewNoBreak implements InputFilter   {
        @Override
        public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Our paint
            TextPaint paint = mTvFukidashiChirashiTitle.getPaint();

            // Our allowed width, don't forget to subtract padding!
            int allowed = mTvFukidashiChirashiTitle.getWidth()
                    - mTvFukidashiChirashiTitle.getCompoundPaddingLeft()
                    - mTvFukidashiChirashiTitle.getCompoundPaddingRight();

            // Resulting text
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // Start of the segment being measured
            int start_end = start;
            // Measures the segment from start_end through the current character. For example, with
            // a width of 100 and 10 px glyphs in a 15-character title, at index 10 the width is
            // 110, so characters 0 to 9 plus "..." are appended and the segment restarts at 10.
            // The later characters 10 to 14 stay within 100 and are not appended.
            for(; start < end; start++){
                if(Layout.getDesiredWidth(source, start_end, start + 1, paint) > allowed){
                    ssb.append(source.subSequence(start_end, start)).append("...");
                    start_end = start;
                } else if (String.valueOf(source.charAt(start)) == "...") {
                    ssb.append(source.subSequence(start_end, start));
                    start_end = start;
                }
            }
            // Returns the source unchanged if nothing was cut.
            if(ssb.length() == 0){
                ssb.append(source);
            }

            return ssb;
        }
    }

    // リストの各項目が画面をしめられるようにリストの高さを自動で調整するメソッド
    @SuppressWarnings("unchecked")
    private void setListViewHeight(ListView list) {
        // リストのアダプタを取得
        ArrayAdapter adapter = (ArrayAdapter)list.getAdapter();
        // 横幅を固定して、縦方向の長さだけ測定できるようにする
        int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;

        // Each row is inflated fresh with a null convertView, so this measures every item the
        // adapter holds, not only the visible rows.
        for(int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, list);
            // 横幅指定だけで測定できるようにする（縦は無限の広さを指定）
            listItem.measure(widthMeasureSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // リストの境界線の長さを足し算
        int newHeight = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        newHeight = (int)((float)newHeight / displaymetrics.scaledDensity * displaymetrics.scaledDensity);

        // リストの長さを決定
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // For example, nine rows of 48 px with 1 px dividers give 432 + 8 = 440 px for the list
        // height.
        params.height = newHeight;
        list.setLayoutParams(params);

        list.requestLayout();
    }

    /**
     * Handles clicks on the time list by rewriting the record's flags and hour for the chosen row.
     */
    private class MyItemDeliveryClickListener implements AdapterView.OnItemClickListener {
        //配達時刻リスナー
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            synchronized (this) {
                if(deliveryTimeTd_ == null){
                    deliveryTimeTd_ = new TodayDeliveryTime();
                }

                // Recorded before the switch, so setPushQueryParamData later sees the same row
                // that the record was built from.
                deliveryTimePosition_ = position;
                switch (deliveryTimePosition_) {
                    case 0:
                        //通知しない
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(true);
                        break;
                    case 1:
                        // おまかせ
                        deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
                        deliveryTimeTd_.setLeaveFlag(true);
                        deliveryTimeTd_.setNotNoticeFlag(false);
                        deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
                        break;
                    default:
                        // For example, position 2 stores hour 9, which onCreate maps back to row
                        // 2.
                        deliveryTimeTd_.setDeliveryTime(position + 7);
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(false);
                        deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
                        break;
                }
            }
        }
    }

    /**
     * Mirror of the time listener for the notice choice. Position 0 clears the notice flag,
     * position 1 sets it, and any other position leaves the record unchanged.
     */
    private class MyItemNoticeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // 配達通知リスナー
            synchronized (this) {
                if(deliveryTimeTd_ == null){
                    deliveryTimeTd_ = new TodayDeliveryTime();
                }

                deliveryNoticePosition_ = position;
                switch (deliveryNoticePosition_) {
                    case 0:
                        //通知しない
                        deliveryTimeTd_.setDeliveryNoticeFlag(false);
                        break;
                    case 1:
                        // 通知
                        deliveryTimeTd_.setDeliveryNoticeFlag(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class MyItemSettingButtonListener implements View.OnClickListener {
        /**
         * Holds this listener because, inside the dialog's anonymous class, this refers to the
         * dialog listener. The retry calls self.onClick(v), which reruns the whole save.
         */
        private final MyItemSettingButtonListener self = this;

        //設定ボタンリスナー
        @Override
        public void onClick(final View v) {
            // With no record, falls back to auto mode with notice off, the same values the auto
            // row sets. The positions are not changed, so the hour codes still come from them.
            if(deliveryTimeTd_ == null){
                deliveryTimeTd_ = new TodayDeliveryTime();
                deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
                deliveryTimeTd_.setLeaveFlag(true);
                deliveryTimeTd_.setNotNoticeFlag(false);
                deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
                deliveryTimeTd_.setDeliveryNoticeFlag(false);
            }
            // The hour codes are stored through PushDeliveryTimeDao before
            // updateServerDeliveryTime is called on the DAO below.
            setPushQueryParamData();

            // Show Progress Dialog
            progressDialog_ = Common.showProgressDialog(TodayDeliveryTimeActivity.this, null, "\u8a2d\u5b9a\u4e2d\u3067\u3059", null);

            // endRead gets a non-null exception on failure, which leads to the retry dialog. A
            // null exception means success.
            new PushDeliveryTimeDao(){
                @Override
                protected void endRead(final Exception e) {
                    // End Progress Dialog
                    progressDialog_ = Common.endProgressDialog(progressDialog_);

                    if (e != null) {
                        // エラー
                        Common.showRetry(context, getString(R.string.message_data_error), false,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface di, final int i) {
                                        // ネットワークエラー時リトライ
                                        self.onClick(v);
                                    }
                                }, null);
                    }else{
                        // 成功
                        // 本日サービス配達時刻更新
                        todayDeliveryTimeLogic.updateDeliveryHour(context, deliveryTimeTd_);
                        // Clearing the legacy file removes KEY_LEAVE_FLAG, so migrateFrom332 does
                        // nothing in later onCreate calls.
                        SharedPreferences preferences = context.getSharedPreferences(PushMigration.KEY_NAME, Context.MODE_PRIVATE);
                        preferences.edit().clear().apply();
                        // A new Timer is created on each success, and it closes the screen 500 ms
                        // later.
                        new Timer().schedule(new DelayFinishActivity(), 500);
                    }
                }
            }.updateServerDeliveryTime(context);
        }
    }

    /**
     * run executes on the Timer's own thread, not the main thread.
     */
    private class DelayFinishActivity extends TimerTask {
        @Override
        public void run() {
            finish();
        }
    }

    // Migrate legacy delivery time preferences
    @SuppressWarnings("deprecation")
    private void migrateFrom332(){
        // Acts only when the legacy file holds the leave-flag key; otherwise it leaves everything
        // untouched.
        SharedPreferences preferences = context.getSharedPreferences(PushMigration.KEY_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PushMigration.KEY_LEAVE_FLAG)){
            int hour = preferences.getInt(PushMigration.KEY_DELIVERY_TIME, PushMigration.DEFAULT_DELIVERY_TIME);
            boolean notNoticeFlag = preferences.getBoolean(PushMigration.KEY_NOT_NOTICE_FLAG, PushMigration.DEFAULT_NOT_NOTICE_FLAG);
            boolean leaveFlag = preferences.getBoolean(PushMigration.KEY_LEAVE_FLAG, PushMigration.DEFAULT_LEAVE_FLAG);

            // Starts from the auto hour and minute with every flag false, and then overwrites
            // these from the legacy flags.
            deliveryTimeTd_ = new TodayDeliveryTime();
            deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
            deliveryTimeTd_.setLeaveFlag(false);
            deliveryTimeTd_.setNotNoticeFlag(false);
            deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
            deliveryTimeTd_.setDeliveryNoticeFlag(false);

            if(notNoticeFlag && !leaveFlag){
                deliveryTimeTd_.setLeaveFlag(false);
                deliveryTimeTd_.setNotNoticeFlag(true);
            } else if(!notNoticeFlag && leaveFlag) {
                deliveryTimeTd_.setLeaveFlag(true);
                deliveryTimeTd_.setNotNoticeFlag(false);
            } else {
                // Reached when both legacy flags are equal, either both false or both true. The
                // stored hour is then reduced by 4, so 10 becomes 6.
                deliveryTimeTd_.setDeliveryTime(hour -= 4);
            }

            // The legacy file is not cleared here, so the migration repeats on every onCreate
            // until a save succeeds.
            todayDeliveryTimeLogic.updateDeliveryHour(context, deliveryTimeTd_);
        }
    }

    private void setPushQueryParamData(){
        int hourType;
        // Time position to today code: 0 gives -1, 1 gives -2, and rows 2 to 8 take their map
        // value, for example row 5 gives 9.
        switch(deliveryTimePosition_){
            case 0:
                hourType = -1;
                break;
            case 1:
                hourType = -2;
                break;
            default:
                hourType = map.get(deliveryTimePosition_);
                break;
        }
        PushDeliveryTimeDao.setHourTypeToday(context,hourType);

        // Any nonzero notice position gives 0, and position 0 gives -1.
        hourType = deliveryNoticePosition_ != 0 ? 0 : -1;
        PushDeliveryTimeDao.setHourTypeFresh(context,hourType);
    }

    /**
     * Keys and defaults of the legacy preference file. DEFAULT_DELIVERY_TIME and
     * DEFAULT_DELIVERY_MINUTE also serve in onCreate as list positions 1 and 0.
     */
    public interface PushMigration {
        public static final String KEY_NAME = "DeliveryTime_Name";
        public static final String KEY_DELIVERY_TIME = "DeliveryTime_DeliveryTime";
        public static final String KEY_NOT_NOTICE_FLAG = "DeliveryTime_NotNoticeFlag";
        public static final String KEY_DELIVERY_MINUTE = "DeliveryTime_DeliveryMinute";
        public static final String KEY_LEAVE_FLAG = "DeliveryTime_LeaveFlag";

        public static final int DEFAULT_DELIVERY_TIME = 1;
        public static final boolean DEFAULT_NOT_NOTICE_FLAG = false;
        public static final int DEFAULT_DELIVERY_MINUTE = 0;
        public static final boolean DEFAULT_LEAVE_FLAG = false;
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar close icon is handled, and any other view id is ignored.
        switch (v.getId()) {
            case R.id.titleBarSettingsClose:
                finish();
                break;
            default:
                break;
        }
    }
}
