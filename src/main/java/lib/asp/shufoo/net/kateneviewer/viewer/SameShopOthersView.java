/*
 * Shows the other flyers of the same shop as a horizontal strip of thumbnails and reports the one
 * tapped. Loaded bitmaps arrive through thumbLoadDidEnd and are set on the handler's thread.
 * changeChirashi and onClick keep showingChirashiId in step with the flyer on screen and hide that
 * flyer's thumbnail. When the finger is released, the strip springs back inside its padding,
 * animated by a Scroller whose frames scrollRunnable posts one after another. initView, run on
 * each window focus change, binds scrollView, scrollBody and scroller, which the touch code needs
 * first; selectedListener must be set before any touch or click.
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
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import lib.asp.shufoo.net.kateneviewer.R;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

import quaretia.logic.ThumbLoader;

public class SameShopOthersView extends SameShopBaseView implements View.OnClickListener, View.OnTouchListener{
	
	private Context context;
	
	// スクロールバー
	private HorizontalScrollView scrollView;
	// スクローラー
	private Scroller scroller;
	private Handler handler = new Handler();
	
	private OnSelectedListener selectedListener; 
	
	/**
	 * One animation frame: it advances the scroller, moves the strip to the scroller's current X
	 * (Y stays 0) and reposts itself until the scroller reports finished.
	 */
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			Scroller scroller = SameShopOthersView.this.scroller;
			HorizontalScrollView scrollView = SameShopOthersView.this.scrollView;

			scroller.computeScrollOffset();
			
			int diff = scroller.getCurrX();
			
			scrollView.scrollTo(diff, 0);
			
			if(!scroller.isFinished()){
				scrollView.post(this);
			}
		}
	};
	
	public SameShopOthersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * A non-null OutOfMemoryError drops the thumbnail. chirashiId must be a decimal integer, or
	 * Integer.valueOf throws; that number is the view id setThumbBitmap looks up. The Handler was
	 * created on the constructing thread, so the bitmap is applied on that thread.
	 */
	@Override
	public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError outOfMemory, String chirashiId, String url, Bitmap bitmap, View target) {
		
		if(null != outOfMemory) {
			return;
		}
		
		final int index = Integer.valueOf(chirashiId);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				setThumbBitmap(bitmap, index);
			}
		});
	}

	// 表示中のチラシと同じサムネイルは非表示にし、それ以外は表示する。
	@Override
	public void changeChirashi(IChirashiOfViewer chirashi) {
		
		LinearLayout scrollBody = this.scrollBody;
		int count = scrollBody.getChildCount();
		
		// Every ImageView child is expected to carry its IChirashiOfViewer as its tag; only the
		// child whose id matches the new flyer is hidden.
		for(int i=0;i<count;++i){
			View v = scrollBody.getChildAt(i);
			if(v instanceof ImageView) {
				ImageView imageView = (ImageView) v;
				
				IChirashiOfViewer c = (IChirashiOfViewer) v.getTag();
				
				if(chirashi.getId().equals(c.getId())){
					imageView.setVisibility(View.GONE);
				} else {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}

		showingChirashiId = chirashi.getId();
	}
	
	@Override
	public void noOtherChirashi() {
		
		removeThumbsFrom(0);
		super.setVisibility(View.GONE);
	}

	@Override
	public void setVisibility(int arg0) {
		
		// 表示が許可されていない間は、表示させない
		if(!shouldShow && arg0 == View.VISIBLE) return;
		
		super.setVisibility(arg0);
	}

	@Override
	public void onClick(View v) {

		// shouldExec lets the listener veto the tap before any state changes.
		if(!selectedListener.shouldExec()) return;
		
		IChirashiOfViewer chirachi = (IChirashiOfViewer) v.getTag();
		if(showingChirashiId.equals(chirachi.getId())){
			// current
			v.setVisibility(View.GONE);
		} else {
			// other
			selectedListener.onSelected(this, chirachi);
			
			showingChirashiId = chirachi.getId();
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		
		selectedListener.onTouched(v, ev);
		
		Scroller scroller = this.scroller;
		HorizontalScrollView scrollView = this.scrollView;
		LinearLayout scrollBody = this.scrollBody;
		
		// Any running spring-back is stopped and its queued frame removed, so a new touch starts
		// from where the finger holds the strip.
		scroller.forceFinished(true);
		
		v.removeCallbacks(scrollRunnable);
		
		// On release the scroll is pulled back into the range from the left padding to
		// scrollYaspect. Example: a body 1200 px wide with right padding 20 in a 400 px view gives
		// scrollYaspect 780, so at scrollX 800 the strip moves -20 px over 500 ms. With left
		// padding 20 and scrollX 5 it moves +15 px.
		if(ev.getAction() == MotionEvent.ACTION_UP) {

			// ScrollViewの左右マージン
			int headMargin = scrollBody.getPaddingLeft();
			int footMargin = scrollBody.getPaddingRight();
			
			// まず、スクロール可能領域を求める
			int scrollYaspect = scrollBody.getWidth() - footMargin - scrollView.getWidth();
			
			// 現在のスクロール位置
			int currentX = scrollView.getScrollX();
			
			if(headMargin > currentX){
				// 現在の位置がスクロール可能領域より左にある場合
				
				int distance = headMargin - currentX;
				
				scroller.startScroll(currentX, 0, distance, 0, 500);
				scrollView.post(scrollRunnable);
			} else if (scrollYaspect < currentX){
				// 現在の位置がスクロール可能領域より右にある場合
				
				if(scrollView.getWidth() >= scrollBody.getWidth()) {
					// 全てのパラパラが納まっている場合は、左に設定
					
					int distance = headMargin - currentX;
					
					scroller.startScroll(currentX, 0, distance, 0, 500);
					scrollView.post(scrollRunnable);
					
				} else {
					
					int distance = scrollYaspect - currentX;
					
					scroller.startScroll(currentX, 0, distance, 0, 500);
					scrollView.post(scrollRunnable);
					
				}
			}
			

			invalidate();
		}
		
		// Returning false leaves dragging and flinging to the HorizontalScrollView itself.
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// This runs on gaining and on losing focus alike, rebinding the views and replacing the
		// Scroller each time.
		initView(context);
	}
	
	// チラシIDをセット
	@Override
	public void setChirashiId(IChirashiOfViewer chirashi) {
		this.showingChirashiId = chirashi.getId();
	}


	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.selectedListener = listener;
	}
	
	// 同じパラパラがあれば、すでにViewがセットされているから不要
	@Override
	public boolean shouldAddChirashi(IChirashiOfViewer chirashi) {
		
		LinearLayout scrollBody = this.scrollBody;
		// Before initView has run there is no body to search, so the flyer is accepted.
		if (null == scrollBody) return true;
		
		int count = scrollBody.getChildCount();
		
		for(int i=0;i<count;++i){
			View v = scrollBody.getChildAt(i);
			if(v instanceof ImageView) {
				ImageView imageView = (ImageView) v;
				
				IChirashiOfViewer c = (IChirashiOfViewer) imageView.getTag();
				if(chirashi.getId().equals(c.getId())){
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Viewの設定
	 * 
	 * @param context
	 */
	@Override
	public void initView(Context context){
		
		// DensityとDP算出用の定数を取得
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.scaledDensity;
		
		HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.sameShopOthersScrollView);
		scrollView.setOnTouchListener(this);
		this.scrollView = scrollView;
		
		LinearLayout scrollBody = (LinearLayout) scrollView.findViewById(R.id.sameShopOthersScrollViewBase);
		this.scrollBody = scrollBody;
		
		// The overshoot interpolator makes the spring-back pass the edge slightly before it
		// settles.
		this.scroller = new Scroller(context, new OvershootInterpolator());
	}
	
	private void setThumbBitmap(Bitmap bitmap, int index) {
		try {
			// The id must belong to a view inside scrollBody; when none is found, the
			// NullPointerException is caught and the bitmap is not set.
			ImageView view = (ImageView) scrollBody.findViewById(index);
			view.setImageBitmap(bitmap);
			view.setOnClickListener(this);
		} catch(NullPointerException e) {
		}
	}
	
	private void removeThumbsFrom(int start) {

		LinearLayout scrollBody = this.scrollBody;
		int count = scrollBody.getChildCount();

		// Ids from start+1000 up to childCount-1+1000 are looked up, with the count taken before
		// any removal; each thumbnail found is removed and its drawable and listeners released.
		for(int i = start;i < count ;++i){
			// サムネイルのViewのIDは、インデックス + 1000
			ImageView target = (ImageView) scrollBody.findViewById(i + 1000);
			if(target != null) {
				scrollBody.removeView(target);
				ViewerUtil.cleanupView(target);
			}
		}
	}
}
