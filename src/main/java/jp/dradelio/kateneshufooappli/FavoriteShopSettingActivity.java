/*
 * Lets the user choose whether to get notifications about favourite shops, using a single-choice
 * list of two items whose checked row starts from the stored status. Tapping a row only records
 * its position in mIndex. The confirm button sends that choice to the server through
 * FavoriteShopPushLogic. After a successful send, the choice is also stored on the device when no
 * my-area is set, and the screen closes. A failed send offers a retry. On a configuration change
 * the layout is inflated again and mIndex is carried across in mBundle. The list height is fixed
 * to its content so that both rows show without scrolling.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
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

import jp.dradelio.kateneshufooappli.logic.FavoriteShopPushLogic;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.logic.MyAreaLogic;

/**
 * お気に入り店舗設定画面Activityクラス
 */
public class FavoriteShopSettingActivity extends QuaretiaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** プッシュ通知未選択テキスト */
	private static final String TEXT_NO = "通知しない";

	/** プッシュ通知選択テキスト */
	private static final String TEXT_YES = "通知する";

	/** プッシュ設定用リスト */
	private static final String[] SELECT_ITEMS = new String[] { TEXT_NO, TEXT_YES };

	/** システム通信中ダイアログ */
	private ProgressDialog mProgress;
	
	/**
	 * Used inside the anonymous callbacks as the dialog context and to call this activity's
	 * onClick again for a retry.
	 */
	private final FavoriteShopSettingActivity self = this;
	
	private ListView mListView;
	/**
	 * Position in SELECT_ITEMS: 0 is TEXT_NO and 1 is TEXT_YES; it is both the checked row and the
	 * value sent and stored.
	 */
	private int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_shop_setting);

		LinearLayout titleBarTextView = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBarTextView.setVisibility(View.VISIBLE);
		TextView titleText = (TextView) titleBarTextView.findViewById(R.id.titleBarSettings);
		titleText.setText(getString(R.string.log_favorite_shop_setting));

		ImageView settingCloseLink = (ImageView) titleBarTextView.findViewById(R.id.titleBarSettingsClose);
		settingCloseLink.setVisibility(View.VISIBLE);
		settingCloseLink.setOnClickListener(this);

		// The stored status is used directly as a row index, so it must be 0 or 1 for
		// setItemChecked to mark a row.
		mIndex = FavoriteShopPushLogic.getFavoriteShopPushStatus(this);

		mListView = (ListView) findViewById(R.id.listViewFavoriteArea);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
		// リスト選択時にセレクターが虹色にならないように背景を変更する
		mListView.setSelector(R.drawable.cell);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setItemChecked(mIndex, true);

		// 確定ボタンのイベントをセットする
		ImageView ok = (ImageView) findViewById(R.id.settingButton);
		ok.setOnClickListener(this);

		// Created here so onConfigurationChanged can save mIndex into it later.
		mBundle = new Bundle();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Called on focus change because the list has a real width by then, which the measurement
		// needs.
		setListViewHeight(mListView);
	}

	/**
	 * リストの高さを設定する
	 * @param listView
	 */
	private void setListViewHeight(ListView listView) {

		// ListView の ListAdapter を取得
		ArrayAdapter<String> listAdapter = (ArrayAdapter<String>)listView.getAdapter();

		int totalHeight = 0;

		// Rows are measured at most as wide as the list, with unbounded height, so wrapped text
		// gives each row its full height.
		int specWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

		int size = listAdapter.getCount();

		for (int i = 0; i < size; i++) {
			// ListView の１つのアイテムを View として取得
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(specWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		// ListView に設定された DividerHeight の値の分を加算
		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// dp から px に変換
		int height = (int) (totalHeight / metrics.scaledDensity * metrics.scaledDensity);

		// ListView の LayoutParams を変更する
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// A fixed height equal to the content keeps both rows visible inside a scrolling parent.
		params.height = height;

		listView.setLayoutParams(params);
		listView.requestLayout();

	}

	/**
	 * Holds POSITION only within this activity instance, between saveViewData and reInitView
	 * during a configuration change.
	 */
	private Bundle mBundle;

	/**
	 * Rewires the freshly inflated layout after a configuration change and rechecks the row saved
	 * in mBundle, because setContentView discards the earlier views and listeners.
	 */
	private void reInitView() {
		Button back = (Button) findViewById(R.id.titleBarLeftButton);
		back.setText(getString(R.string.button_back));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View nextView = findViewById(R.id.titleBarRightButton);
		nextView.setVisibility(View.INVISIBLE);

		TextView title = (TextView) findViewById(R.id.titleBarTextView);
		title.setText(getString(R.string.log_favorite_shop_setting));

		mIndex = mBundle.getInt("POSITION");
		ListView list = (ListView) findViewById(R.id.listViewFavoriteArea);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
		// リスト選択時にセレクターが虹色にならないように背景を変更する
		list.setSelector(R.drawable.cell);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(this);
		list.setItemChecked(mIndex, true);

		setListViewHeight(list);

		ImageView ok = (ImageView) findViewById(R.id.settingButton);
		ok.setOnClickListener(this);
	}

	private void saveViewData() {
		mBundle.putInt("POSITION", mIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Must run before setContentView so the choice survives while the views are replaced, and
		// reInitView then reads it back.
		saveViewData();

		setContentView(R.layout.favorite_shop_setting);
		reInitView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// アナリティクス
		sendAnalyticsScreenView();
	}

	private void sendAnalyticsScreenView() {
		AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SETTINGS_SHOP_NEWS);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		// Only clicks on the choice list change mIndex; nothing is sent until the confirm button
		// is pressed.
		case R.id.listViewFavoriteArea:
			mIndex = position;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Close finishes without sending or saving the current choice.
		case R.id.titleBarSettingsClose:
			finish();
			break;
		// Any other registered view, here the confirm button, sends mIndex to the server.
		default:
			// プログレス表示
			mProgress = Common.showProgressDialog(this, null, "設定中です", null);

			new FavoriteShopPushLogic() {
				@Override
				protected void endAPI(Exception error) {
					// Activity破棄後は何もしない
					if (isFinishing()) return;
					// プログレス消去
					mProgress = Common.endProgressDialog(mProgress);
					if (error != null) {
						Common.showRetry(self, getString(R.string.message_data_error),
								false, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Retry calls onClick again with the same view, which
										// repeats the whole send with whatever mIndex holds at
										// that moment.
										self.onClick(v);
									}
								}, null);
					} else {
						// マイエリア未設定の場合のみ、端末側にプッシュ設定を保存する
						if (new MyAreaLogic().getMyArea(FavoriteShopSettingActivity.this) == null) {
							FavoriteShopPushLogic.setFavoriteShopPushStatus(FavoriteShopSettingActivity.this, mIndex);
						}
						finish();
					}
				}
			}.updateServerPushStatus(this, mIndex);
			break;
		}
	}
}
