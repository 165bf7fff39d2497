/*
 * Lets the user manage saved favourite shops, and can first add one shop when the launching intent
 * carries a "shopid" extra. In that case an APIShop request fetches the shop, checks for no data,
 * checks whether it can be inserted and checks the stored count, and then saves it through
 * FavoriteDao. Otherwise the stored rows are loaded straight into a drag-and-drop list. The list
 * is read from FavoriteTable in descending index_ order into favoriteTableBeanList, which
 * FavoriteListAdapter shares with the activity. Dragging rewrites index_ for every row, deleting
 * removes a row and reloads, and the close button returns whether any favourites remain.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.api.APIShop;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.FavoriteTableBean;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.util.AndroidUtil;

/**
 * お気に入り店舗管理画面Activityクラス
 */
public class FavoriteEditingActivity extends QuaretiaBaseListActivity implements View.OnClickListener {
	/**
	 * Kept so anonymous callbacks and the inner adapter can reach the activity as a Context
	 * without qualifying this.
	 */
	private Context context = this;
	/**
	 * お気に入り店舗マスタアダプタ
	 */
	private FavoriteListAdapter mFavoriteListAdapter = null;

	/**
	 * お気に入り店舗マスタ
	 */
	private ArrayList<FavoriteTableBean> favoriteTableBeanList;

	/**
	 * Selection clause for FavoriteDao.update; its single argument is the row's _id, taken from
	 * FavoriteTableBean.getAndroidId().
	 */
	public final String SQL_UPDATE_FAVORITE_CONDITION_KEY = "_id = ?";

	// 選択中のリスト背景色
	private static final int SELECTED_BG_COLOR = Color.argb(128, 255, 255, 255);
	// ホバーの背景色
	private static final int HOVER_BG_COLOR = Color.argb(128, 255, 102, 0);

	private SQLiteDatabase db;
	/**
	 * The one live cursor over FavoriteTable; getFavorite closes the previous one before replacing
	 * it, and the close button reads its count.
	 */
	private Cursor mCursor;

	private DragnDropListView mDragnDropListView;

	private ProgressDialog mProgressDialog;
	private APIShop mApiShop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_editing);

		LinearLayout titleBarTextView = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBarTextView.setVisibility(View.VISIBLE);
		TextView titleText = (TextView) titleBarTextView.findViewById(R.id.titleBarSettings);
		titleText.setText("お気に入り店舗の管理");

		View favLinkText = findViewById(R.id.favLinkText);
		AndroidUtil.setText(favLinkText, Html.fromHtml("お気に入り通知の設定は、 <a href=\"quaretia://launch/?page=setfavinfo\">お気に入り店舗の新着情報</a> で変更できます。"));
		favLinkText.setOnClickListener(this);
		ImageView settingCloseLink = (ImageView) titleBarTextView.findViewById(R.id.titleBarSettingsClose);
		settingCloseLink.setVisibility(View.VISIBLE);
		settingCloseLink.setOnClickListener(this);
		
		// A "shopid" extra selects the add-then-edit path and the list is built only after the API
		// callback; without it the list is built at once.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("shopid") != null) {
			mProgressDialog = Common.showProgressDialog(this);
			String shopId = extras.getString("shopid");
			mApiShop = new APIShop(this, new APIShop.APIShopHolder() {
				@Override
				public void endAPIShop(APIShop sender, Exception error) {
					// Activity破棄後は何もしない
					if (isFinishing())
						return;
					// プログレス消去
					FavoriteEditingActivity.this.mProgressDialog = Common.endProgressDialog(mProgressDialog);
					// On failure a retry dialog restarts the same mApiShop instance with a fresh
					// progress dialog, so the shop id given at construction is reused.
					if (error != null) {
						Common.showRetry(context, false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									FavoriteEditingActivity.this.mProgressDialog = Common
											.showProgressDialog(FavoriteEditingActivity.this.context);
									FavoriteEditingActivity.this.mApiShop.start();
								} catch (MalformedURLException e) {
								}
							}
						});
					} else {
						// データなし判定
						if (TextUtils.isEmpty(mApiShop.shopName_)) {
							Common.showErrorNoTitle(context, context.getString(R.string.error_data_not_found), true);
							return;
						}

						// When canInsert returns false, nothing is inserted; a dialog titled with
						// message_favorite_add_comp is shown and the list reloads only when it is
						// dismissed with OK.
						boolean canInsert = FavoriteDao.canInsert(mApiShop.shopId_);
						if (!canInsert) {
							new AlertDialog.Builder(FavoriteEditingActivity.this)
									.setTitle(getString(R.string.message_favorite_add_comp))
									.setPositiveButton(R.string.dialog_positive_label,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													reloadData();
												}
											}).create().show();
						} else {
							// 登録件数の上限判定
							if (99 < FavoriteDao.count()) {
								new AlertDialog.Builder(FavoriteEditingActivity.this)
										.setMessage(getString(R.string.message_fav_exceeded))
										.setPositiveButton(R.string.dialog_positive_label,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														reloadData();
													}
												}).create().show();
							} else {
								saveFavorite();
							}
						}
					}
				}
			}, shopId, 6);
			// start can throw before any callback runs, so the progress dialog must be closed here
			// as well.
			try {
				mApiShop.start();
			} catch (MalformedURLException e) {
				mProgressDialog = Common.endProgressDialog(mProgressDialog);
				Common.showError(context, getString(R.string.message_data_error), true);
			}
		} else {
			setDragDropListView();
		}

	}

	/**
	 * Turns the current cursor into beans and binds them to the list, or switches to the
	 * empty-state layout when the query returns no rows.
	 */
	private void setDragDropListView() {
		mCursor = getFavorite();
		favoriteTableBeanList = null;
		if (mCursor.getCount() != 0) {
			favoriteTableBeanList = new ArrayList<FavoriteTableBean>();
			if (mCursor.moveToFirst()) {
				do {
					FavoriteTableBean favoriteTableBean = new FavoriteTableBean();
					// Column positions follow the projection FavoriteDao.ALL used in getFavorite;
					// changing that projection's order would shift these fields.
					favoriteTableBean.setAndroidId(mCursor.getString(0)); // _id
					favoriteTableBean.setShopId(mCursor.getString(1)); // shop_id__
					favoriteTableBean.setShopName(mCursor.getString(2)); // name_
					favoriteTableBean.setAddress(mCursor.getString(3)); // ad_
					favoriteTableBean.setIndex(mCursor.getString(4)); // index_
					favoriteTableBeanList.add(favoriteTableBean);
				} while (mCursor.moveToNext());
			}

			if (favoriteTableBeanList != null) {
				mFavoriteListAdapter = new FavoriteListAdapter(this, favoriteTableBeanList);
				mDragnDropListView = (DragnDropListView) findViewById(android.R.id.list);
				mDragnDropListView.setAdapter(mFavoriteListAdapter);
			}
			// Sort and edit modes are switched on after every rebind, so the new adapter gets drag
			// handling.
			mDragnDropListView.setSortMode(true);
			mDragnDropListView.setEditMode(true);
			return;
		}
		favEditDispChange();
	}

	class ViewHolder {
		TextView shopId;
		TextView shopName;
		ImageView deleteButton;
		DragnDropListView moveButton;
	}

	/**
	 * Row adapter that also takes drag feedback: selectedPosition is the row being dragged and
	 * hoverPosition is the row under the finger, with -1 meaning none.
	 */
	class FavoriteListAdapter extends ArrayAdapter<FavoriteTableBean> implements DragnDropListView.SortableAdapter {
		private LayoutInflater inflater;

		// 移動中
		private int selectedPosition = -1;
		private int hoverPosition = -1;

		@SuppressWarnings("deprecation")
		public FavoriteListAdapter(Context context, ArrayList<FavoriteTableBean> favoriteTableBeanList) {
			super(context, R.layout.favorite_item, favoriteTableBeanList);

			// Rebinds the activity's list field to the list this adapter wraps, so getView and
			// update read the same instance that the superclass holds.
			FavoriteEditingActivity.this.favoriteTableBeanList = favoriteTableBeanList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			FavoriteTableBean bean = favoriteTableBeanList.get(position);

			// 1行を取得
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.favorite_item, parent, false);
				holder = new ViewHolder();
				holder.shopId = (TextView) convertView.findViewById(R.id.valueFavoriteShopId);
				holder.shopName = (TextView) convertView.findViewById(R.id.textViewFavoriteShopName);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.buttonFavoriteDelete);
				holder.moveButton = (DragnDropListView) convertView.findViewById(R.id.buttonFavoriteMove);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 選択状態の色
			if (selectedPosition == hoverPosition) {
				if (position == selectedPosition) {
					convertView.setBackgroundColor(HOVER_BG_COLOR);
				} else {
					convertView.setBackgroundResource(android.R.drawable.list_selector_background);
				}
			} else {
				if (position == selectedPosition) {
					convertView.setBackgroundColor(SELECTED_BG_COLOR);
				} else if (position == hoverPosition) {
					convertView.setBackgroundColor(HOVER_BG_COLOR);
				} else {
					convertView.setBackgroundResource(android.R.drawable.list_selector_background);
				}
			}

			holder.shopId.setText(bean.getShopId());
			holder.shopName.setText(bean.getShopName());

			// A new listener is attached on each bind, with the shop id just written to the row,
			// so recycled views delete the shop they now show.
			holder.deleteButton.setOnClickListener(new DeleteButtonListener(holder.shopId.getText().toString()));

			return convertView;
		}

		@Override
		public void setSelectedPosition(int selectedPosition) {
			// Redraws only on a real change, so repeated move events over the same row do not
			// refresh the list each time.
			if (this.selectedPosition != selectedPosition) {
				this.selectedPosition = selectedPosition;
				notifyDataSetChanged();
			}
		}

		@Override
		public void setHoverPosition(int hoverPosition) {
			if (this.hoverPosition != hoverPosition) {
				this.hoverPosition = hoverPosition;
				notifyDataSetChanged();
			}
		}

		/**
		 * Runs only after a drag, and gives the rows descending index_ values from the list size
		 * down to 1. With three rows this writes 3, 2, 1, so the DESC query in getFavorite reloads
		 * them in the order they were dropped. It issues one database update per row.
		 */
		@Override
		public void update() {
			if (mDragnDropListView.isDragFlag()) {
				int index = favoriteTableBeanList.size();
				for (int i = 0; i < favoriteTableBeanList.size(); i++) {
					// データベースの更新処理
					favoriteTableBeanList.get(i).setIndex(String.valueOf(index));
					ContentValues values = new ContentValues();
					values.put("index_", favoriteTableBeanList.get(i).getIndex());

					FavoriteDao.update(context, values, SQL_UPDATE_FAVORITE_CONDITION_KEY,
							new String[] { favoriteTableBeanList.get(i).getAndroidId() });
					index--;
				}
			}
		}
	}

	/**
	 * Holds the shop id fixed at bind time, because the row view may later be reused for another
	 * shop.
	 */
	private class DeleteButtonListener implements View.OnClickListener {
		private String shopId_;

		public DeleteButtonListener(String shopId) {
			shopId_ = shopId;
		}

		@Override
		public void onClick(View v) {
			deleteFavorite(shopId_);
		}

	}

	/**
	 * Copies the id, name and category from the finished APIShop into a new FavoriteDao and
	 * inserts it, reloading the list in the completion callback only when no error is reported;
	 * exceptions thrown here are caught so the screen stays as it is.
	 */
	private void saveFavorite() {
		try {
			FavoriteDao favoriteDao = new FavoriteDao(new FavoriteDao.FavoriteHolder() {
				@Override
				public void endFavorite(Exception error, boolean isFirst) {
					if (error == null) {
						// 再描画
						reloadData();
					} else {
						// do nothing
					}
				}
			}, getString(R.string.log_favorite_edit));
			favoriteDao.shopId_ = mApiShop.shopId_;
			favoriteDao.shopName_ = mApiShop.shopName_;
			favoriteDao.categoryId_ = mApiShop.categoryId_;
			favoriteDao.insert(this);
		} catch (Exception e) {
			// 何もしない
			e.getStackTrace();
		}
	}

	/**
	 * お気に入り を表示をかえる.
	 * <p>
	 * データが存在しない時の表示に切り替える.
	 */
	private void favEditDispChange() {
		// リストの一覧非表示
		LinearLayout favList = (LinearLayout) findViewById(R.id.favoriteList);
		favList.setVisibility(View.GONE);
		// 登録件数０件用画面表示
		ScrollView favEmpty = (ScrollView) findViewById(R.id.favoriteEditEmpty);
		favEmpty.setVisibility(View.VISIBLE);
	}

	/**
	 * お気に入り店舗を削除する
	 * <p>
	 * 指定された店舗IDをお気に入り店舗マスタから削除する.
	 */
	private void deleteFavorite(String shopId) {
		try {
			FavoriteDao favoriteDao = new FavoriteDao(new FavoriteDao.FavoriteHolder() {
				@Override
				public void endFavorite(Exception error, boolean isFirst) {
					if (error == null) {
						// 再描画
						reloadData();
					} else {
						// do nothing
					}
				}
			}, getString(R.string.log_favorite_edit));
			favoriteDao.delete(this, shopId);
		} catch (Exception e) {
			// 何もしない
			e.getStackTrace();
		}

		// Re-queries at once so that mCursor, and so the close button's FavData flag, reflects the
		// table after the delete call.
		mCursor = getFavorite();

	}

	/**
	 * Opens a new cursor over every favourite row, highest index_ first, after closing any cursor
	 * still held.
	 */
	private Cursor getFavorite() {
		Cursor cursor = null;

		if (mCursor != null) {
			mCursor.close();
		}

		db = QuaretiaDBAccessor.getReadableDatabase();

		cursor = db.query("FavoriteTable", FavoriteDao.ALL, null, null, null, null, "index_"
				+ " DESC");
		mCursor = cursor;

		return mCursor;
	}

	/**
	 * オブジェクトの再描画
	 */
	public void reloadData() {
		mCursor = getFavorite();
		if (mCursor.getCount() == 0) {
			favEditDispChange();
			return;
		}
		setDragDropListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// アナリティクス
		sendAnalyticsScreenView();
	}

	private void sendAnalyticsScreenView() {
		AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SETTINGS_FAV);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// The notification link closes this screen before opening the setting screen, so going
		// back from there does not return here.
		switch (v.getId()) {
		case R.id.favLinkText:
			finish();
			startActivity(new Intent(this, FavoriteShopSettingActivity.class));
			break;
		case R.id.titleBarSettingsClose:
			Intent i = new Intent();
			Bundle b = new Bundle();
			// FavData is true when the cursor has at least one row; while a shop is still being
			// fetched mCursor is null and the result carries an empty bundle.
			if (mCursor != null){
				b.putBoolean("FavData", (mCursor.getCount() == 0) ? false : true);
			}
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
			break;
		default:
			break;
		}
	}
}
