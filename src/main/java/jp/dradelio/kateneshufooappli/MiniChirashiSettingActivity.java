/*
 * Screen that lets the user switch MiniChirashi delivery on or off for their registered my-area
 * and sends the choice to the server. The choice is kept in positionMyArea_ as a list index: 0 is
 * 通知しない and 1 is 通知する. It is seeded from MiniChirashiDeliveryLogic, changed by onItemClick and
 * sent by onClick. If no my-area is registered, the list and its message are hidden and the index
 * is forced to 0. On rotation the index is copied into bundle_, the layout is set again, and
 * reInitView rebuilds the views from that index.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;

import quaretia.logic.MiniChirashiDeliveryLogic;

import quaretia.logic.MyAreaLogic;
import jp.dradelio.kateneshufooappli.util.Common;

public class MiniChirashiSettingActivity extends QuaretiaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Row labels. A row's index is the value stored in positionMyArea_ and sent to the server, so
	 * their order matters.
	 */
	private static final String[] SELECT_ITEMS = new String[] { "通知しない", "通知する" };

	private ListView mListView;
	/**
	 * Selected row, 0 or 1. It is always 0 when no my-area exists.
	 */
	private int positionMyArea_;
	private ProgressDialog progress_;
	/**
	 * Carries only the selected row across configuration changes, written by saveViewData and read
	 * by reInitView.
	 */
	private Bundle bundle_;

	/**
	 * Kept so the server callback can show its retry dialog against this activity.
	 */
	private Context context;

	//リトライ用にonClickを呼ぶ
	private final MiniChirashiSettingActivity self = this;

	@Override
	/**
	 * 初期処理
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mini_setting);

		context = this;

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);
		TextView tv = (TextView) titleBar.findViewById(R.id.titleBarSettings);
		tv.setText(getString(R.string.log_minichirashi_setting));

		ImageView closeButton = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(this);

		// Maps the stored push flag to a row: true selects 1 (通知する) and false selects 0.
		positionMyArea_ = MiniChirashiDeliveryLogic.shouldPushMyArea(context) ? 1 : 0;
		mListView = (ListView) findViewById(R.id.listViewMiniMyArea);
		// Without a registered my-area the list gets no adapter. setListViewHeight relies on that
		// null adapter to skip sizing.
		if (new MyAreaLogic().getMyArea(this) == null) {
			findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			positionMyArea_ = 0;
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS);
			mListView.setAdapter(adapter);
			mListView.setSelector(R.drawable.cell);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(this);
			// The row is checked only after the adapter and single-choice mode are set, because
			// checking a row needs both.
			mListView.setItemChecked(positionMyArea_, true);
		}

		ImageView registButton = (ImageView) findViewById(R.id.settingButton);
		registButton.setOnClickListener(this);

		// Must exist before the first rotation, when saveViewData writes into it.
		bundle_ = new Bundle();
	}

	/**
	 * View初期化<br>
	 * 画面を回転したとき
	 */
	private void reInitView() {
		//タイトルバー初期化処理
		//ヘッダ左ボタン
		Button bLeft = (Button) findViewById(R.id.titleBarLeftButton);
		// The header back button closes the screen without sending anything.
		bLeft.setText(getString(R.string.button_back));
		bLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//ヘッダ右ボタン
		View bRight = findViewById(R.id.titleBarRightButton);
		bRight.setVisibility(View.INVISIBLE);
		//ヘッダタイトル
		TextView titleBar = (TextView) findViewById(R.id.titleBarTextView);
		titleBar.setText(getString(R.string.log_minichirashi_setting));

		// Restores the row that saveViewData stored just before this runs. The list is then
		// rebuilt the same way as in onCreate.
		positionMyArea_ = bundle_.getInt("POSITION_MYAREA");
		mListView = (ListView) findViewById(R.id.listViewMiniMyArea);
		if (new MyAreaLogic().getMyArea(this) == null) {
			findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			positionMyArea_ = 0;
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS);
			mListView.setAdapter(adapter);
			mListView.setSelector(R.drawable.cell);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(this);
			mListView.setItemChecked(positionMyArea_, true);
		}

		ImageView doReg = (ImageView) findViewById(R.id.settingButton);
		doReg.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sizing runs once the list has a real width, because item measurement uses
		// listView.getWidth().
		setListViewHeight(mListView);
	}

	/**
	 * Viewのデータ保存<br>
	 * 画面を回転したとき
	 */
	private void saveViewData() {
		bundle_.putInt("POSITION_MYAREA", positionMyArea_);
	}

	/***
	 * 画面回転時イベント
	 */
	@Override
	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
		// Saves before setContentView replaces the views, then reInitView binds the new ones.
		saveViewData();
		setContentView(R.layout.mini_setting);
		reInitView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendLog();
	}

	/**
	 * Shufooログ送信
	 */
	private void sendLog() {
		deliverSiteCatalystLog();
	}

	private void deliverSiteCatalystLog() {
		Hashtable<String, Object> idTbl = new Hashtable<String, Object>();
		idTbl.put("eVar55", "D=c55");
		idTbl.put("prop55", Common.getSiteCatalystLoginSt(this));

		// Sends a page view with the screen name and the settings channel. The table carries
		// eVar55 and prop55, and prop55 holds the login status from Common.
		Common.trackOverridesCustom(getString(R.string.log_minichirashi_setting), getString(R.string.log_channel_setting), idTbl);
	}

	/**
	 * リストビュの高さを調整する
	 */
	private void setListViewHeight(ListView listView) {
		ArrayAdapter<?> listAdapter = (ArrayAdapter<?>) listView.getAdapter();
		// マイエリア未登録時はアダプターが設定されない
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		// Items may be at most the list's current width. Height is left unbounded so each row
		// reports its natural height.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		// Adds one divider between each pair of rows. For example, two 48px rows with a 1px
		// divider give 48 + 48 + 1 = 97.
		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Dividing and multiplying by the same scaledDensity keeps the pixel total. The int cast
		// only drops any float fraction.
		totalHeight = (int) ((totalHeight / metrics.scaledDensity) * metrics.scaledDensity);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Replaces the list's layout height with the summed content height.
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		switch (adapterView.getId()) {
			case R.id.listViewMiniMyArea:
				// Only records the tap. Nothing is sent until the setting button is pressed.
				positionMyArea_ = position;
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the close icon, meaning the setting button, starts the
		// server update.
		if (v.getId() != R.id.titleBarSettingsClose) {
			// 登録する
			progress_ = Common.showProgressDialog(this, null, "設定中です", null);
			//サーバ処理（登録、削除）
			new MiniChirashiDeliveryLogic() {
				@Override
				protected void endAPI(Exception e) {
					// Skips all UI work if the activity is already closing when the request
					// returns.
					if (isFinishing()) {
						return;
					}

					progress_ = Common.endProgressDialog(progress_);

					if (e != null) {
						// 通信エラー
						Common.showRetry(context, getString(R.string.message_data_error), false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry reruns this whole onClick with the same view, so a new
								// progress dialog appears and the request is sent again.
								self.onClick(v);
							}
						}, null);
						return;
					} else {
						// Preferenceへ保存
						if (new MyAreaLogic().getMyArea(MiniChirashiSettingActivity.this) == null) {
							// The row is written to preferences here only when no my-area is
							// registered. In every success case the screen then closes.
							MiniChirashiDeliveryLogic.updateMiniDeliveryStatus(MiniChirashiSettingActivity.this, positionMyArea_);
						}
						finish();
					}
				}
			}.updateServerMiniChirashiDeliveryStatus(this, positionMyArea_);
		} else {
			// キャンセルする
			finish();
		}
	}

}
