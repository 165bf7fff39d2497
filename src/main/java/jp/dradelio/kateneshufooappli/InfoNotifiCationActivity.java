/*
 * Handles a tapped push notification: it classifies the "key_info_uri_" extra into an InfoBean,
 * forwards it to LaunchActivity with CLEAR_TOP, and finishes. URIs matched by PATTERN_URL become a
 * link with page 10. Other URIs are parsed into scheme parts and mapped to a scheme name, whose
 * page number comes from getPageID. An intent without a URI finishes right away.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

import quaretia.constants.Constants;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.WebTransitionUtil;

/**
 * プッシュ通知をクリックした時に
 * 指定したページにスキップする
 */
public class InfoNotifiCationActivity extends Activity {
    private InfoBean mInfoBean;
    private String mPushType;


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent = getIntent();
        if (intent != null) {
            mPushType = intent.getStringExtra("key_push_type_");
            String infoUri = intent.getStringExtra("key_info_uri_");

            if (!TextUtils.isEmpty(infoUri)) {
                mInfoBean = new InfoBean();
                //http/httpsスキームでのurlパターンである場合
                final Matcher matcher = Constants.PATTERN_URL.matcher(infoUri);
                if (matcher.find()) {
                    //URLの中身を表示
                    for (int i = 0; i <= matcher.groupCount(); i++) {
                        Logger.debug("group" + i + ":" + matcher.group(i));
                        switch (i) {
                            case 0:
                                mInfoBean.setLinkUrl(matcher.group(i));
                                break;
                        }
                    }
                    //遷移先ページを指定
                    mInfoBean.setPageNum(10);
                    goTPointPage(mInfoBean);
                } else {
                    //URLパターン以外はスキームを解析
                    ArrayList<String> schemeParts = WebTransitionUtil.parseScheme(infoUri);
                    //スキーム
                    String scheme = schemeParts.get(1);
                    //パラメーター
                    String query = schemeParts.get(4);

                    //マイトップ
                    if ("page=mytop".equals(query)) {
                        mInfoBean.setScheme("mytop");
                        //otheragree
                    } else if ("page=otheragree".equals(query)) {
                        mInfoBean.setScheme("otheragree");

                        //kateneshufooshopinfo
                    } else if ("kateneshufooshopinfo".equals(scheme)) {
                        final Matcher matcherForShop = Constants.PATTERN_SHUFOOSHOPINFO.matcher(infoUri);
                        // If the shop pattern does not match, the scheme stays "" and getPageID
                        // returns 10, and the shop ID is sent as "".
                        if (matcherForShop.find()) {
                            for (int i = 0; i <= matcherForShop.groupCount(); i++) {
                                Logger.debug("group" + i + ":" + matcherForShop.group(i));
                                switch (i) {
                                    //shopid
                                    case 1:
                                        mInfoBean.setShopId(matcherForShop.group(i));
                                        break;
                                }
                            }
                            mInfoBean.setScheme("kateneshufooshopinfo");
                        }
                    } else if ("kateneshufoochirashiinfo".equals(scheme)) {
                        //kateneshufoochirashiinfo
                        final Matcher matcherForChirashi = Constants.PATTERN_SHUFOOCHIRASHIINFO.matcher(infoUri);
                        if (matcherForChirashi.find()) {
                            for (int i = 0; i <= matcherForChirashi.groupCount(); i++) {
                                Logger.debug("group" + i + ":" + matcherForChirashi.group(i));
                                switch (i) {
                                    //shopid
                                    case 2:
                                        mInfoBean.setShopId(matcherForChirashi.group(i));
                                        break;
                                    //contentsid
                                    case 3:
                                        mInfoBean.setContentsId(matcherForChirashi.group(i));
                                        break;
                                }
                            }
                            mInfoBean.setScheme("kateneshufoochirashiinfo");
                        }
                    } else {
                        //定義以外はマイトップへ遷移
                        mInfoBean.setScheme("mytop");
                    }
                    // Maps the chosen scheme to a page, so an unmatched chirashi URI with scheme
                    // "" falls back to 10.
                    mInfoBean.setPageNum(getPageID(mInfoBean.getScheme()));
                    goTPointPage(mInfoBean);
                }

            } else {
                finish();
            }

        }
    }

    /**
     * Sends every bean field as an extra. Fields left unset keep their "" defaults: the link path
     * sends an empty scheme, shop ID and contents ID, and the scheme path sends an empty link.
     */
    private void goTPointPage(InfoBean infoBean) {
        Intent notificationIntent = new Intent(InfoNotifiCationActivity.this, LaunchActivity.class);
        notificationIntent.putExtra("key_page_num_", infoBean.getPageNum());
        notificationIntent.putExtra("key_info_uri_", infoBean.getLinkUrl());
        notificationIntent.putExtra("key_push_type_", mPushType);
        notificationIntent.putExtra("key_info_scheme_name_", infoBean.getScheme());
        notificationIntent.putExtra("shopid", mInfoBean.getShopId());
        notificationIntent.putExtra("ContentsId", mInfoBean.getContentsId());
        // CLEAR_TOP makes an existing LaunchActivity in the task receive this intent, and the
        // activities above it are removed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(notificationIntent);
        InfoNotifiCationActivity.this.finish();
    }

    /**
     * スキームからページタイプを指定する
     *
     * @param scheme 情報スキーム
     * @return 対応タイプ
     */
    private int getPageID(String scheme) {
        // Maps mytop, empty and unknown schemes to 10, otheragree to 15, kateneshufooshopinfo to 4
        // and kateneshufoochirashiinfo to 6.
        if (TextUtils.isEmpty(scheme)) {
            return 10;
        }

        //マイトップ
        if ("mytop".equals(scheme)) {
            return 10;
            //otheragree
        } else if ("otheragree".equals(scheme)) {
            return 15;
            //kateneshufooshopinfo
        } else if ("kateneshufooshopinfo".equals(scheme)) {
            return 4;
            //kateneshufoochirashiinfo
        } else if ("kateneshufoochirashiinfo".equals(scheme)) {
            return 6;
        } else {
            //その他はマイトップ
            return 10;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every field starts as "" or 0, so extras for unset fields are empty strings rather than
     * null.
     */
    public class InfoBean {
        //スキーム名
        private String scheme = "";
        //リンクURL
        private String linkUrl = "";
        //shopid
        private String shopId = "";
        //contentsid
        private String contentsId = "";
        // 遷移先ページ
        private int pageNum = 0;

        public InfoBean() {
        }

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public String getShopId() {
            return shopId;
        }

        public void setShopId(String shopId) {
            this.shopId = shopId;
        }

        public String getContentsId() {
            return contentsId;
        }

        public void setContentsId(String contentsId) {
            this.contentsId = contentsId;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }
}
