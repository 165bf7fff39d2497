/*
 * Decides whether the stored posted ad must be replaced, by combining the server's ad list with
 * the server time. checkAdUpdate keeps the context and a weak holder, then either reports no
 * update at once or starts APIPostAd. postAdContentsDidLoad stores the list and its error and asks
 * for the server time. serverTimeDidLoad picks the current ad, compares it with the stored one and
 * reports to the holder.
 */
package quaretia.logic;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.dradelio.kateneshufooappli.api.APIPostAd;
import jp.dradelio.kateneshufooappli.api.APIServerTime;
import jp.dradelio.kateneshufooappli.dao.PostAdDao;
import jp.dradelio.kateneshufooappli.entities.PostAd;
import quaretia.util.AndroidUtil;
import jp.dradelio.kateneshufooappli.util.Common;

public class PostAdLogic implements APIPostAd.APIPostAdHolder, APIServerTime.ServerTimeHolder {

	public static interface PostAdUpdateHolder {
		public void postAdDidUpload(Exception exception, boolean updateFlg, PostAd newPostAd);
	}

	private PostAdDao postAdDao;

	private List<PostAd> mAdList;
	private Exception mAdListException;
	private WeakReference<PostAdUpdateHolder> mHolder;
	private Context mContext;

	public PostAdLogic() {
		postAdDao = new PostAdDao();
	}

	public PostAd getAd(Context context) {
		return postAdDao.getAd(context);
	}

	public void updateAd(Context context, PostAd postAd) {
		postAdDao.updateAd(context, postAd);
	}

	public void deleteAd(Context context) {
		postAdDao.deleteAd(context);
	}

	/**
	 * URLConnection.getLastModified returns 0 when the header is missing, which gives the epoch
	 * date; an IOException gives null.
	 */
	public Date getLastModified(URL url) {
		Date date = null;
		try {
			long updatedAtInMilliSeconds = url.openConnection().getLastModified();
			date = new Date(updatedAtInMilliSeconds);
		} catch (IOException e) {
		}
		return date;
	}

	public void checkAdUpdate(Context context, PostAdUpdateHolder holder) {
		this.mContext = context;
		// The holder is held weakly, so serverTimeDidLoad drops the result when the holder has
		// already been collected.
		this.mHolder = new WeakReference<PostAdLogic.PostAdUpdateHolder>(holder);
		if (AndroidUtil.getNoServiceFlag(context)) {
			// With the no-service flag set, the holder is told "no update" right away, before this
			// method returns.
			holder.postAdDidUpload(null, false, null);
		} else {
			new APIPostAd(this);
		}
	}

	@Override
	public void postAdContentsDidLoad(Exception exception, List<PostAd> postAdList) {
		mAdList = postAdList;
		mAdListException = exception;
		APIServerTime.getServerTime(this);
	}

	@Override
	public void serverTimeDidLoad(Exception exception, Date serverDate) {
		PostAdUpdateHolder holder = mHolder.get();
		if (holder == null) return;

		if (serverDate == null) {
			holder.postAdDidUpload(exception, false, null);
			return;
		}

		// The time gap is stored whenever a server date arrives, even if an exception is reported
		// below.
		Common.setTimeGap(mContext, serverDate);

		if (exception != null) {
			holder.postAdDidUpload(exception, false, null);
			return;
		}

		if (mAdListException != null) {
			holder.postAdDidUpload(mAdListException, false, null);
			return;
		}

		PostAd oldAd = getAd(mContext);
		PostAd newAd = null;
		// Picks the first ad in list order whose publish start is strictly before server time:
		// with a server time of 10:00 and starts [11:00, 9:00, 8:00], the 9:00 ad is chosen.
		for (PostAd postAd : mAdList) {
			if (postAd.getPublishStartTime().getTime() < serverDate.getTime()) {
				newAd = postAd;
				break;
			}
		}

		boolean updateFlg;
		if (newAd == null) { // 新規広告なし
			updateFlg = false;
		} else if (oldAd == null) { // 新規広告あり、現在の広告なし
			updateFlg = true;
		} else {
			// 両方あり。中身変わったかチェック
			if (!oldAd.getUrl().equals(newAd.getUrl())) {
				updateFlg = true;
			} else if (!oldAd.getLastModified().equals(newAd.getLastModified())) {
				updateFlg = true;
			} else if (!oldAd.getPublishStartTime().equals(newAd.getPublishStartTime())) {
				updateFlg = true;
			} else {
				// When URL, last-modified and start time all match, the caller gets the stored
				// instance back rather than the fetched one.
				newAd = oldAd;
				updateFlg = false;
			}
		}
		holder.postAdDidUpload(null, updateFlg, newAd);

	}

}
