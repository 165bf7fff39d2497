/*
 * Opens the flyer viewer for a shop. After a 100 ms delay APIShop fetches the shop. If that
 * succeeds, after a further 200 ms the cached ChirashiTable rows for search type 37 are read, and
 * the first row or the row whose content id matches contentsId becomes a Chirashi that APIContents
 * loads. The loaded contents are then sent to ViewerActivity, or to BaseFragmentActivity when
 * finish is true. Every failure on the way goes to handleError, which opens the shop screen
 * instead. The fields copy the call's arguments so that the callbacks and handleError can reach
 * them; a second call made before the first completes overwrites them.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.api.APIShop;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;

public class ShopInfoOrViewer {

    private String mShopId;
    private boolean mFinish;
    private boolean mScheme;
    private Activity mActivity;
    /**
     * Only created when finish is false. Both the success path and handleError pass it to
     * Common.endProgressDialog and store the result back.
     */
    private ProgressDialog mProgressDialog;
    private APIShop apiShop_;
    private APIContents apiContents_;

    public interface OnContentLoadListener {
        void onContentLoadCompleted(boolean isError);
    }

    /**
     * When finish is true, the calling activity is finished after the launch and the viewer opens
     * inside BaseFragmentActivity. scheme is only passed on as an intent extra.
     */
    public void callViewer(final Activity activity, final String shopId, final String contentsId, final boolean finish, final boolean scheme) throws NullPointerException, Exception {
        mActivity = activity;
        mShopId = shopId;
        mFinish = finish;
        mScheme = scheme;
        if (finish == false) {
            mProgressDialog = Common.showProgressDialog(activity);
        }

        // Bound to the activity's main looper, so APIShop is built and started on the UI thread.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                apiShop_ = new APIShop(activity, new APIShop.APIShopHolder() {
                    @Override
                    public void endAPIShop(APIShop api_shop, Exception e) {
                        // A Handler made without a looper binds to the looper of the thread
                        // running this callback, so that thread must have one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A missing shop name counts as a failure even when no exception
                                // was reported.
                                if (e != null || apiShop_.shopName_ == null) {
                                    handleError(e, false);
                                    return;
                                }

                                Cursor cursor = createCursor();
                                // An empty result, or no cursor at all, ends in the shop-screen
                                // fallback.
                                if (cursor == null || !cursor.moveToFirst()) {
                                    handleError(null, true);
                                    return;
                                }

                                boolean isFound = false;
                                // With an empty contentsId the search below is skipped, and the
                                // first row in _id order is used.
                                if (!TextUtils.isEmpty(contentsId)) {
                                    Logger.debug("opening viewer directlly with chirashiID:" + contentsId + " cursour count:" + cursor.getCount());
                                    do {
                                        // コンテンツIDの列
                                        String ceid = cursor.getString(16);
                                        if (contentsId.equals(ceid)) {
                                            Logger.debug("found contentsId:" + contentsId);
                                            isFound = true;
                                        }
                                    } while (!isFound && cursor.moveToNext());

                                    if (!isFound) {
                                        handleError(null, true);
                                        return;
                                    }
                                }


                                // Reads whichever row the cursor is on now.
                                Chirashi chirashi = Chirashi.createChirashi(cursor);
                                apiContents_ = new APIContents(new ChirashiViewHolder() {
                                    @Override
                                    public void contentsDidLoad(Object apiContents, Exception e, Object tag) {

                                        if (e != null) {
                                            handleError(e, true);
                                        } else {
                                            Class<?> activityClazz = finish ? BaseFragmentActivity.class : ViewerActivity.class;
                                            Intent intent = new Intent(activity, activityClazz);
                                            intent.putExtra("Activity", 6);
                                            intent.putExtra("SearchType", 37);
                                            intent.putExtra("shopid", shopId);
                                            intent.putExtra("APIContents", apiContents_);
                                            // CLEAR_TOP removes any activities above an existing
                                            // instance of the target in the task.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("scheme", mScheme);
                                            activity.startActivityForResult(intent, 0);
                                            if (mFinish) {
                                                mActivity.finish();
                                            }
                                            mProgressDialog = Common.endProgressDialog(mProgressDialog);
                                        }
                                    }

                                    @Override
                                    public void onChirashiTimeOver() {
                                        handleError(e, true);
                                    }
                                }, chirashi);

                                try {
                                    apiContents_.start();
                                } catch (MalformedURLException e1) {
                                }
                            }
                        }, 200);
                    }
                }, shopId, 37);
                try {
                    // Starts the request; the result arrives in endAPIShop above.
                    apiShop_.start();
                } catch (MalformedURLException e) {
                }
            }
        }, 100);
    }

    private Cursor createCursor() {
        String[] columns = Chirashi.ALL;
        // Filters on the same search type, 37, that was passed to APIShop, and orders by _id so
        // that "first row" is stable.
        Cursor cursor = QuaretiaDBAccessor.getReadableDatabase().query("ChirashiTable", columns, String.format(Locale.JAPAN, "searchType_ = %d", 37), null, null, null, "_id");
        return cursor;
    }

    private void handleError(Exception e, boolean inViewer) {
        if (null != e) {
            e.printStackTrace();
        }

        // Falls back to the shop screen for mShopId, using the same scheme and finish handling as
        // the success path.
        Intent intent = new Intent(mActivity, BaseFragmentActivity.class);
        intent.putExtra("Activity", 4);
        intent.putExtra("shopid", mShopId);
        intent.putExtra("scheme", mScheme);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(intent, 0);
        if (mFinish) {
            mActivity.finish();
        }
        mProgressDialog = Common.endProgressDialog(mProgressDialog);
    }
}
