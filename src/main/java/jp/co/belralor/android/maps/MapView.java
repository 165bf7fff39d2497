/*
 * Displays a map as a grid of tiles inside a ViewGroup and turns touch, key and programmatic moves
 * into tile and map updates. calculateViewRectangle sizes the grid from the view and tile sizes.
 * createTiles clones each layer prototype into one tile list per layer around the center tile,
 * redrawTiles repositions those same tiles, and scrollBy shifts every tile together with the map's
 * own center. Touches are rotated into map orientation and offered to the overlay bundles before a
 * GestureDetector. Its scroll, fling and tap callbacks feed a Handler-driven momentum loop.
 * Constructors must run map setup, then set the key, then call init, because init authenticates
 * with that key.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.maps.conf.Constants;
import jp.co.belralor.android.maps.ext.open.Chuuki;
import jp.co.belralor.android.maps.ext.open.ChuukiTile;

/**
 * Belralor Android
 * 地図表示用View(地図表示機能をまとめたもの)
 * 
 */
public class MapView extends ViewGroup {
	/** 慣性スクロールのスピード低下率 **/
	private static final float BREAKS = 0.7f;
	/** loading表示用の文字列 **/
	private static final String LOADING_TEXT = "Loading";
	/** 慣性スクロール・スクロールアニメーションの間隔(ms) **/
	private static final int LOOP_INTERVAL = 10;
	/** 見えてない領域を保持する遊びの比率(横幅・縦幅を基点に計算) **/
	private static final double MARGIN_PER = 0.3;
	/** 慣性スクロール開始判定のスピード(-MOMENT_MIN <= speed <= MOMENT_MIN の時は慣性スクロールしない) **/
	private static final int MOMENT_MIN = 3;
	/** 慣性スクロールの1回ごとの減速量 **/
	private static final int MOMENT_STEP = 2;

	/**
	 * MapViewが持つMap
	 */
	private Map map;

	/**
	 * 地図画像切りだし担当クラス
	 */
	TileTask tileTask;

	/**
	 * 画像キャッシュマネージャ
	 */
	private CacheManager cacheManager;

	/**
	 * ライセンス認証済みか
	 */
	private boolean auth = true;
	/**
	 * APIキー
	 */
	protected String key;

	/**
	 * レイヤー
	 */
	private ArrayList<Tile> layers = new ArrayList<Tile>();
	/**
	 * 地図画像を保持するリスト (二次元リストで、第一階層がレイヤー、第二階層がタイル)
	 */
	private ArrayList<ArrayList<Tile>> tilesTiles = new ArrayList<ArrayList<Tile>>();

	/**
	 * 表示域の幅
	 */
	private int viewWidth;
	/**
	 * 表示域の高さ
	 */
	private int viewHeight;
	/**
	 * 横方向のタイルの個数
	 */
	private int xCount;
	/**
	 * 縦方向のタイルの個数
	 */
	private int yCount;

	// なお、各タイルの自身にとっての座標系は、左上が原点で右下に行くほど正の大きな値となる。

	/**
	 * タイルを保持する表示域外の境界(左)
	 */
	private int borderLeft;
	/**
	 * タイルを保持する表示域外の境界(右)
	 */
	private int borderRight;
	/**
	 * タイルを保持する表示域外の境界(上)
	 */
	private int borderTop;
	/**
	 * タイルを保持する表示域外の境界(下)
	 */
	private int borderBottom;

	/**
	 * 慣性スクロール用Handler
	 */
	private Handler kanseiScrollHandle = new Handler();
	/**
	 * アニメーション用Handler
	 */
	private Handler animateHandler = new Handler();

	/**
	 * 直近2回のスクロール量から、勢いをもらう。
	 */
	private float[] latestTouchedDx = new float[] { 0, 0 };
	/**
	 * Index 0 holds the newest onScroll distance and index 1 the one before. moment shifts them
	 * and onDown replaces both with zeros, so startMoment only sees the last two deltas of the
	 * current gesture.
	 */
	private float[] latestTouchedDy = new float[] { 0, 0 };

	/**
	 * OverlayBundle
	 */
	private OverlayBundle overlayBundle;
	/**
	 * オペレータオーバーレイ用OverayBundle
	 */
	private OverlayBundle operatorOverlayBundle;

	/**
	 * タッチ用Listener
	 */
	private GestureDetector gestureDetector;

	/**
	 * 回転角
	 */
	private float degrees;

	/**
	 * 慣性スクロールしているかどうか
	 */
	private boolean doingMomentumScrolling;

	/**
	 * onResume()時に呼ばれるListenerの一覧
	 */
	private ArrayList<OnResumeListener> onResumeListeners = new ArrayList<OnResumeListener>();
	/**
	 * onFling()時に呼ばれるListenerの一覧
	 */
	private final ArrayList<OnFlingListener> onFlingListeners = new ArrayList<OnFlingListener>();
	/**
	 * onChangeZoom()時に呼ばれるListenerの一覧
	 */
	private ArrayList<OnChangeZoomListener> onChangeZoomListeners = new ArrayList<OnChangeZoomListener>();
	/**
	 * onSizeChanged()時に呼ばれるListenerの一覧
	 */
	private ArrayList<OnSizeChangedListener> onSizeChangedListeners = new ArrayList<OnSizeChangedListener>();
	/**
	 * 地図表示完了後に呼ばれるListenerの一覧
	 */
	private ArrayList<OnCompleteListener> onCompleteListeners = new ArrayList<OnCompleteListener>();

	/**
	 * はじめのscroll事象は捨てるための判定用
	 */
	private boolean isFirst = true;

	/** ロード中画像 **/
	private Bitmap loadingImage;

	/** ロード中表示 **/
	private Paint loadingPaint;
	/**
	 * Built by makeLoadingText during init and read by drawLoading, which is used whenever no
	 * loading image has been set.
	 */
	private Paint loadingTextPaint;
	private Typeface typeface;

	/** 投影クラス **/
	private Projection converter;

	/** コントローラ クラス **/
	private MapController controller;

	/** 著作表示用Overlay **/
	private Overlay copyrightOverlay;

	/**
	 * MapViewを作成します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param apiKey
	 *            APIキー
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		// Mapを作る
		makeMap();
		// makeMap has just assigned map. The back reference is given before setup, as the other
		// constructor also does.
		map.setMapView(this);
		map.setup();
		// The key must be stored before init, because init calls doAuth, which passes key to the
		// authenticator.
		this.key = apiKey;
		init(context);
	}

	/**
	 * MapViewを作成します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param mapImplimentation
	 *            Mapの実装
	 */
	public MapView(Context context, Map mapImplimentation) {
		super(context);
		// This constructor skips makeMap and takes the key from the supplied map rather than from
		// a parameter.
		this.map = mapImplimentation;
		mapImplimentation.setMapView(this);
		mapImplimentation.setup();
		this.key = mapImplimentation.getKey();
		init(context);

	}

	/**
	 * Viewの大きさが変わった際に呼ばれるメソッド
	 * 
	 * @param w
	 *            変更後の幅
	 * @param h
	 *            変更後の高さ
	 * @param oldw
	 *            変更前の幅
	 * @param oldh
	 *            変更前の高さ
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recalculate the grid before creating the TileTask and tiles. createTiles reads xCount,
		// yCount and the view size set here.
		calculateViewRectangle(w, h);
		tileTask = new TileTask(this);
		// Size listeners run after the grid is recalculated but before the tiles are rebuilt.
		for (OnSizeChangedListener listener : onSizeChangedListeners) {
			listener.changed(w, h);
		}
		createTiles();
	}

	/**
	 * キーダウン時イベント
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ordinary overlays get the key first, then operator overlays. The first one that returns
		// true consumes the event, and only then does it fall back to the ViewGroup default.
		if (overlayBundle.onKeyDown(keyCode, event, this)) {
			return true;
		}
		if (operatorOverlayBundle.onKeyDown(keyCode, event, this)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MapViewの描画
	 * 
	 * @param canvas
	 */
	@Override
	public void draw(Canvas canvas) {
		// オペレータオーバーレイの描画(オペレータオーバーレイはどんな場合でも回転しない)
		operatorOverlayBundle.draw(canvas, this, 0);

		// レイヤーの描画
		// 第一階層(地図画像の階層)は回転させるために特別下記処理が必要
		canvas.save();
		canvas.rotate(degrees, getViewWidth() / 2, getViewHeight() / 2);
		for (Tile tile : tilesTiles.get(0)) {
			tile.draw(canvas);
		}
		canvas.restore();
		// tilesTiles is indexed by layer position, so it must hold one list per entry in layers.
		// createTiles establishes that.
		int size = layers.size();
		if (size > 1) {
			for (int i = 1; i < size; i++) {
				ArrayList<Tile> items = tilesTiles.get(i);
				for (Tile tile : items) {
					tile.draw(canvas);
				}
			}
		}

		// 著作表示
		copyrightOverlay.draw(canvas, this, false);

		// オーバーレイの描画
		overlayBundle.draw(canvas, this, 0);
	}

	/**
	 * 画面のタッチ時時イベント
	 * 
	 * @param e
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// MapView自体をスクリーンと逆方向にその分回転(フリックやドラッグの方向補正のため)
		MapUtil.rotateFromCenter(degrees, e, getViewWidth(), getViewHeight());
		// A repaint is requested for every touch, including touches ignored below because the view
		// is not clickable.
		this.postInvalidate();

		// クリック可能でなければすべて無視
		if (!isClickable()) {
			return true;
		}

		// Overlays see the touch before the gesture detector. A touch they consume never reaches
		// onDown, so momentum state is not reset for it.
		if (overlayBundle.onTouchEvent(e, this)) {
			// ボタンが押された時などはタッチリスナを無効にして終わり
			return true;
		}
		if (operatorOverlayBundle.onTouchEvent(e, this)) {
			// ボタンが押された時などはタッチリスナを無効にして終わり
			return true;
		}

		// それ以外ならジェスチャーに任せる
		gestureDetector.onTouchEvent(e);

		return true;
	}

	/**
	 * MapViewをdx, dy方向にスクロールします。
	 * 
	 * @param dx
	 * @param dy
	 */
	@Override
	public void scrollBy(int dx, int dy) {
		// A zero move returns before the tiles or the map center are touched, so no repaint is
		// posted.
		if (dx == 0 && dy == 0) {
			return;
		}
		// すべてのタイルを移動
		// 第一階層(地図画像の階層)
		for (Tile tile : tilesTiles.get(0)) {
			tile.scrollBy(dx, dy);
		}

		// レイヤー
		int size = layers.size();
		if (size > 1) {
			for (int i = 1; i < size; i++) {
				ArrayList<Tile> items = tilesTiles.get(i);
				for (Tile tile : items) {
					tile.scrollBy(dx, dy);
				}
			}
		}

		// mapの移動(地理座標の移動)
		map.scrollBy(dx, dy);

		// Both the tile pixel positions and the map's geographic center have been shifted by the
		// same dx, dy before the repaint.
		this.postInvalidate();
	}

	/**
	 * 地図を描画してから子Viewを描画する
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The map is painted here, before super.dispatchDraw, so child views appear above tiles
		// and overlays.
		draw(canvas);
		super.dispatchDraw(canvas);
	}

	/**
	 * キーアップ時イベント
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (overlayBundle.onKeyUp(keyCode, event, this)) {
			return true;
		}
		if (operatorOverlayBundle.onKeyUp(keyCode, event, this)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 子ViewGroupの配置指定メソッド(未使用)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * 表示範囲の緯度幅(E6)
	 * 
	 * @return
	 */
	public int getLatitudeSpan() {
		Map mp = getMap();
		Point centerPoint = mp.geoToPixel(getCenter());
		// Example: with a view height of 800, the two sample points lie 400 px above and below the
		// center in map pixel space.
		int h = getViewHeight() / 2;
		Point upPoint = new Point(centerPoint.x, centerPoint.y - h);
		Point downPoint = new Point(centerPoint.x, centerPoint.y + h);
		// Rotating by -degrees about the center keeps the sample points on the screen's vertical
		// axis while the map is rotated. The result is the latitude difference between the top and
		// bottom screen edges in E6 units.
		MapUtil.affine(-getDegrees(), centerPoint, upPoint);
		MapUtil.affine(-getDegrees(), centerPoint, downPoint);
		GeoPoint upleft = mp.pixelToGeo(upPoint);
		GeoPoint downright = mp.pixelToGeo(downPoint);
		return upleft.getLatitudeE6() - downright.getLatitudeE6();
	}

	/**
	 * 表示範囲の経度幅(E6)
	 * 
	 * @return
	 */
	public int getLongitudeSpan() {
		Map mp = getMap();
		Point centerPoint = mp.geoToPixel(getCenter());
		// Same method as getLatitudeSpan, but on the horizontal axis. The variable named upleft
		// holds the right-edge point, so the result is the right longitude minus the left
		// longitude.
		int w = getViewWidth() / 2;
		Point rightPoint = new Point(centerPoint.x + w, centerPoint.y);
		Point leftPoint = new Point(centerPoint.x - w, centerPoint.y);
		MapUtil.affine(-getDegrees(), centerPoint, rightPoint);
		MapUtil.affine(-getDegrees(), centerPoint, leftPoint);
		GeoPoint upleft = mp.pixelToGeo(rightPoint);
		GeoPoint downright = mp.pixelToGeo(leftPoint);
		return upleft.getLongitudeE6() - downright.getLongitudeE6();
	}

	/**
	 * 地図を回転させます。
	 * 
	 * @param degrees
	 *            回転角
	 */
	public void rotate(float degrees) {
		// Only the angle is stored. It takes effect on the next repaint, and later touches, Chuuki
		// rects and toPixels use it too.
		this.degrees = degrees;
	}

	/**
	 * 現在の回転角を取得します。
	 * 
	 * @return 地図回転角
	 */
	public float getDegrees() {
		return degrees;
	}

	/**
	 * onResume()時に呼ばれるListenerの一覧を取得する
	 * 
	 * @return
	 */
	public ArrayList<OnResumeListener> getOnResumeListeners() {
		// The live list is returned, so callers register listeners by adding to it directly. The
		// same holds for the other listener getters below.
		return onResumeListeners;
	}

	/**
	 * onFling()時に呼ばれるListenerの一覧を取得する
	 * 
	 * @return
	 */
	public ArrayList<OnFlingListener> getOnFlingListeners() {
		return onFlingListeners;
	}

	/**
	 * onChangeZoom()時に呼ばれるListenerの一覧を取得する
	 * 
	 * @return
	 */
	public ArrayList<OnChangeZoomListener> getOnChangeZoomListeners() {
		return onChangeZoomListeners;
	}

	/**
	 * onSizeChanged()時に呼ばれるListenerの一覧を取得する
	 * 
	 * @return
	 */
	public ArrayList<OnSizeChangedListener> getOnSizeChangedListeners() {
		return onSizeChangedListeners;
	}

	/**
	 * 地図表示完了後に呼ばれるListenerの一覧を取得する
	 * 
	 * @return
	 */
	public ArrayList<OnCompleteListener> getOnCompleteListeners() {
		return onCompleteListeners;
	}

	/**
	 * 地図の最大ズームレベルを取得します。
	 * 
	 * @return 地図ズームレベル
	 */
	public int getMaxZoomLevel() {
		return map.getMaxZoomLevel();
	}

	/**
	 * 現在の地図ズームレベルを取得します。
	 * 
	 * @return 地図ズームレベル
	 */
	public int getZoomLevel() {
		return map.getZoom();
	}

	/**
	 * 現在の地図センター地理座標を取得します。
	 * 
	 * @return 地図センター地理座標
	 */
	public GeoPoint getMapCenter() {
		return map.getCenter();
	}

	/**
	 * 投影クラスを取得します。
	 * 
	 * @return MapViewの投影クラス
	 */
	public Projection getProjection() {
		return converter;
	}

	/**
	 * ズームボタンの表示切替
	 * 
	 * @param checked
	 */
	public void setBuiltInZoomControls(boolean checked) {
		// true appends a ZoomDownOverlay and then a ZoomUpOverlay to the ordinary overlays. false
		// removes the first element equal to each fresh instance.
		if (checked) {
			List<Overlay> overlays = overlayBundle.getOverlays();
			overlays.add(new ZoomDownOverlay());
			overlays.add(new ZoomUpOverlay());
		} else {
			List<Overlay> overlays = overlayBundle.getOverlays();
			overlays.remove(new ZoomDownOverlay());
			overlays.remove(new ZoomUpOverlay());
		}
	}

	/**
	 * Overlay一覧を取得します。
	 * 
	 * @return List<Overlay> Overlay一覧
	 */
	public List<Overlay> getOverlays() {
		return overlayBundle.getOverlays();
	}

	/**
	 * オペレータオーバーレイ一覧を取得します(回転時も正方向に表示するもの)。
	 * 
	 * @return List<Overlay> Overlay一覧
	 */
	public List<Overlay> getOperatorOverlays() {
		return operatorOverlayBundle.getOverlays();
	}

	/**
	 * MapController取得
	 * 
	 * @return MapController MapController
	 */
	public MapController getController() {
		return controller;
	}

	/**
	 * ロード中画像を設定
	 * 
	 * @param loadingImage
	 */
	public void setLoadingImage(Bitmap loadingImage) {
		// With null, loading falls back to the grey rectangle and text drawn by drawLoading.
		this.loadingImage = loadingImage;
	}

	/**
	 * Mapを作成する(他の地図を表示するように拡張するときはこのメソッドの処理を差し替える)
	 */
	public void makeMap() {
		// The first constructor calls this after super(context). A subclass override therefore
		// runs before that subclass's own field initializers.
		map = new MMap("belralor");
	}

	/**
	 * レイヤー一覧取得
	 * 
	 * @return ArrayList<Tile> レイヤー一覧
	 */
	public ArrayList<Tile> getLayers() {
		// This is the list of layer prototypes. Index 0 is the BitmapTile added in init, and
		// distinct casts the tiles of index 1 to ChuukiTile. After a change here, createTiles must
		// run before draw or scrollBy, which index tilesTiles by this list's size.
		return layers;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getXCount() {
		return xCount;
	}

	public int getYCount() {
		return yCount;
	}

	/**
	 * The borders are view coordinates from calculateViewRectangle. Left and top are negative, and
	 * right and bottom extend past the view by the same margin.
	 */
	public int getBorderLeft() {
		return borderLeft;
	}

	public int getBorderRight() {
		return borderRight;
	}

	public int getBorderTop() {
		return borderTop;
	}

	public int getBorderBottom() {
		return borderBottom;
	}

	/**
	 * ロード中表示用の絵の設定(灰色背景・Loading文字)
	 */
	protected void makeLoadingText() {
		// 背景
		loadingPaint = new Paint();
		loadingPaint.setStyle(Paint.Style.FILL);
		// Opaque light-grey fill used behind the loading text.
		loadingPaint.setColor(Color.argb(255, 229, 229, 229));
		// 文字
		loadingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// setTextSize is in pixels, so the Loading label is 40 px regardless of tile size.
		loadingTextPaint.setTextSize(40);
		loadingTextPaint.setColor(Color.argb(255, 154, 154, 154));
	}

	/**
	 * Loading中の描画(灰色の矩形に文字を描画)
	 * 
	 * @param canvas
	 * @param xOnScreen
	 * @param yOnScreen
	 */
	protected void drawLoading(Canvas canvas, float xOnScreen, float yOnScreen) {
		// For vertical centering, -(ascent + descent) / 2 is added to the tile's middle, because
		// ascent is negative and the baseline is the text origin. Example: a 256 px tile, ascent
		// -30 and descent 8 put the baseline at yOnScreen + 128 + 11.
		Paint.FontMetrics fontMetrics = loadingTextPaint.getFontMetrics();
		float textWidth = loadingTextPaint.measureText(LOADING_TEXT);
		// 文字描画座標は左下が原点
		float loadingX = xOnScreen + getTileWidth() / 2.0f;
		float loadingY = yOnScreen + getTileHeight() / 2.0f
				- (fontMetrics.ascent + fontMetrics.descent) / 2;
		// The rectangle covers exactly one tile at the given screen position. The text is then
		// centered horizontally by subtracting half its measured width.
		canvas.drawRect(xOnScreen, yOnScreen, xOnScreen + getTileWidth(),
				yOnScreen + getTileHeight(), loadingPaint);
		canvas.drawText(LOADING_TEXT, loadingX - textWidth / 2, loadingY,
				loadingTextPaint);
	}

	/**
	 * MapControllerを生成する
	 */
	protected void makeController() {
		controller = new MapController(this);
	}

	/**
	 * 著作表示用Overlayを生成する
	 */
	protected void makeCopyrightOverlay() {
		copyrightOverlay = new Overlay() {
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				if (!shadow) {
					Bitmap copyright = MapView.this.map.getCopyright();
					if (copyright != null) {
						canvas.drawBitmap(copyright, 0, MapView.this.getViewHeight()
								- copyright.getHeight(), null);
					} else if (Bitmaps.copyright != null) {
						canvas.drawBitmap(Bitmaps.copyright, 0, MapView.this.getViewHeight()
								- Bitmaps.copyright.getHeight(), null);
					}
				}
			}
		};
	}

	/**
	 * 地図を変える
	 * 
	 * @param mapImpl
	 */
	protected void changeMap(Map mapImpl) {
		// The new map is configured and given the old map's center and zoom before map is
		// replaced, since getCenter and getZoom still read the old map here.
		mapImpl.setMapView(this);
		mapImpl.setup();
		mapImpl.setCenter(getCenter());
		int nowZoom = getZoom();
		// The zoom is clamped to the new map's maximum. Example: current zoom 18 with a maximum of
		// 16 sets zoom 16.
		mapImpl.setZoom(nowZoom > mapImpl.getMaxZoomLevel() ? mapImpl
				.getMaxZoomLevel() : nowZoom);
		map = mapImpl;
		// The grid is recalculated because getTileWidth and getTileHeight now read the new map.
		// createTiles then rebuilds every layer's tiles.
		calculateViewRectangle(getViewWidth(), getViewHeight());
		createTiles();
	}

	protected Map getMap() {
		return map;
	}

	/**
	 * onResume()用処理
	 */
	void onResume() {
		// The global listener from Constants runs first, then each registered listener. Null
		// entries are skipped.
		if (Constants.ON_RESUME_LISTENER != null) {
			Constants.ON_RESUME_LISTENER.onResume(this);
		}
		for (OnResumeListener listener : onResumeListeners) {
			if (listener != null) {
				listener.onResume(this);
			}
		}
	}

	/**
	 * 資源を持ってくる
	 * 
	 * @param tile
	 */
	void resourceTo(Tile tile) {
		// auth starts true and only doAuth changes it. When it is false, tiles are created but
		// never handed to the map for resources.
		if (auth) {
			map.resourceTo(tile, getContext());
		}
	}

	/**
	 * タイル幅取得
	 * 
	 * @return
	 */
	int getTileWidth() {
		return map.getTileWidth();
	}

	/**
	 * タイル高さ取得
	 * 
	 * @return
	 */
	int getTileHeight() {
		return map.getTileHeight();
	}

	/**
	 * 指定した地理座標へ地図を動かす(アニメーション付き) ただし動かす距離が一定距離を超える場合はアニメーションなしで移動する
	 * 
	 * @param geo
	 *            移動先の地理座標
	 */
	void animateTo(GeoPoint geo) {
		Point point = new Point();
		// This calls map.toPixels directly, not the rotating toPixels below. point is the target's
		// unrotated pixel offset from the current center.
		map.toPixels(geo, getMapCenter(), point);
		// A jump of more than 3000 px on either axis recenters at once and repositions the tiles.
		// Example: an offset of (3200, 10) jumps, while (2900, 2900) animates.
		if (Math.abs(point.x) > 3000
				|| Math.abs(point.y) > 3000) {
			// 3000を超えて移動するときはアニメーションなしで移動
			map.setCenter(geo);
			redrawTiles();
			return;
		}
		animateScroll(parseDest(point.x), parseDest(point.y));
	}

	/**
	 * ズームレベル取得
	 * 
	 * @return
	 */
	int getZoom() {
		return map.getZoom();
	}

	/**
	 * ズームレベル設定
	 * 
	 * @param zoom
	 */
	void setZoom(final int zoom) {
		// Setting the same zoom returns before the redraw or any listener call.
		if (getZoom() == zoom) {
			return;
		}
		map.setZoom(zoom);
		redrawTiles();
		// 各Listener呼び出し
		if (Constants.ON_CHANGE_ZOOM_LISTENER != null) {
			Constants.ON_CHANGE_ZOOM_LISTENER.onChangeZoom(this);
		}
		for (OnChangeZoomListener listener : onChangeZoomListeners) {
			if (listener != null) {
				listener.onChangeZoom(this);
			}
		}
	}

	/**
	 * 地図の中央の座標を取得する
	 * 
	 * @return
	 */
	GeoPoint getCenter() {
		return map.getCenter();
	}

	/**
	 * 中央座標を設定する
	 * 
	 * @param geo
	 *            中央座標になるピクセル座標の地理座標
	 */
	void setCenter(final GeoPoint geo) {
		// Depends on GeoPoint.equals. An equal center skips the tile redraw.
		if (getCenter().equals(geo)) {
			return;
		}
		map.setCenter(geo);
		redrawTiles();
	}

	/**
	 * 中央地理座標を設定し、その後指定したズームレベルに切り替える(高速に中央と拡大率を変更)
	 * 
	 * @param geo
	 *            緯度経度(地理座標)
	 * @param zoom
	 */
	void setCenterAndZoom(final GeoPoint geo, final int zoom) {
		// When both values differ, map.setCenter is called directly without a redraw. setZoom then
		// redraws once, and it cannot return early because the zoom differs.
		if (getZoom() == zoom && getCenter().equals(geo)) {
			return;
		}
		if (getCenter().equals(geo)) {
			setZoom(zoom);
			return;
		} else if (getZoom() == zoom) {
			setCenter(geo);
			return;
		} else {
			map.setCenter(geo);
			setZoom(zoom);
		}
	}

	/**
	 * 指定したピクセル座標の地理座標を取得します。
	 * 
	 * @param basePoint
	 *            基準地理座標
	 * @param x
	 *            取得元のx座標
	 * @param y
	 *            取得元のy座標
	 * @return 移動後の地理座標
	 */
	GeoPoint fromPixels(final GeoPoint basePoint, final int x, final int y) {
		return map.fromPixels(basePoint, x, y);
	}

	/**
	 * 指定した地理座標のピクセル座標上の位置を取得します。
	 * 
	 * @param src
	 *            取得先の地理座標
	 * @param base
	 *            基準地理座標
	 * @param dest
	 *            投影後のピクセル座標
	 * @return 投影後のピクセル座標
	 */
	Point toPixels(final GeoPoint src, final GeoPoint base, final Point dest) {
		// map.toPixels gives pixel positions relative to base. The non-null dest and the returned
		// point are then each rotated by the view angle about the view center.
		Point rtnPoint = map.toPixels(src, base, dest);
		if (dest != null) {
			// センターからのピクセル数→画面上でのピクセル数
			MapUtil.rotateItemFromCenter(getDegrees(), dest, getViewWidth(),
					getViewHeight());
		}
		// ベースからのピクセル数→画面上でのピクセル数
		MapUtil.rotateItemFromCenter(getDegrees(), rtnPoint, getViewWidth(),
				getViewHeight());
		return rtnPoint;
	}

	/**
	 * ロード画像描画
	 * 
	 * @param canvas
	 * @param xOnScreen
	 * @param yOnScreen
	 */
	void loading(Canvas canvas, float xOnScreen, float yOnScreen) {
		// 読み込み画像が設定されていない場合
		if (loadingImage == null) {
			drawLoading(canvas, xOnScreen, yOnScreen);
		} else {
			// A new drawable is made for each call and stretched to the tile's bounds, whatever
			// the bitmap's own size.
			BitmapDrawable drawable = new BitmapDrawable(getResources(),
					loadingImage);
			drawable.setBounds((int) xOnScreen, (int) yOnScreen,
					(int) (xOnScreen + getTileWidth()), (int) (yOnScreen + getTileHeight()));
			drawable.draw(canvas);
		}
	}

	/**
	 * 地図左下に著作権を表示する
	 */
	void setCopyright() {
		Overlay o = new Overlay() {

			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				// 画像が存在する場合だけ表示する
				if (Bitmaps.copyright != null && shadow == false) {
					// 左下に著作権表示
					canvas.drawBitmap(Bitmaps.copyright, 0, MapView.this.getViewHeight()
							- Bitmaps.copyright.getHeight(), null);
				}

			}
		};
		getOverlays().add(o);

	}

	/**
	 * 注記同士が重なる場合、重なった側の注記を非表示にする。
	 */
	public void distinct() {
		ChuukiTile chuukiTile;
		Chuuki chuuki;
		// Only layer index 1 is examined, and each of its tiles is cast to ChuukiTile. Chuukis are
		// compared only within one tile, never across tiles.
		final ArrayList<Tile> _layers = tilesTiles.get(1);
		ArrayList<Chuuki> chuukis;

		for (final Tile layer : _layers) {
			chuukiTile = (ChuukiTile) layer;
			chuukis = chuukiTile.getChuukis();
			if (chuukis == null) {
				return;
			}
			for (final Chuuki chuuki1 : chuukis) {
				chuuki = chuuki1;
				// All hidden flags in the tile are cleared first, so the pass below decides
				// visibility again from scratch.
				chuuki.hidden = false;
			}

			float[] xy;
			Rect rectA, rectB;
			// For each still-visible Chuuki, every other visible one whose rect overlaps it is
			// hidden. Since Rect.intersects is symmetric, the earlier entry in the list always
			// wins.
			for (final Chuuki chuukiA : chuukis) {
				chuuki = chuukiA;
				if (!chuuki.hidden) {
					// The position is the view offset plus the Chuuki's x, y, rotated like the
					// map. It is treated as the rect's bottom-left. Example: xy (100, 200) with a
					// 50x20 rect gives Rect(100, 180, 150, 200).
					xy = new float[] { getLeft() + chuuki.x,
							getTop() + chuuki.y };
					MapUtil.rotateItemFromCenter(getDegrees(), xy,
							getViewWidth(), getViewHeight());
					final Rect rect = chuuki.getRect();
					rectA = new Rect((int) xy[0], (int) (xy[1] - rect.height()),
							(int) (xy[0] + rect.width()), (int) xy[1]);
					for (final Chuuki chuukiB : chuukis) {
						if (chuuki == chuukiB) {
							continue;
						}
						if (!chuukiB.hidden) {
							xy = new float[] {
									getLeft() + chuukiB.x,
									getTop() + chuukiB.y };
							MapUtil.rotateItemFromCenter(getDegrees(), xy,
									getViewWidth(), getViewHeight());
							final Rect rect2 = chuukiB.getRect();
							rectB = new Rect((int) xy[0],
									(int) (xy[1] - rect2.height()),
									(int) (xy[0] + rect2.width()), (int) xy[1]);
							if (Rect.intersects(rectA, rectB)) {
								chuukiB.hidden = true;
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 画像キャッシュを取得する
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getCache(String url) {
		return cacheManager.get(url);
	}

	/**
	 * 画像を別スレッドでキャッシュする
	 */
	public void doCache() {
		// Each call starts a new thread that reads the layer 0 tiles and casts them to BitmapTile.
		// The momentum flag is checked per tile, so scrolling that starts mid-loop skips the
		// remaining tiles.
		new Thread() {
			@Override
			public void run() {
				ArrayList<Tile> items = tilesTiles.get(0);
				for (Tile t : items) {
					// スクロール中の場合はキャッシュしない
					if (doingMomentumScrolling) {
						continue;
					}
					BitmapTile tile = (BitmapTile) t;
					String url = tile.getUrl();
					Bitmap img = tile.getBitmap();
					if (img != null) {
						cacheManager.set(url, img);
					}
				}
				// The value 100,000,000 is passed to clean after all bitmaps have been stored.
				long cacheSize = 100 * 1000 * 1000;
				cacheManager.clean(cacheSize);
			}
		}.start();
	}

	/**
	 * キャッシュをクリアする
	 */
	public void clearCache() {
		cacheManager.clear();
	}

	/**
	 * 初期化処理
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// At construction the view size is still 0. With 256 px tiles this sets xCount to 3 and
		// borderLeft to -384, so viewRectangleInitted already returns true before layout.
		if (tileTask == null) {
			calculateViewRectangle(getViewWidth(), getViewHeight());
			tileTask = new TileTask(this);
		}
		// 地図画像をtilesに格納
		getLayers().add(new BitmapTile(MapView.this));
		// 認証処理
		doAuth();
		// オーバーレイバンドルの初期化
		overlayBundle = new OverlayBundle();
		// The operator bundle holds the overlays that draw is told not to rotate. The ordinary
		// bundle is created just above.
		operatorOverlayBundle = new OverlayBundle();
		// 操作系の作成
		makeController();
		// 投影クラス初期化
		this.converter = new PixelConverter(this);
		// フリック判定追加
		final MapView mapView = this;
		gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					// フリック
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							final float velocityX, final float velocityY) {
						// Momentum comes from the recorded scroll deltas, not from velocityX and
						// velocityY. The velocities only reach the listeners.
						startMoment();
						// 各Listener呼び出し
						if (Constants.ON_FLING_LISTENER != null) {
							Constants.ON_FLING_LISTENER.onFling(mapView, e1,
									e2, velocityX, velocityY);
						}
						for (OnFlingListener listener : onFlingListeners) {
							if (listener != null)
								listener.onFling(mapView, e1, e2, velocityX,
										velocityY);
						}
						return false;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							final float distanceX, final float distanceY) {
						// The first onScroll after each onDown is dropped, and onDown sets isFirst
						// again. Its distance is neither applied nor recorded for momentum.
						if (isFirst) {
							isFirst = false;
							return true;
						}
						// スクロール
						MapView.this.scrollBy((int) distanceX, (int) distanceY);
						// Scroll distances are recorded after being applied, so startMoment can
						// take the gesture's last two deltas.
						MapView.this.moment(distanceX, distanceY);
						return true;
					}

					public boolean onSingleTapUp(MotionEvent e) {
						// Both bundles always get the tap, because both results are computed
						// before the OR. The screen point is converted through the PixelConverter
						// projection.
						startMoment();
						GeoPoint geo = converter.fromPixels((int) e.getX(),
								(int) e.getY());
						boolean onTap1 = overlayBundle.onTap(geo, MapView.this);
						boolean onTap2 = operatorOverlayBundle.onTap(geo,
								MapView.this);
						return onTap1 || onTap2;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						isFirst = true;
						// Clearing the flag stops a running momentum loop at its next posted tick.
						// The zeroed deltas keep an old gesture from feeding a new fling.
						doingMomentumScrolling = false;
						latestTouchedDx = new float[] { 0, 0 };
						latestTouchedDy = new float[] { 0, 0 };
						return false;
					}
				});

		// 長押しを無効にする
		gestureDetector.setIsLongpressEnabled(false);

		// ロード中の絵を作る(背景・Loading文字)
		makeLoadingText();

		// 著作権表示用のOverlayを用意
		makeCopyrightOverlay();

		// キャッシュマネージャーを設定
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// The cache location is chosen once, from the external storage state at init time.
			cacheManager = new ExternalCacheManager(context);
		} else {
			cacheManager = new LocalCacheManager(context);
		}
	}

	/**
	 * 認証処理
	 */
	private void doAuth() {
		if (Constants.AUTH != null) {
			// Without a global authenticator, auth keeps its initial true.
			auth = Constants.AUTH.doAuth(this, key);
		}
	}

	/**
	 * 地理情報を基に、各レイヤーのタイルを作成します
	 */
	private void createTiles() {
		// This runs only after a size is known. onSizeChanged calls it again once layout provides
		// one.
		if (!viewRectangleInitted()) {
			return;
		}
		tilesTiles.clear();
		// tileIndex identifies the tile containing the map center. Its pixel field is the center's
		// offset inside that tile.
		TileIndex tileIndex = map.calculateTileIndex();
		Point basePoint = tileIndex.pixel;
		// ベースの座標は左上のはず。
		int baseX = getViewWidth() / 2 - basePoint.x;
		int baseY = getViewHeight() / 2 - basePoint.y;

		// 上下左右を含めた前後の画像数を取得する
		int[] _beforeAfter = calculateBeforeAfter(tileIndex);
		int beforeX = _beforeAfter[0];
		int afterX = _beforeAfter[1];
		int beforeY = _beforeAfter[2];
		int afterY = _beforeAfter[3];

		// もっとも左上の画像タイル座標は(tileIndex.x + beforeX, tileIndex.y +
		// beforeY)で取得できる。
		// 左上の画像タイル座標は(baseX + width * beforeX, baseY +
		// height * beforeY)で取得できる
		int width = map.getTileWidth();
		int height = map.getTileHeight();
		// One list per layer is built in layer order, each tile a clone of that layer's prototype.
		// Tiles are stored row by row, top to bottom and left to right, an order redrawTiles
		// depends on.
		for (Tile layer : layers) {
			ArrayList<Tile> tiles = new ArrayList<Tile>();
			tilesTiles.add(tiles);
			for (int ty = beforeY; ty <= afterY; ty++) {
				int y = tileIndex.y + ty;
				int top = baseY + height * ty;
				for (int tx = beforeX; tx <= afterX; tx++) {
					int x = tileIndex.x + tx;
					int left = baseX + width * tx;
					try {
						Tile tile = layer.clone();
						tile.setX(x);
						tile.setY(y);
						tile.setLeft(left);
						tile.setTop(top);
						tiles.add(tile);
						// Each tile is put into its loading state before resources are requested.
						tile.loading();
						// 資源を持ってくる。
						this.resourceTo(tile);
					} catch (CloneNotSupportedException e) {
					}
				}
			}

		}
	}

	/**
	 * タイルの位置を再計算して再描画するメソッド
	 */
	private void redrawTiles() {
		// If no tiles exist yet, a full build is done instead of a reposition.
		if (tilesTiles.size() == 0) {
			createTiles();
			return;
		}
		if (!viewRectangleInitted()) {
			return;
		}

		TileIndex tileIndex = this.getMap().calculateTileIndex();
		Point basePoint = tileIndex.pixel;
		// ベースの座標は左上のはず。
		int baseX = getViewWidth() / 2 - basePoint.x;
		int baseY = getViewHeight() / 2 - basePoint.y;

		// 上下左右を含めた前後の画像数を取得する
		int[] _beforeAfter = calculateBeforeAfter(tileIndex);
		int beforeX = _beforeAfter[0];
		int afterX = _beforeAfter[1];
		int beforeY = _beforeAfter[2];
		int afterY = _beforeAfter[3];

		// もっとも左上の画像タイル座標は(tileIndex.x + beforeX, tileIndex.y + beforeY)で取得できる。

		// 左上の画像タイル座標は(baseX + width * beforeX, baseY + height *
		// beforeY)で取得できる
		int width = map.getTileWidth();
		int height = map.getTileHeight();
		int layerNum = layers.size();
		for (int layerIndex = 0; layerIndex < layerNum; layerIndex++) {
			// Existing tiles are reused in the same row-major order. calculateBeforeAfter always
			// yields xCount columns and yCount rows, so the indices match what createTiles built
			// for the same grid.
			ArrayList<Tile> tiles = tilesTiles.get(layerIndex);
			int index = 0;
			for (int ty = beforeY; ty <= afterY; ty++) {
				int y = tileIndex.y + ty;
				int top = baseY + height * ty;
				for (int tx = beforeX; tx <= afterX; tx++) {
					int x = tileIndex.x + tx;
					int left = baseX + width * tx;
					Tile tile = tiles.get(index);
					tile.setX(x);
					tile.setY(y);
					tile.setLeft(left);
					tile.setTop(top);
					tile.loading();
					// 資源を持ってくる。
					this.resourceTo(tile);
					index++;
				}
			}
		}
	}

	/**
	 * 移動量をスクロールアニメーション用のステップに分割する
	 * 
	 * @param d
	 * @return
	 */
	private static ArrayList<Integer> parseDest(int d) {
		// Splits |d| into halving steps so the animation slows down, and adds the lost odd
		// remainders to the first step so the sum is exactly d. Example: 13 gives [6,3,1,0] with
		// leftover 3, so [9,3,1,0]; -13 gives [-9,-3,-1,0]; 0 gives [0].
		boolean minus = d < 0;
		ArrayList<Integer> list = new ArrayList<Integer>();
		d = Math.abs(d);
		int leftover = 0;
		do {
			int mod = d % 2;
			if (mod != 0) {
				// 1だから奇数
				if (minus) {
					leftover--;
				} else {
					leftover++;
				}
			}
			d /= 2;
			if (minus) {
				list.add(-d);
			} else {
				list.add(d);
			}
		} while (d > 0);
		list.set(0, list.get(0) + leftover);
		return list;
	}

	/**
	 * スクロールアニメーション
	 * 
	 * @param xlist
	 * @param ylist
	 */
	private void animateScroll(final ArrayList<Integer> xlist,
			final ArrayList<Integer> ylist) {
		// Each tick takes the first step from each list, removing it, and posts scrollBy with the
		// negated steps after LOOP_INTERVAL. A shorter list contributes 0, and the recursion ends
		// once both lists are empty.
		if (xlist.size() == 0 && ylist.size() == 0) {
			return;
		}
		int stepX = 0;
		if (xlist.size() > 0) {
			stepX = xlist.get(0);
			xlist.remove(0);
		}
		int stepY = 0;
		if (ylist.size() > 0) {
			stepY = ylist.get(0);
			ylist.remove(0);
		}
		final int _stepX = stepX;
		final int _stepY = stepY;
		animateHandler.postDelayed(new Runnable() {

			public void run() {
				// The steps are negated because parseDest received the target's offset from the
				// center. Scrolling by minus that offset brings the target toward the center.
				MapView.this.scrollBy(-_stepX, -_stepY);
				animateScroll(xlist, ylist);
			}
		}, LOOP_INTERVAL);
	}

	/**
	 * 慣性スクロールのループ処理
	 * 
	 * @param dispX
	 * @param dispY
	 */
	private void doMomentumScrolling(final float dispX, final float dispY) {
		// onDown clears this flag, which ends the loop at the next tick.
		if (!doingMomentumScrolling) {
			return;
		}
		// Each tick scales the speed by BREAKS, then reduces its magnitude by MOMENT_STEP.
		// Example: 20 scrolls 12, then 6.4, then 2.48, then about 1.7. At that point the axis
		// ends, and scrollBy receives the truncated ints 12, 6, 2 and 1.
		float resX = dispX * BREAKS;
		float resY = dispY * BREAKS;
		float x, y;
		// 両方終了したらこれ以上 メッセージを送らない
		boolean endX, endY;

		// A speed already below MOMENT_STEP is not damped further and ends its axis on this tick.
		if (Math.abs(dispX) < MapView.MOMENT_STEP) {
			resX = dispX;
		}
		if (Math.abs(dispY) < MapView.MOMENT_STEP) {
			resY = dispY;
		}

		if (resX > MapView.MOMENT_STEP) {
			x = resX - MapView.MOMENT_STEP;
			endX = false;
		} else if (resX < -MapView.MOMENT_STEP) {
			x = resX + MapView.MOMENT_STEP;
			endX = false;
		} else {
			x = resX;
			endX = true;
		}
		if (resY > MapView.MOMENT_STEP) {
			y = resY - MapView.MOMENT_STEP;
			endY = false;
		} else if (resY < -MapView.MOMENT_STEP) {
			y = resY + MapView.MOMENT_STEP;
			endY = false;
		} else {
			y = resY;
			endY = true;
		}
		scrollBy((int) x, (int) y);
		// The loop continues while either axis is still above MOMENT_STEP.
		if (endX && endY) {
			doingMomentumScrolling = false;
		} else {
			final float _dispX = x;
			final float _dispY = y;
			kanseiScrollHandle.postDelayed(new Runnable() {

				public void run() {
					doMomentumScrolling(_dispX, _dispY);
				}
			}, LOOP_INTERVAL);
		}
	}

	/**
	 * 慣性スクロールの開始判定
	 */
	private void startMoment() {
		float momentDx, momentDy;

		// Takes the larger-magnitude delta of the last two in the direction of the newest one.
		// Examples: [5, 8] gives 8, [-2, -6] gives -6, and [0, 7] gives 0 because a zero newest
		// value selects min.
		momentDx = latestTouchedDx[0] > 0 ? Math.max(latestTouchedDx[0],
				latestTouchedDx[1]) : Math.min(latestTouchedDx[0],
				latestTouchedDx[1]);
		momentDy = latestTouchedDy[0] > 0 ? Math.max(latestTouchedDy[0],
				latestTouchedDy[1]) : Math.min(latestTouchedDy[0],
				latestTouchedDy[1]);
		// Momentum starts only if either axis exceeds MOMENT_MIN in magnitude.
		if (momentDx < -MapView.MOMENT_MIN || momentDx > MapView.MOMENT_MIN
				|| momentDy < -MapView.MOMENT_MIN
				|| momentDy > MapView.MOMENT_MIN) {
			doingMomentumScrolling = true;
			doMomentumScrolling(momentDx, momentDy);
		}
	}

	/**
	 * 慣性用パラメータ(直近2回のスクロールから勢い算出)
	 * 
	 * @param dx
	 * @param dy
	 */
	private void moment(float dx, float dy) {
		// The previous newest delta moves to index 1 before the new one is stored at index 0.
		latestTouchedDx[1] = latestTouchedDx[0];
		latestTouchedDx[0] = dx;
		latestTouchedDy[1] = latestTouchedDy[0];
		latestTouchedDy[0] = dy;
	}

	/**
	 * 前後のタイル数を算出します。 [beforeX, afterX, beforeY, afterY]
	 * 
	 * @param tileIndex
	 *            タイルのインデックス
	 * @return
	 */
	private int[] calculateBeforeAfter(TileIndex tileIndex) {
		int xCount = getXCount();
		int yCount = getYCount();
		// An odd count gives a symmetric range, for example -2..2 for 5.
		int beforeX = -(xCount / 2);
		int afterX = xCount / 2;
		int beforeY = -(yCount / 2);
		int afterY = yCount / 2;
		// For an even count, one side is trimmed according to which half of its tile the center
		// falls in. Example: yCount 4 with pixel.y in the upper half gives -2..1, so there is an
		// extra row above.
		if (yCount % 2 == 0) {// 偶数の場合
			if (tileIndex.pixel.y < getTileHeight() / 2) {
				afterY -= 1;
			} else {
				beforeY += 1;
			}
		}
		if (xCount % 2 == 0) {// 偶数の場合
			if (tileIndex.pixel.x < getTileWidth() / 2) {
				afterX -= 1;
			} else {
				beforeX += 1;
			}
		}
		return new int[] { beforeX, afterX, beforeY, afterY };
	}

	/**
	 * 表示域のサイズを元に、タイル数と境界を算出します。
	 * 
	 * @param w
	 * @param h
	 */
	private void calculateViewRectangle(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
		int width = getTileWidth();
		int height = getTileHeight();
		// The count covers the view plus a tile on each side, rounded up. Example: w 480 and tile
		// width 256 give (480 + 512) / 256 + 1 = 4.
		this.xCount = (w + width * 2) / width + 1;
		this.yCount = (h + height * 2) / height + 1;
		int marginX = (int) (w * MARGIN_PER);
		// The margin is widened so the borders enclose the whole grid. Example: 144 * 2 + 480 <
		// 1024, so marginX becomes (1024 - 480) / 2 = 272, borderLeft becomes -272 and borderRight
		// becomes 752.
		if (marginX * 2 + w < width * xCount) {
			marginX = (width * xCount - w) / 2;
		}
		int marginY = (int) (h * MARGIN_PER);
		if (marginY * 2 + h < height * yCount) {
			marginY = (height * yCount - h) / 2;
		}
		borderLeft = -marginX;
		borderRight = w + marginX;
		borderTop = -marginY;
		borderBottom = h + marginY;
	}

	/**
	 * 長方形が初期化済みかどうか
	 * 
	 * @return
	 */
	private boolean viewRectangleInitted() {
		// Any nonzero field counts as initialised. The call in init sets xCount nonzero even for a
		// zero size.
		return viewWidth != 0 || viewHeight != 0 || xCount != 0 || yCount != 0
				|| borderLeft != 0 || borderRight != 0 || borderTop != 0
				|| borderBottom != 0;
	}

	/**
	 * 地図タイルの描画状況を判定し、全ての地図タイルの描画が終わっていれば終了通知 onCompleteListenerを起動します
	 */
	void onlyBitmapTile() {
		// Every layer 0 tile is cast to BitmapTile. Any tile still reporting doing() ends the
		// check without notification.
		for (Tile t : tilesTiles.get(0)) {
			BitmapTile tile = (BitmapTile) t;
			if (tile.doing()) {
				return;
			}
		}
		// プールのスレッド数が1の場合のみ完了を通知する
		if (tileTask.getPoolSize() == 1) {
			for (OnCompleteListener listener : onCompleteListeners) {
				if (listener != null) {
					listener.onComplete(this);
				}
			}
		}
	}
}
