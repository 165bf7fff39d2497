/*
 * Base for a LinearLayout that lists chirashi thumbnails in a scrollBody container, where
 * subclasses find the views, react to taps and decide which chirashi to add. setImageView builds
 * each thumbnail with its chirashi as the tag, which subclass code reads back for duplicate checks
 * and taps. endAPIShop passes a shop's cross ad to a listener held by weak reference.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiShopOfViewer;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

import quaretia.logic.ThumbLoader;

abstract public class SameShopBaseView extends LinearLayout implements
		ThumbLoader.ThumbLoaderInterface {

	protected boolean shouldShow = true;
	/**
	 * Weak, so the view does not keep the listener alive; a collected listener simply gets no ad.
	 */
	protected WeakReference<CrossAdListener> crossAdListenerRef;
	protected LinearLayout scrollBody;
	protected float density;
	protected String showingChirashiId;

	public SameShopBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SameShopBaseView(Context context) {
		super(context);
	}

	abstract public void setOnSelectedListener(OnSelectedListener listener);

	abstract public void initView(Context context);

	abstract public void setChirashiId(IChirashiOfViewer chirashi);

	/**
	 * チラシボタン表示・非表示の変更
	 */
	abstract public void changeChirashi(IChirashiOfViewer chirashi);

	abstract public void noOtherChirashi();

	public void endAPIShop(IApiShopOfViewer apiShop, Exception exception) {
		// When exception is null, apiShop must be non-null; a failed call or a shop with no cross
		// ad ends here without notice.
		if (exception != null || apiShop.getCrossAd() == null) {
			return;
		}

		CrossAdListener listener = null;
		if (crossAdListenerRef != null) {
			listener = crossAdListenerRef.get();
		}
		if (listener == null) {
			return;
		}

		listener.onDidLoadCrossAd(apiShop.getCrossAd());
	}

	public ImageView setImageView(Context context, int tag,
			IChirashiOfViewer chirashi, int height, float density,
			int resource, int idelThumb) {
		// Width is 4/3 of the height, so height 300 gives a thumbnail 400 pixels wide.
		LayoutParams lp = new LinearLayout.LayoutParams(
				(int) ((double) height / 3.0 * 4.0), height);
		// Margins use the density argument, not the field: 5 units a side, which is 10 pixels at
		// density 2.
		int rightLeft = (int) (5 * density);
		lp.setMargins(rightLeft, 0, rightLeft, 0);

		ImageView img = new ImageView(context);
		// The tag argument becomes the view id, which later lookups by id rely on.
		img.setId(tag);

		// Subclasses read this chirashi tag back for duplicate checks and taps.
		img.setTag(chirashi);
		img.setLayoutParams(lp);
		img.setFocusable(true);
		img.setBackgroundResource(resource);
		// idelThumb is shown until a loaded thumbnail replaces it.
		img.setImageResource(idelThumb);

		return img;
	}

	abstract public boolean shouldAddChirashi(IChirashiOfViewer chirashi);

	public LinearLayout getScrollBody() {
		return scrollBody;
	}

	public float getDensity() {
		return density;
	}

	public String getShowingChirashiId() {
		return showingChirashiId;
	}

	public void setCrossAdListener(CrossAdListener listener) {
		crossAdListenerRef = new WeakReference<CrossAdListener>(listener);
	}

	public void removeAllImageView() {
		LinearLayout scrollBody = this.scrollBody;
		if (scrollBody != null) {
			// Thumbnails are cleaned up before removal; nothing happens before scrollBody is set.
			ViewerUtil.cleanupViewWithThumb(scrollBody);
			scrollBody.removeAllViews();
		}
	}

	public boolean isShouldShow() {
		return shouldShow;
	}

	public void setShouldShow(boolean shouldShow) {
		this.shouldShow = shouldShow;
	}

	public static interface CrossAdListener {
		public <T> void onDidLoadCrossAd(T ad);
	}
}
