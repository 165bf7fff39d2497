/*
 * Lets the user turn push info delivery on or off through a single-choice list. Position 1 means
 * notify and position 0 means don't, and the starting choice comes from
 * InfoDeliveryLogic.shouldPushInfo. Tapping a row only records mPosition. The setting button sends
 * that position to the server while a progress dialog shows, then closes the screen on success or
 * offers a retry. Each window focus change resizes the list to fit all of its rows.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.dradelio.kateneshufooappli.logic.InfoDeliveryLogic;
import jp.dradelio.kateneshufooappli.util.Common;

public class InfoSettingActivity extends QuaretiaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Array order defines the stored value: the index of the chosen row is what gets sent, so 0 is
	 * off and 1 is on.
	 */
	private static final String[] DELIVERY_INFO_ITEMS = { "通知しない", "通知する" };
	private ProgressDialog mProgress;
	private int mPosition;
	private ListView mListView;
	private final InfoSettingActivity self = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_setting);

		// Titlebarの設定
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(LinearLayout.VISIBLE);
		TextView title = (TextView) titleBar.findViewById(R.id.titleBarSettings);
		title.setText(getResources().getString(R.string.title_whole_news));
		ImageView imagebutton = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		imagebutton.setVisibility(LinearLayout.VISIBLE);
		imagebutton.setOnClickListener(this);

		// プッシュ受信の設定
		boolean shouldPush = InfoDeliveryLogic.shouldPushInfo(this);
		mPosition = shouldPush ? 1 : 0;
		mListView = (ListView) findViewById(R.id.listViewInfo);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_INFO_ITEMS);
		mListView.setAdapter(adapter);
		mListView.setSelector(R.drawable.cell);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setItemChecked(mPosition, true);

		// 設定ボタン
		ImageView button = (ImageView) findViewById(R.id.settingButton);
		button.setOnClickListener(this);
	}

	/**
	 * リストの高さを調整
	 * 
	 * @param hasFocus
	 *            フォーカスの有無
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setListViewHeight(mListView);
	}

	/**
	 * Sums the measured height of every row plus the dividers between rows. For example, two rows
	 * of 120 px with a 2 px divider give 242 px, which then becomes the list's fixed height.
	 */
	private void setListViewHeight(ListView listView) {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
		int totalHeight = 0;
		int count = adapter.getCount();
		final int spec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < count; i++) {
			View listItem = adapter.getView(i, null, listView);
			// A height spec of 0 is UNSPECIFIED, so each row picks its own height within the
			// list's width.
			listItem.measure(spec, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// デバイスに依らず正しい高さを出すため変換
		final int validHeight = (int) (totalHeight / metrics.scaledDensity * metrics.scaledDensity);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = validHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SETTINGS_WHOLE_NEWS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBarSettingsClose:
			finish();
			break;
		case R.id.settingButton:
			mProgress = Common.showProgressDialog(this, null, "設定中です", null);
			new InfoDeliveryLogic() {
				@Override
				protected void endAPI(Exception e) {
					// The API result can arrive after the activity has started finishing;
					// returning early avoids touching dialogs on a finishing screen.
					if (InfoSettingActivity.this.isFinishing()) {
						return;
					}
					mProgress = Common.endProgressDialog(mProgress);
					if (e != null) {
						Common.showRetry(self, "設定できませんでした", false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry runs onClick again with the same button view, which shows
								// a new progress dialog and resends the current mPosition.
								self.onClick(v);
							}
						}, null);
					} else {
						InfoSettingActivity.this.finish();
					}
				}

			}.updateServerInfoDeliveryStatus(self, mPosition);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only records the choice; nothing reaches the server until the setting button is pressed.
		mPosition = position;
	}
}
