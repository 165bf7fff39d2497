/*
 * A settings screen for choosing whether login is kept, shown as a two-row single-choice list
 * whose row index is the stored auto-login value. Setup reads that value from LoginManager and
 * checks the matching row. List clicks only change mAutoLoginSetting, and the value goes back to
 * LoginManager only when the settings button is pressed. The close icon finishes without saving. A
 * configuration change rebuilds the layout and reruns setup, and each window focus change resizes
 * the list to the combined height of its rows.
 */
package jp.dradelio.kateneshufooappli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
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

import jp.dradelio.kateneshufooappli.util.LoginManager;

/**
 * 設定画面からログイン状態を保持の設定をするViewクラス
 */
 
public class KeepLoginSettingActivity extends QuaretiaBaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final int ENABLE_AUTO_LOGIN      = 0;                    // 自動ログイン状態 ：ON
    private static final int DISABLE_AUTO_LOGIN     = 1;                    // 自動ログイン状態 ：OFF
    private final KeepLoginSettingActivity self = this;                    // 自Activity参照用
    private Context context = this;
    /**
     * Row order matches the constants above: index 0 turns auto-login on and index 1 turns it off,
     * so the row position is the stored value itself.
     */
    private static final String[] SELECT_ITEMS = {"省略する(自動ログイン)", "省略しない"};

    private ListView  mListView;

    /**
     * Holds a row index, 0 or 1. Setup loads it from LoginManager, list clicks change it, and the
     * settings button persists it.
     */
    private int mAutoLoginSetting; // 設定保存用変数

    // プログレスバー
    private ProgressDialog progress_;
    // アプリ内部データの一時保存
    private Bundle bundle_;

    /**
     * Activity生成時に実行される
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keep_login_setting);

        setupKeepLoginView();

        // アプリ内データの初期化
        bundle_ = new Bundle();
    }


    /**
     * 画面構成・画面部品設定
     */
    private void setupKeepLoginView(){

        //アプリ名バー設定
        LinearLayout titleBar =(LinearLayout)findViewById(R.id.titleBarForSettings);
        titleBar.setVisibility(View.VISIBLE);
        ((TextView)titleBar.findViewById(R.id.titleBarSettings)).setText(getString(R.string.keep_login_view_header_title));
        ImageView closeBtn = (ImageView)titleBar.findViewById(R.id.titleBarSettingsClose);
        // 画像に、"×"表示
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(this);

        // 保存された設定情報を参照
        mAutoLoginSetting = LoginManager.getInstance().getTcidAutoLogin();

        // リスト選択を行う
        mListView = (ListView) findViewById(R.id.listView_keep_login);

        // リスト 設定
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.delivery_item, SELECT_ITEMS);
        mListView.setAdapter(adapter);
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        // 保存された自動ログイン情報を参照して設定(省略する／省略しない)
        mListView.setItemChecked(mAutoLoginSetting, true);

        // "設定"ボタン
        ImageView configurationSelectButton = (ImageView)findViewById(R.id.settingButton);
        configurationSelectButton.setOnClickListener(this);

    }

    private void reInitView() {
        setupKeepLoginView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Focus arrives after layout, so getWidth returns the laid-out width that the height
        // calculation needs for its measure spec.
        setListViewHeight(mListView);
    }

    /**
     * アプリ内データの保存
     */
    private void saveViewData() {
        // ログイン選択
        bundle_.putInt("POSITION_KEEP_AUTO_LOGIN", mAutoLoginSetting);
    }


    /**
     *画面向き変更時 Configurationを更新
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //保存処理
        saveViewData();
        // Replacing the content view discards the old views, so reInitView must look up every view
        // and reattach its listeners. That rerun also reloads mAutoLoginSetting from LoginManager,
        // replacing any choice that was not saved.
        setContentView(R.layout.keep_login_setting);
        reInitView();
    }

    /**
     *Activity開始
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Activity再開
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Activity到達の送信
        AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.KEEP_AUTO_LOGIN_DISPLAY);

    }

    /**
     * リストビューの高さを調整
     * @param listView
     */
    private void setListViewHeight(ListView listView) {
        ArrayAdapter listAdapter = (ArrayAdapter)listView.getAdapter();
        int totalHeight = 0;
        // Width is capped at the list width while height is UNSPECIFIED, so each row reports its
        // natural height.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int listViewCount = listAdapter.getCount();
        for (int i = 0; i < listViewCount; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(makeMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Dividers sit only between rows. For example, two 48px rows with a 1px divider give 48 +
        // 48 + 1 = 97.
        totalHeight +=listView.getDividerHeight() * (listAdapter.getCount() -1);
        DisplayMetrics DM = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(DM);
        // Dividing and then multiplying by scaledDensity in float before the int cast leaves whole
        // values as they are. For example, 97 / 2.0 * 2.0 still gives 97.
        totalHeight = (int) (totalHeight/DM.scaledDensity * DM.scaledDensity);

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight;
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }


    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // リスト選択
        if (parent.getId() == R.id.listView_keep_login) {
            // The clicked position becomes the setting with no further mapping.
            mAutoLoginSetting = pos;
        }
    }

    public void onClick(View v){
        //ヘッダー右上の×押下
        if (v.getId() == R.id.titleBarSettingsClose) {
            // Closing discards any selection that was not saved.
            this.finish();
        } else { // 設定ボタン 押下
            // 自動ログインの設定を保存
            LoginManager.getInstance().setTcidAutoLogin(mAutoLoginSetting);
            this.finish();
        }
    }
}
