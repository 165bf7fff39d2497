/*
 * Adds viewer navigation to the GL renderer: panning, stepwise zoom, gliding after a fling, a fade
 * between flyers, and hit testing of link areas. All of this reads and writes the base class's
 * panX, panY, minZoom and zoom, scaled by sampleStep, bookWidth, bookHeight and the loadedCount
 * and textureCount divisors. These fields are touched from the caller's thread, a GliderTask
 * thread, the zoom Timer or the fade thread. Every move goes through panTo, which commits the new
 * pan only when it stays in range and returns a code naming the edge zone it reached. While fading
 * is set, zoom and pan requests are refused.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiContentsOfViewer;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiLinkOfViewer;

public class ViewerGLSurfaceView extends GLSurfaceViewRenderer{

	private GliderTask glider;
	
	private Timer zoomTimer;
	private boolean fading;
	private boolean fadeDirectionOut;
	
	private DecelerateInterpolator decelerator = new DecelerateInterpolator(2.0f);
	
	/**
	 * @param context
	 */
	public ViewerGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public ViewerGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewerGLSurfaceView(Context context,
			IApiContentsOfViewer contents) {
		super(context, contents);
	}
	
	/**
	 * 移動範囲の限界値を算出する（位置は変更しない）
	 */
	public void bringBack() {
		
		float maxZoom = minZoom;
		float zoom = sampleStep;
		float margin = maxZoom - 1.0f;

		float xLimit = -1 * ((2.0f * (bookWidth * zoom / loadedCount) - 2.0f) * maxZoom + margin);
		float yLimit = (2.0f * (bookHeight * zoom / textureCount) - 2.0f) * maxZoom - (1.0f - maxZoom);
		
		// いずれの場合も位置の補正は行わない
		if(panX > margin) {
		} else if(panX < xLimit) {
		} else {
		}
		
		if(panY > margin) {
		} else if(panY < (yLimit)) {
		} else {			
		}
	}
	
	/**
	 * Tears down the current textures and cached file before loading the new contents from page 0;
	 * changePage does the same but keeps the current contents.
	 */
	public void changeContent(IApiContentsOfViewer contents){
		
		destruct();
		deleteCachedFile();
		
		loadContents(contents, 0);
	}
	
	// page providing
	public void changePage(int page) {
		
		destruct();
		deleteCachedFile();
		
		loadContents(this.contents, page);
	}
	
	public String checkLink(float x, float y) {
		
		// リンク衣に当たった場合は、そのリンク先のアドレス
		// 当たらなかった場合、またはコンテンツがない場合は、null

		
		IApiContentsOfViewer contens = this.contents;
		
		if(null == contens) return null;
		
		String foundAddress = null;
		
		float zoom = minZoom;
		float zoom100parcent = sampleStep;
		// The pan is turned into pixel offsets x_ and y_ by multiplying by half of loadedCount and
		// textureCount. With panX 0.5, minZoom 1 and loadedCount 800, x_ is 200. The left page's
		// links are tested first, then, when two pages share a container, the right page's links
		// with x shifted by bookWidth.
		float rizedX = (this.panX - (zoom - 1.0f));
		float rizedY = (this.panY + (zoom - 1.0f));

		float x_ = rizedX * ((float)loadedCount / 2) ;
		float y_ = rizedY * ((float)textureCount / 2) ;
		
		IApiLinkOfViewer apiLink = contens.getAPILink();
		
		// リンクが存在するかつ
		// 指定したページにリンク情報を持っている場合のみ、リンク解析を行う
		if((1 == contents.getLink()) && (null != apiLink)){
			
			List<HashMap<String, String>> pageList = apiLink.getPageList_(contents.leftPageInContainer(this.pageIndex));
			
			if(null != pageList){
				// 左ページ
				foundAddress = findLinkAt(pageList, x_, y_, zoom100parcent, zoom, x, y, 0);
			}
				
			if(null != foundAddress){
				return foundAddress;
			}
			
			if(2 == pagesPerContainer){
				// 右ページ
				List<HashMap<String, String>> pageListR = apiLink.getPageList_(contents.rightPageInContainer(this.pageIndex));
				
				if(null != pageListR){

					foundAddress = findLinkAt(pageListR, x_, y_, zoom100parcent, zoom, x, y, bookWidth);
					
					if(null != foundAddress){
						return foundAddress;
					}
				}
			}
		}
		
		return null;
	}
	
	// 当たり判定
	private String findLinkAt(List<HashMap<String, String>> pageList,
			float x_, float y_, float zoom100parcent, float zoom, float pointX,
			float y, float offsetX) {
		
		// Each map must hold numeric x, y, w and h strings and an adress entry. The rectangle is
		// scaled by sampleStep times minZoom and shifted by x_ and -y_. The tests are strict, so a
		// touch exactly on an edge misses. Example: x 10, w 50, scale 2 and x_ 0 give a hit for 20
		// < pointX < 120.
		int count = pageList.size();
		
		for(int i=0;i<count;++i){
			
			HashMap<String, String> href = pageList.get(i);
			
			float x = Float.parseFloat(href.get("x"));
			float y2 = Float.parseFloat(href.get("y"));
			float w = Float.parseFloat(href.get("w"));
			float h = Float.parseFloat(href.get("h"));
			
			String adress= href.get("adress").toString();
			
			x += offsetX;
			
			if((x_ + x*zoom100parcent*zoom) < pointX && pointX < (x_ + (x+w)*zoom100parcent*zoom) &&
					(-y_ + y2*zoom100parcent*zoom) < y && y <  (-y_ + ((y2+h)*zoom100parcent*zoom))){
				return adress;
			}
		}
		
		return null;
		
	}
	
	/**
	 * 慣性移動
	 */
	public void glide(float vX, float vY) {
		
		// Each call starts its own GliderTask thread.
		glider = new GliderTask();
		glider.setVelocity(vX, vY);
		glider.start();
	}
	
	public void returnShowChirashi() {
		
		// Undoes the fade: startFadeout moved panY by 15 × 0.05 = 0.75 in its direction, so the
		// same amount is taken back the other way, and zoom returns to 1.0.
		this.zoom = 1.0f;
		//fadeDirectionドットInかドットOutかを保持しておき、その方向へ再生を行う
		if(!fadeDirectionOut) {
			this.panY += 0.75f;
		} else {
			this.panY -= 0.75f;
		}
	}
	
	/**
	 * ズーム変更
	 * TouchEventの座標の補正を行う
	 * 
	 * @param rate
	 * @param focusPoint
	 * @return
	 */
	public boolean setDeltaScale(float rate, PointF focusPoint){
		
		// Zoom requests are refused while fading; the result tells the caller whether minZoom
		// changed.
		if(this.fading) return false;
		
		boolean zoomChanged = false;

		// 指が触れている座標
		float pointX = focusPoint.x;
		float pointY = focusPoint.y;
		
		float computedZoom = minZoom * rate;
		
		// Example: minZoom 1.0 and rate 1.1 give 1.1, which is accepted; 4.2 or 0.2 is rejected,
		// as is anything below maxZoom, which acts as the floor here.
		if(computedZoom < 0.25f || computedZoom > 4.0f){
			zoomChanged = false;
			return zoomChanged;
		}
		
		if(computedZoom < maxZoom){
			zoomChanged = false;
			return zoomChanged;
		}

		zoomChanged = true;
		
		isMoving = true;
		minZoom = computedZoom;
			
		// 指が触れている座標からパン位置へ変換
		float offsetX = (pointX / loadedCount * 2.0f - 1.0f) / 100f * rate;
		float offsetY = (pointY / textureCount * 2.0f - 1.0f) * -1.0f / 100f * rate;
			
		// 縮小の場合は、逆方向に移動
		if(1.0f > rate){
			offsetX *= -1;
			offsetY *= -1;
		}
			
		// パンの補正
		float oldPanX = panX;
		float oldPanY = panY;
			
		// The old pan is shifted by the offset and then multiplied by rate, so the pan grows and
		// shrinks with the zoom.
		panX = (oldPanX - offsetX) * rate;
		panY = (oldPanY - offsetY) * rate;
			
		return zoomChanged;
	}

	/**
	 * 
	 * @param ptxGL
	 * @param ptyGL
	 * @return 移動結果の種類（NONE、HORIZONTAL、VERTICAL_*のいずれか）
	 */
	public int setGLPoint(float ptxGL, float ptyGL){
		
		// The -1 returned while fading has the same value as NONE.
		if(this.fading) return -1;
		
		isMoving = true;
		// The pixel delta is converted to GL units: scaled by 2/loadedCount horizontally with its
		// sign flipped, and by 2/textureCount vertically.
		int returnTouchPosition = panTo(-(ptxGL * 1.0f / loadedCount) * 2.0f, (ptyGL * 1.0f / textureCount) * 2.0f, true);
		isMoving = false;
		
		return returnTouchPosition;
	}
	
	public void startFadeout(boolean out, FadeoutAnimationListener listener) {
		
		if(this.fading) {
			if(null != listener) listener.animationDidEnd();
			return;
		}
		
		// fading is set on the calling thread before the worker starts, so a second call in the
		// meantime only fires its own listener.
		fading = true;
		this.fadeDirectionOut = out;

		final boolean direction = out;
		
		new Thread(new Runnable() {
			public void run() {
				// 15 steps about 16 ms apart: panY moves 0.05 per step in the chosen direction and
				// zoom drops 0.10 per step, 0.75 and 1.5 in total. The listener runs on this
				// worker thread.
				for(int i = 0; i < 15; ++i) {
					panY = panY + (direction ? 0.05f : -0.05f);
					zoom = zoom - 0.10f;
					
					ViewerUtil.trySleep(16);
				}
				fading = false;
				
				if(null != listener) listener.animationDidEnd();
			}}).start();
	}
	
	/**
	 * ズーム処理
	 * 
	 * @param ptxGL
	 * @param ptyGL
	 */
	public void zoomInOut(float ptxGL, float ptyGL) {
		
		if(this.fading) return;

		float targetZoom = minZoom;
		// The last scale step (offset == scaleCount - 1) asks for step size 1, which ZoomTask
		// treats as fit-to-screen when sampleStep is at least 1. Otherwise the step size is twice
		// sampleStep, which ZoomTask treats as zooming in toward 2.0.
		int stepSize = offset == scaleCount - 1? 1 : sampleStep * 2;
		
		if(null != zoomTimer) {
			zoomTimer.cancel();
		}
		
		// Any earlier zoom timer is cancelled first; the new ZoomTask fires immediately and then
		// every 17 ms.
		zoomTimer = new Timer("zoomTimer");
		zoomTimer.schedule(new ZoomTask(stepSize, ptxGL, ptyGL), 0, 17);
	}

	// 画面の移動
	private int panTo(float offsetX, float offsetY, boolean enforce) {

			// 移動後のパン位置
			float newPanX = panX + offsetX;
			float newPanY = panY + offsetY;

			// With enforce, limitOver = 1 - zoom widens the range by the zoom margin; it is added
			// to X and subtracted from Y in the checks below.
			float zoom = minZoom;

			// パンの補正(Scaleで決まった値で設定)
			float limitOver = enforce ? (1.0f - zoom) : 0.0f;

			float scaleX = sampleStep;

			// 画面の移動範囲 -1 から 1
			// 画像のサイズにズームの大きさをかけ、OpenGL座標へ変換する。
			float limitX = -(bookWidth * pagesPerContainer) * scaleX * zoom / loadedCount * 2.0f + 1.0f;
			// The horizontal range is [limitX, 1] and the vertical range is [-1, limitY]. Example:
			// bookWidth 400, two pages, sampleStep 1, zoom 1 and loadedCount 800 give limitX = -2
			// + 1 = -1. bookHeight 800 with textureCount 800 gives limitY 1 and bottomLimit 0.25.
			float limitY = bookHeight * scaleX * zoom / textureCount * 2.0f - 1.0f;

			float bottomLimit = limitY - 0.75f;

			// Leaving either range returns before any assignment, so the pan stays unchanged.
			float checkX = newPanX + limitOver;
			if (1.0f < checkX || checkX < limitX) {
				// 横方向の範囲外
				return HORIZONTAL;
			}

			float checkY = newPanY - limitOver;
			if (checkY < -1.0f || limitY < checkY) {
				// 縦方向の範囲外
				return VERTICAL_END;
			}

			// Inside the range, checkY below -0.25 is the top zone and above bottomLimit is the
			// bottom zone; where the two overlap, the position counts as VERTICAL_IN_LIMIT. With
			// bottomLimit 0.25, checkY 0.5 falls in the bottom zone.
			if (checkY < -0.25f && bottomLimit < checkY) {
				panX = newPanX;
				panY = newPanY;
				return VERTICAL_IN_LIMIT;
			}

			if (checkY < -0.25f) {
				// 上の範囲
				panX = newPanX;
				panY = newPanY;

				// A move is transitionable only when it heads further toward that edge: negative
				// offsetY at the top, positive offsetY at the bottom.
				if (offsetY < 0.0f) {
					return VERTICAL_TRANSITIONABLE_TOP;
				}
				return VERTICAL_UNTRANSITIONABLE_TOP;
			}

			if (bottomLimit < checkY) {
				// 下の範囲
				panX = newPanX;
				panY = newPanY;

				if (0.0f < offsetY) {
					return VERTICAL_TRANSITIONABLE_BOTTOM;
				}
				return VERTICAL_UNTRANSITIONABLE_BOTTOM;
			}
			
			panX = newPanX;
			panY = newPanY;
			return NONE;
	}
	
	/**
	 * Result codes of panTo; NONE means the move stayed clear of both edge zones and both range
	 * limits.
	 */
	public static final int NONE = -1;
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL_END = 1;
	public static final int VERTICAL_TRANSITIONABLE_TOP = 2;
	public static final int VERTICAL_TRANSITIONABLE_BOTTOM = 3;
	public static final int VERTICAL_UNTRANSITIONABLE_TOP = 4;
	public static final int VERTICAL_UNTRANSITIONABLE_BOTTOM = 5;
	public static final int VERTICAL_IN_LIMIT = 6;
	
	/**
	 * fadeOut後のアニメーション通知リスナーのインターフェース
	 */
	public interface FadeoutAnimationListener {
		public void animationDidEnd();
	}
	
	/**
	 * グライダータスク
	 * 慣性移動
	 */
	private class GliderTask extends Thread {
		
		private float vX;
		private float vY;

		public void setVelocity(float vX, float vY){
			this.vX = vX;
			this.vY = vY;
		}
		
		@Override
		public void run() {

			isMoving = true;

			// 60fps
			// 摩擦係数が2.0
			int steps = 50;
			float panTmpX = 0.0f;
			float panTmpY = 0.0f;
			
			for(int i = 0;i < steps;++i) {
				
				// DecelerateInterpolator with factor 2 gives 1 - (1 - t)^4, so the step factor is
				// (1 - t)^4, falling from 1 toward 0 across 50 steps about 16 ms apart. Example:
				// vX 4000 at i 0 moves panX by 0.1. vY enters with its sign flipped.
				float distance = 1.0f - decelerator.getInterpolation( (float)i / steps);
				
				float offsetX = distance * vX / 40000.0f ;
				float offsetY = -distance * vY / 40000.0f ;
				panTmpX = offsetX;
				panTmpY = offsetY;
				// Any code other than NONE, whether a range limit or an edge zone, ends the glide
				// early.
				int newVal = panTo(panTmpX, panTmpY, true);
				
				// 範囲外やページ移動の場合は、慣性移動を止める。
				if(NONE != newVal) {
						isMoving = false;
						return;
				}

				ViewerUtil.trySleep(16);
			}
			
			isMoving = false;
		}
	}
	
	/**
	 * ズームタスク
	 */
	private class ZoomTask extends TimerTask {

		private float panXStep;
		private float panYStep;
		private float scaleStep;
		private float minScale;
		private float maxScale;
		private int stepCount;
		private boolean fitToScreen;
		
		public ZoomTask(int stepSize, float ptxGL, float ptyGL) {
			
			isMoving = true;
			
			this.stepCount = stepSize;
			
			final float oldZoom = minZoom;
			
			float sep = 17.0f;//ANIMATION_DURATION_MILLISECOND
			
			// There are two modes. When the requested stepSize is at most sampleStep, the scale
			// moves toward the fit size minScale, the larger of the two screen-to-page ratios;
			// otherwise it moves toward maxScale 2.0. Only the bound of the chosen mode is set,
			// and the other stays 0.
			if(sampleStep >= stepSize) {
				float xRatio = loadedCount / ((float) bookWidth * sampleStep);
				float yRatio = textureCount / ((float) bookHeight * sampleStep);
				
				minScale = Math.max(xRatio, yRatio);
				
				// 画面に収まらなくなるまで、段階を半分にしていく
				int next = sampleStep / 2;
				// next is halved, starting from sampleStep / 2, while the page at that step and
				// its matching scale still covers both loadedCount and textureCount. The loop
				// stops at the first step that no longer covers them, or at 1.
				while (true) {
					float newScale = oldZoom / ((float) next / sampleStep);
					if (bookWidth * next * newScale < loadedCount
							|| bookHeight * next * newScale < textureCount) {
						break;
					}
					next /= 2;
					if (next <= 1) {
						next = 1;
						break;
					}
				}
				this.stepCount = next;

				float scaleDiff = minScale - oldZoom;
				
				// 1ステップの変化量が1以下になるまで、ステップ数を増やす
				while(true){
					// sep starts at 17 and grows by 10% until one tick changes the scale by at
					// most 1. The pan steps divide by the same sep, so pan and scale advance over
					// the same number of ticks.
					scaleStep = scaleDiff / sep;
					if(!(1.0f < Math.abs(scaleStep))) {
						break;
					}
					sep *= 1.1f;
				}
				
				float pX = panX;
				float pY = panY;
				
				panXStep = (pX * minScale / oldZoom - pX) / sep;
				panYStep = (minScale * pY / oldZoom - pY) / sep;
				
				fitToScreen = true;
			} else {
				// フルサイズの位置を最大点として拡大縮小をかける。
				
				maxScale = 2.0f;
				// When zooming in, the scale rises by 1/17 per tick from 1 toward 2, while the pan
				// heads toward twice its current value.
				scaleStep = (maxScale - 1.0f) / sep;
				
				float pX = panX;
				float pY = panY;
				
				panXStep = ((pX * maxScale/1.0f) - pX) / sep;
				panYStep = ((pY * maxScale/1.0f) - pY) / sep;
				
				fitToScreen = false;
			}
			

			// 段階の変更を準備する
			prepareSampleStep(this.stepCount);
		}

		@Override
		public void run() {

			// Each tick adds scaleStep and pans by one step. On the tick that would reach or pass
			// the bound of the active direction, that scale is not applied and finishZoom runs
			// instead.
			float nextScale = minZoom + scaleStep;
			
			if(0.0f < scaleStep && nextScale >= maxScale) {
				finishZoom();
			} else if (0.0f > scaleStep && nextScale <= minScale) {

				// Reaching minScale also schedules completeScaleChange 100 ms later on a separate
				// thread.
				finishZoom();
				
				new Thread(new Runnable(){
					@Override
					public void run() {
						ViewerUtil.trySleep(100);
						completeScaleChange();
					}
				}).start();
			} else {
				minZoom = nextScale;
				panTo(panXStep, panYStep, true);
			}
		}
		
		private void finishZoom() {
			// Both the task and the timer are cancelled and the field cleared, so a later
			// zoomInOut finds no timer to cancel; applySampleStep is queued to run on the GL
			// thread.
			cancel();
			
			if(null != zoomTimer){
				zoomTimer.cancel();
				zoomTimer = null;
			}
			
			queueEvent(new Runnable() {
				@Override
				public void run() {
					outerView().applySampleStep(stepCount, fitToScreen);
				}});
		}
		
		/**
		 * 外側のクラスを参照するメソッド
		 */
		final ViewerGLSurfaceView outerView() {
			return ViewerGLSurfaceView.this;
		}
	}

}
