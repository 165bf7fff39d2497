/*
 * A vertical ScrollView strip of the same shop's other chirashi thumbnails. initView runs again on
 * every window focus change; it looks up the scroll view and its body and sets up an overshooting
 * Scroller. onTouch handles touches on the scroll view and, on release, eases an overscrolled list
 * back to its edge through scrollRunnable. Each thumbnail's tag holds its chirashi: changeChirashi
 * hides the one being shown, shouldAddChirashi refuses duplicates, and bitmaps from
 * thumbLoadDidEnd are set through the handler. layoutHolder hears of layout changes and of the
 * strip being emptied.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import lib.asp.shufoo.net.kateneviewer.R;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

import quaretia.logic.ThumbLoader;

/**
 * 同じお店の別チラシを表示するビュー
 * レイアウトするときにonLayoutCallbackを呼ぶ
 *
 * チラシ画像を表示する
 * チラシ画像をタップしたときの処理も行う
 *
 */
public class SameShopOthersVerticalView extends SameShopBaseView implements View.OnClickListener, View.OnTouchListener {

	/**
	 * レイアウト時に呼ばれるコールバック
	 *
	 */
	public static interface VirticalViewHolder {
		public void onLayoutVirticalView(SameShopOthersVerticalView view);
	}

	/**
	 * Created with the view, so it posts to the thread that built the view.
	 */
	private Handler handler = new Handler();

	private ScrollView scrollView;
	private Scroller scroller;
	private OnSelectedListener selectedListener;
	private Context context;
	private VirticalViewHolder layoutHolder;

	public SameShopOthersVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * 他の同じ店舗のチラシ画像を表示する
	 */
	public void changeChirashi(IChirashiOfViewer chirashi) {
		// initView must have run, and every ImageView child must carry an IChirashiOfViewer tag.
		LinearLayout scrollBody = this.scrollBody;
		int len = scrollBody.getChildCount();

		for (int n = 0; n < len; ++n) {
			View v = scrollBody.getChildAt(n);
			if (v instanceof ImageView) {
				ImageView imageView  = (ImageView)v;
				IChirashiOfViewer bean = (IChirashiOfViewer)v.getTag();

				if(chirashi.getId().equals(bean.getId())){
					imageView.setVisibility(View.GONE);
				}else{
					imageView.setVisibility(View.VISIBLE);
				}
			 }
		 }
		this.showingChirashiId = chirashi.getId();
	}

	@Override
	public void initView(Context context) {
		DisplayMetrics metric = new DisplayMetrics();
		// context must be an Activity; density comes from its display's scaledDensity.
		WindowManager windowManager = ((Activity) context).getWindowManager();

		windowManager.getDefaultDisplay().getMetrics(metric);
		density = metric.scaledDensity;

		ScrollView scrollView = (ScrollView) findViewById(R.id.sameShopOthersVerticalScrollView);
		scrollView.setOnTouchListener(this);

		this.scrollView = scrollView;
		this.scrollBody = (LinearLayout) scrollView
				.findViewById(R.id.sameShopOthersVerticalScrollViewBase);

		//スクロールアニメーション用の設定
		Interpolator interpolator = new OvershootInterpolator();
		Scroller scroller = new Scroller(context, interpolator);
		this.scroller = scroller;
	}

	@Override
	public void noOtherChirashi() {
		// Removes the thumbnails with ids from 1000 up, tells layoutHolder, then hides through
		// super, so the shouldShow check is skipped.
		removeImageViewsFrom(0);
		if(layoutHolder!=null) {
			layoutHolder.onLayoutVirticalView(this);
		}
		super.setVisibility(GONE);
	}

	public void onClick(View v) {
		// Needs setOnSelectedListener first; when shouldExec is false the tap is ignored.
		if(!selectedListener.shouldExec()){
			return;
		}

		IChirashiOfViewer chirashi = (IChirashiOfViewer) v.getTag();
		// showingChirashiId must already be set; tapping the chirashi on show hides its thumbnail,
		// while any other is passed on and becomes the shown one.
		if	(showingChirashiId.equals(chirashi.getId())){
			v.setVisibility(View.GONE);
		}else{
             selectedListener.onSelected(this, chirashi);
             showingChirashiId = chirashi.getId();
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The holder hears only when the bounds changed, not on every layout pass.
		if(changed){
			if(layoutHolder != null){
				layoutHolder.onLayoutVirticalView(this);
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Every touch reaches the listener and first stops any running settle animation.
		selectedListener.onTouched(v, event);
		Scroller scroller = this.scroller;
		ScrollView scrollView = this.scrollView;
		LinearLayout scrollBody = this.scrollBody;
		scroller.forceFinished(true);
		v.removeCallbacks(scrollRunnable);

		if(event.getAction() == MotionEvent.ACTION_UP){
			// leftMargin is the top padding, the smallest scroll offset allowed; rightMarginX is
			// the largest offset that keeps the bottom padding out of view. A body 1200 high with
			// bottom padding 20 in an 800-high view gives 380, so releasing at 450 scrolls back by
			// 70.
			int leftMargin = scrollBody.getPaddingTop();
			int rightMarginX = scrollBody.getHeight()
					- scrollBody.getPaddingBottom()
					- scrollView.getHeight();
			int offsetY = scrollView.getScrollY();

			// On release past either end, eases back to the edge in 500 ms. When the content fits
			// the view, it always returns to the top edge.
			if(leftMargin > offsetY){
				scroller.startScroll(0, offsetY, 0, leftMargin - offsetY, 500);
				scrollView.post(scrollRunnable);
			}else if(rightMarginX < offsetY){
				if(scrollView.getHeight() >= scrollBody.getHeight()){
					scroller.startScroll(0, offsetY, 0, leftMargin - offsetY, 500);
					scrollView.post(scrollRunnable);
				}else{
			        scroller.startScroll(0, offsetY, 0, rightMarginX - offsetY, 500);
					scrollView.post(scrollRunnable);
				}
			}
			invalidate();
		}
		// Returning false lets the ScrollView handle the touch as usual.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// initView runs on each focus change, gaining and losing alike, and replaces the scroller
		// each time.
		initView(this.context);
	}

	@Override
	public void setChirashiId(IChirashiOfViewer chirashi) {
		this.showingChirashiId = chirashi.getId();
	}

	public void setOnLayoutCallback(VirticalViewHolder onLayout){
		this.layoutHolder = onLayout;
	}
	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.selectedListener = listener;
	}

	/**
	 * 表示・非表示の切り替え。
	 * shouldShowがfalseの場合は表示しない。
	 */
	@Override
	public void setVisibility(int visibility){
		// Only showing is blocked when shouldShow is false; GONE and INVISIBLE always pass.
		if(!shouldShow() && visibility == VISIBLE){
			return;
		}
		super.setVisibility(visibility);
	}

	@Override
	public boolean shouldAddChirashi(IChirashiOfViewer chirashi) {
		LinearLayout scrollBody = this.scrollBody;
		// Before initView there is nothing to compare, so any chirashi is accepted.
		if(scrollBody == null){
			return true;
		}

		int len = scrollBody.getChildCount();
		/**
		 * 重複チェック
		 */
		for (int n = 0; n < len; ++n) {
			View v = scrollBody.getChildAt(n);
			if (v instanceof ImageView) {
				ImageView bean = (ImageView) v;
				IChirashiOfViewer viewer = (IChirashiOfViewer)bean.getTag();
				// Ids are compared with equals, so an equal id already in the strip refuses the
				// chirashi.
				if (chirashi.getId().equals(viewer.getId())) {
					return false;
				}
			}
		}
		return true;
	}

	private Runnable scrollRunnable = new Runnable(){
		public void run(){
			Scroller scroller = SameShopOthersVerticalView.this.scroller;
			ScrollView scrollView = SameShopOthersVerticalView.this.scrollView;

			// Each pass moves to the Scroller's current position and reposts itself until the
			// animation ends.
			scroller.computeScrollOffset();
			scrollView.scrollTo(0, scroller.getCurrY());

			if(!scroller.isFinished()){
				scrollView.post(this);
			}
		}
	};

	public boolean shouldShow(){
		return shouldShow;
	}

	@Override
	public void thumbLoadDidEnd(ThumbLoader urlLoader, OutOfMemoryError error,
			String index, String path, final Bitmap bitmap, View bodyView) {
		if(error != null){
			// On OutOfMemoryError the placeholder image stays.
			return;
		}
		// index must be the numeric view id of the target ImageView; a non-number throws
		// NumberFormatException here.
		final int i = Integer.valueOf(index);
		// The view is changed on the handler's thread rather than on the calling one.
		handler.post(new Runnable(){
			public void run(){
				setThumbnail(bitmap, i);
			}
		});
	}

	/**
	 * 特定の数字以降のimageViewをなめて、削對象かどうか判定、削じょ
	 */
	private void removeImageViewsFrom(int number) {
		LinearLayout scrollBody = this.scrollBody;
		int len = scrollBody.getChildCount();

		// len is read once, and ids n + 1000 are looked up for n from number to the old child
		// count; with three thumbnails and number 0, ids 1000 to 1002 are removed.
		for (int n = number; n < len; ++n) {
			ImageView v = (ImageView) scrollBody.findViewById(n + 1000);
			if (v != null) {
				scrollBody.removeView(v);
				ViewerUtil.cleanupView(v);
			}
		}
	}
	private void setThumbnail(Bitmap bitmap, int i){
		try{
			// If no view has id i, for example after the strip was emptied, the
			// NullPointerException is caught and the bitmap is dropped.
			ImageView imageView = (ImageView)scrollBody.findViewById(i);
			imageView.setImageBitmap(bitmap);
			// A thumbnail becomes tappable only once its bitmap is set.
			imageView.setOnClickListener(this);
		}catch(NullPointerException e){

		}
	}
}
