/*
 * Screen that lets the user pick tomorrow's delivery notification time from a five-row
 * single-choice list. onCreate loads the stored setting through TomorrowDeliveryTimeLogic, turns
 * its two flags and hour into a row index and checks that row. Tapping a row updates both
 * position_ and deliveryTimeTm_. The setting button converts position_ into a server hour type,
 * sends it with PushDeliveryTimeDao, and on success saves deliveryTimeTm_ locally and closes the
 * screen. A configuration change keeps position_ in bundle_ and rebuilds the layout through
 * initView.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.dao.PushDeliveryTimeDao;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.entities.TomorrowDeliveryTime;
import quaretia.logic.TomorrowDeliveryTimeLogic;

public class TomorrowDeliveryTimeActivity extends QuaretiaBaseActivity implements OnClickListener {

    /**
     * Row order is relied on elsewhere: rows 0 and 1 are special modes, and rows 2 to 4 are hour
     * rows read through map and through the position+3 arithmetic.
     */
    private static final String[] DELIVERY_TIME_ITEMS = { "通知しない", "おまかせ", "ＰＭ８時台", "ＰＭ９時台",
        "ＰＭ１０時台" };

	/**
	 * Turns the tapped row into the flags and hour on deliveryTimeTm_ and records position_ for
	 * setPushQueryParamData and saveViewData.
	 */
	private class MyItemDeliveryClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		    synchronized (this) {

		        // The stored load in onCreate can return null, so an entity is created here to
		        // give the setters a target.
		        if(deliveryTimeTm_ == null){
		    		deliveryTimeTm_ = new TomorrowDeliveryTime();
		    	}
				position_ = position;
		    	switch(position_) {
		    	// Row 0 sets only the flag pair (leave false, no-notice true), and onCreate reads
		    	// that pair back as row 0; hour and minute keep their earlier values.
		    	case 0: //通知しない
		    		deliveryTimeTm_.setLeaveFlagTm(false);
		    		deliveryTimeTm_.setNotNoticeFlagTm(true);
		    		break;
		    	// Row 1 takes the automatic hour and minute from the logic object and sets the
		    	// leave flag.
		    	case 1: // おまかせ
		    		deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
		    		deliveryTimeTm_.setLeaveFlagTm(true);
		    		deliveryTimeTm_.setNotNoticeFlagTm(false);
		    		deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
		    		break;
		    	// Hour rows store position+3, so row 2 gives 5 and row 4 gives 7; onCreate
		    	// reverses this with deliveryTime - 3.
		    	default:
		    		deliveryTimeTm_.setDeliveryTimeTm(position+3);
		    		deliveryTimeTm_.setLeaveFlagTm(false);
		    		deliveryTimeTm_.setNotNoticeFlagTm(false);
		    		deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
		    	}
		    }
		}
	}

	private class MyItemSettingButtonListener implements OnClickListener {
		/**
		 * Kept so the retry dialog callback can rerun this same onClick with the original view.
		 */
		private final MyItemSettingButtonListener self = this;

		@Override
		public void onClick(final View v) {

			// With no entity, the request falls back to automatic mode, but position_ is left
			// unchanged.
			if(deliveryTimeTm_ == null){
				deliveryTimeTm_ = new TomorrowDeliveryTime();
	    		deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
	    		deliveryTimeTm_.setLeaveFlagTm(true);
	    		deliveryTimeTm_.setNotNoticeFlagTm(false);
	    		deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
	    	}

			// Hands the hour type for position_ to PushDeliveryTimeDao before the request starts.
			setPushQueryParamData();

			progressDialog_ = Common.showProgressDialog(TomorrowDeliveryTimeActivity.this, null, "設定中です", null);

			new PushDeliveryTimeDao() {
				@Override
				protected void endRead(final Exception error) {
					// The dialog is dismissed before branching, so it closes on both success and
					// failure.
					progressDialog_ = Common.endProgressDialog(progressDialog_);

					if (error != null) {
						// Retry reruns the whole onClick: the entity check, the parameter step and
						// a new request.
						Common.showRetry(context, getString(R.string.message_data_error), false,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										self.onClick(v);
									}
								}, null);

					} else {
						// The local copy is written only after the server call reports no error.
						tomorrowDeliveryTimeLogic.updateDeliveryHour(context,deliveryTimeTm_);

                        // The activity closes 500 ms later from the timer's own thread.
                        final Timer timer = new Timer();
                        timer.schedule(new DelayFinishActivity(), 500l);
					}
				}
			}.updateServerDeliveryTime(context);
		}
	}

    /**
     * Timer task whose run closes this activity.
     */
    private class DelayFinishActivity extends TimerTask
    {
        @Override
        public void run() {
        	finish();
        }
    }

	/**
	 * Back button handler, attached only by initView.
	 */
	private class LeftButtonListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			TomorrowDeliveryTimeActivity.this.finish();
		}
	}

	private ListView mListView;
	private Bundle bundle_;
	private TextView mTvFukidashiChirashiTitle;

	/**
	 * Checked row, 0 to 4, shared by the item listener, setPushQueryParamData and saveViewData.
	 */
	private int position_;
	// list position -> hour type sent to the server
	private final Map<Integer, Integer> map = new HashMap<Integer, Integer>(){
		private static final long serialVersionUID = -6050108322618958942L;
		{
			// Only rows 2 to 4 have entries; rows 0 and 1 are given negative codes in
			// setPushQueryParamData.
			put(2, 20);
			put(3, 21);
			put(4, 22);
		}};

	private final TomorrowDeliveryTimeLogic tomorrowDeliveryTimeLogic = new TomorrowDeliveryTimeLogic();

    private ProgressDialog progressDialog_;

	private Context context = this;
	/**
	 * Replaced in onCreate by the stored value, which may be null.
	 */
	private TomorrowDeliveryTime deliveryTimeTm_ = new TomorrowDeliveryTime();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delivery);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);
		mTvFukidashiChirashiTitle =(TextView) findViewById(R.id.titleBarSettings);
		// 閉じる
		ImageView tvClose = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		tvClose.setVisibility(View.VISIBLE);
		tvClose.setOnClickListener(this);

		((TextView) findViewById(R.id.titleDeliveryTime)).setText(R.string.tomorrowTitleDeliveryTime) ;
		((TextView) findViewById(R.id.messageDeliveryTime)).setText(R.string.tomorrowMessageDeliveryTime);


		deliveryTimeTm_ = tomorrowDeliveryTimeLogic.getDeliveryHour(context);

		if (deliveryTimeTm_ == null) {
			// With nothing stored, row 1 (automatic) is checked.
			position_ = 1;

		}else{
            // If both flags are true, no branch matches and position_ keeps its default of 0.
            if(!deliveryTimeTm_.getLeaveFlagTm() && deliveryTimeTm_.getNotNoticeFlagTm()){
            	//通知しない
            	position_ = 0;
            }else if(deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()){
            	//おまかせ
            	position_ = 1;
            }else if(!deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()){
            	//PM8時台, PM9時台, PM10時台
            	int deliveryTime = deliveryTimeTm_.getDeliveryTimeTm();
            	// Stored hours above 1 are shifted back to rows, for example 5 gives row 2 and 7
            	// gives row 4; values 0 and 1 are used directly as the row index.
            	if(1 < deliveryTime){
        			position_ = deliveryTime - 3;
        		}else{
        			position_ = deliveryTime;
        		}
            }
        }

		mListView = (ListView) findViewById(R.id.listViewDeliveryTime);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS));

		mListView.setSelector(R.drawable.cell);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		MyItemDeliveryClickListener listener = new MyItemDeliveryClickListener();

		mListView.setOnItemClickListener(listener);

		// Single choice mode keeps only this row checked until the user taps another.
		mListView.setItemChecked(position_, true);

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();

        // This height is temporary; onWindowFocusChanged replaces it with the measured total of
        // the rows.
        layoutParams.height += 10000;

        mListView.setLayoutParams(layoutParams);
		mListView.requestLayout();

		final ImageView settingButton = (ImageView) findViewById(R.id.settingButton);
		settingButton.setOnClickListener(new MyItemSettingButtonListener());

		// Holds only the checked row, across the layout rebuild in onConfigurationChanged.
		bundle_ = new Bundle();

	}

    /**
     * Title filter that measures the text with the title's paint and, once the drawn width passes
     * the view's inner width, appends the part that fits followed by "...".
     */
    private class TextViewNoBreak implements InputFilter {

        // コンストラクタ
        public TextViewNoBreak() {
        }

        // フィルター
		@Override
        public CharSequence filter(CharSequence source, int start, int end,
        		Spanned dest, int dstart, int dend) {

            TextPaint tp = mTvFukidashiChirashiTitle.getPaint();

            // TextViewの幅からPadding分を除いた幅を取得する
            int width = mTvFukidashiChirashiTitle.getWidth()
            		- mTvFukidashiChirashiTitle.getCompoundPaddingLeft()
            		- mTvFukidashiChirashiTitle.getCompoundPaddingRight();

            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // ソース文字列から改行文字で改行扱いになるケースを除き
            // 折り返しが発生しない文字列を抜き出す
            int si = start;
            // si marks the start of the current segment, and each step measures the text from si
            // through i; when it overflows, the segment is cut before i and measuring restarts at
            // i.
            for(int i = start; i < end; i++) {
                // 表示時の幅を取得
                float w = Layout.getDesiredWidth(source, si, i + 1, tp);
                if(w > width) {
                	// 幅を越えたので抜き出す
                    ssb.append(source.subSequence(si, i));
                    // 抜きだした直後の文字から改めて同じ処理
                    si = i;
                    //just add ...
                    ssb.append("...");

                }
                //if char is ..., append string
                if(String.valueOf(source.charAt(i)) == "...") {
                    ssb.append(source.subSequence(si, i));
                    si = i;
                }
            }
            // If nothing has been cut, the whole source is appended.
            if(ssb.length() == 0) {
                // 1文字も追加されないときはそのまま追加
                ssb.append(source);
            }

            return ssb;
        }
    }


    /**
     * Rebuilds the screen after setContentView in onConfigurationChanged: back button, title
     * texts, the list with its saved row, and the setting button.
     */
    private void initView() {

		Button lButton = (Button) findViewById(R.id.titleBarLeftButton);
		lButton.setText(getString(R.string.button_back));
		OnClickListener lButtonListener = new LeftButtonListener();
		lButton.setOnClickListener(lButtonListener);

		View rButton = findViewById(R.id.titleBarRightButton);
		rButton.setVisibility(View.INVISIBLE);

		TextView tv = (TextView) findViewById(R.id.titleBarTextView);
		tv.setText(getString(R.string.log_delivery_time_tomorrow));

		((TextView) findViewById(R.id.titleDeliveryTime)).setText(R.string.tomorrowTitleDeliveryTime) ;
		((TextView) findViewById(R.id.messageDeliveryTime)).setText(R.string.tomorrowMessageDeliveryTime);

		ListView lv =(ListView) findViewById(R.id.listViewDeliveryTime);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS));

		lv.setSelector(R.drawable.cell);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		MyItemDeliveryClickListener listener = new MyItemDeliveryClickListener();

		lv.setOnItemClickListener(listener);

		// Restores the row stored by saveViewData before the layout was replaced.
		lv.setItemChecked(bundle_.getInt("POSITION"), true);

		setListViewHeight(lv);

		final ImageView settingButton = (ImageView) findViewById(R.id.settingButton);
		settingButton.setOnClickListener(new MyItemSettingButtonListener());
    }

    private void saveViewData() {

		bundle_.putInt("POSITION", position_);
	}

    /**
     * Gives the list the full height of its rows so it does not scroll. Each row is measured at
     * AT_MOST the list width, and count-1 dividers are added; for example, 5 rows of 100 px with 2
     * px dividers give 508.
     */
    private void setListViewHeight(final ListView listView) {

		final ArrayAdapter<?> listAdapter = (ArrayAdapter<?>) listView.getAdapter();
		final int totalWidth =
			MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
		int totalHeight = 0;
		final int nItem = listAdapter.getCount();

		for (int i = 0; i < nItem; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(totalWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);

		DisplayMetrics metrics = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Dividing and then multiplying by scaledDensity returns the total, up to float rounding,
    	// before it is truncated to an int.
    	int lvHeight = (int) (totalHeight/metrics.scaledDensity*metrics.scaledDensity);

		final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.height = lvHeight;
		listView.setLayoutParams(layoutParams);
		listView.requestLayout();
	}

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);

      // Runs on each focus change, when the views have real widths. It installs the filter before
      // setText so that the title passes through it, then resizes the list.
      mTvFukidashiChirashiTitle.setFilters(new InputFilter[]{new TextViewNoBreak()});
      mTvFukidashiChirashiTitle.setText(getString(R.string.log_delivery_time_tomorrow));
      setListViewHeight(mListView);
    }
    @Override
	protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onResume() {
    	super.onResume();

    	// Reports a screen view on every resume.
    	AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SETTINGS_TOMORROW);
    }

	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The position must be saved before setContentView discards the current views.
		saveViewData();

		setContentView(R.layout.delivery);

		initView();
    }

	/**
	 * Row 0 gives -1 and row 1 gives -2; rows 2, 3 and 4 give 20, 21 and 22 through map.
	 */
	private void setPushQueryParamData() {

		int deliveryTimeValue = 0;

		if (position_ == 0) {
			deliveryTimeValue = -1;
		}else if (position_ == 1) {
			deliveryTimeValue = -2;
		}else{
			deliveryTimeValue = map.get(position_);
		}

		PushDeliveryTimeDao.setHourTypeTomorrow(context, deliveryTimeValue);
	}

	@Override
	public void onClick(final View view) {
        // Only the close icon, registered in onCreate, is handled here.
        final int viewId = view.getId();

        // 閉じる
        if (viewId == R.id.titleBarSettingsClose) {
        	finish();
        }
	}
}
