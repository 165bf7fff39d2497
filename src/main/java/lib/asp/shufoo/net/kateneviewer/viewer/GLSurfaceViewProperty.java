/*
 * Holds the layout state of a tiled book view built on GLSurfaceView: page size, tile grid, zoom
 * steps, pan and zoom values, and texture slots. applyViewer derives all of these from an
 * IApiContentsOfViewer, using 250-pixel tiles and power-of-two zoom steps, and marks the view
 * configured. resetDefaults sets up one 1x1 tile and a single zoom step instead. createTileIndices
 * reads the fields that applyViewer set and builds, for each zoom step and tile, the tile numbers
 * around that tile. destruct drops the arrays, so applyViewer or setAPIContents must run again
 * before createTileIndices.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.opengles.GL10;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiContentsOfViewer;

import okhttp3.Request;

import quaretia.util.HttpUtil;

public class GLSurfaceViewProperty extends GLSurfaceView{

	/**
	 * テクスチャサイズ
	 */
	protected int textureSize = 2; // 仮の大きさ
	/**
	 * テクスチャサイズ
	 */
	protected int maxTextureSize = 2; // 仮の大きさ
	/**
	 * 1画面に表示するページ数
	 */
	protected int pagesPerContainer = 1;

	protected GL10 gl;
	/**
	 * ピンチイン・アウトのファクター
	 */
	protected float scaleFactor;
	protected float panX = 0.0f;
	protected float panY = -0.15f;
	protected float zoom = 1.0f;
	protected float minZoom = 1.0f;
	protected float maxZoom = 1.0f;
	protected int sampleStep = 1;
	protected int offset;
	protected int pageIndex;

	//タイル数
	protected int scaleCount;
	protected int bookWidth;
	protected int bookHeight;
	protected int tileWidth;
	protected int tileHeight;
	protected int totalColumns;
	protected int totalRows;
	protected int loadedCount;
	protected int textureCount;

	protected boolean drawn;
	protected boolean configured;

	protected int[] scaleValues;
	/**
	 * Starts empty rather than null; applyViewer replaces it with an array whose slots all start
	 * null.
	 */
	protected TexturePNGBean[] textures = new TexturePNGBean[0];
	/**
	 * Indexed as [zoom step][column][row] and filled by createTileIndices.
	 */
	protected int[][][][] tileIndices;

	public GLSurfaceViewProperty(Context context) {
		super(context);
		this.context = context;
	}
	public GLSurfaceViewProperty(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	protected Context context;

	protected static class TexturePNGBean{
		public int textureId;
		public String path;
		public boolean set;
	}
	protected static class ImageBean extends TexturePNGBean{
		private String url;

		public ImageBean(TexturePNGBean tBean){
			this.textureId = tBean.textureId;
			this.path = tBean.path;
			this.set = tBean.set;
		}

		public Request getRequest(){
			return new Request.Builder()
							  .url(url)
							  .addHeader("User-Agent", HttpUtil.getQuaretiaUserAgent())
							  .build();
		}
		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}
		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * Gives one zoom step with factor 1 and a 1x1-pixel tile, so createTileIndices still finds
	 * scaleCount entries in scaleValues.
	 */
	protected void resetDefaults(){
		scaleCount = 1;
		tileHeight = 1;
		tileWidth  = 1;
		scaleValues = new int[] { 1 };
	}

	public GLSurfaceViewProperty(Context context, IApiContentsOfViewer APIBook){
		super(context);
		this.context = context;

		if(APIBook == null){
			this.resetDefaults();
		}else{
			applyViewer(APIBook, 0);
		}
	}
	/**
	 * Clears only the grid counts and arrays; zoom, pan and tile sizes keep their values.
	 */
	public void destruct(){
		this.totalRows = 0;
		this.totalColumns = 0;
		this.textures = null;
		this.tileIndices = null;
		this.scaleValues = null;
	}
	public void setAPIContents(IApiContentsOfViewer APIBook) {
		if (APIBook == null) {
			resetDefaults();
		} else {
			applyViewer(APIBook, 0);
		}
	}


	/**
	 * Returns the smallest power of two strictly above the larger side, and never less than 256:
	 * 250 gives 256, 256 gives 512, and 1400 gives 2048.
	 */
	private int nextPowerOfTwo(int w, int h) {
		int maxWH = Math.max(w, h);
		int result = 256;
		while (result <= maxWH) {
			result *= 2;
		}
		return result;

	}

	protected void applyViewer(IApiContentsOfViewer APIBook, int pageIndex) {
		int bookW = APIBook.getBookW();
		int bookH = APIBook.getBookH();
		int pagesPerContainer = APIBook.pagesInContainer(pageIndex);
		int tileWidth = 250;
		int tileHeight = 250;

		// Column and row counts round up, so a partial tile at the edge gets its own tile: 1000
		// wide gives 4 columns and 1400 high gives 6 rows.
		int tCols = bookW / tileWidth;
		tCols = (bookW % tileWidth) == 0 ? tCols : (tCols + 1);
		int tRows = bookH / tileHeight;
		tRows = (bookH % tileHeight) == 0 ? tRows : (tRows + 1);

		int scaleCount = APIBook.getScaleSizes();
		// With four or more steps, the count drops to 3 when the page at 8x needs 400 tiles or
		// more; 1000x1400 gives 32 x 44 = 1408, so scaleCount becomes 3.
		if (scaleCount >= 4) {
			int mw = bookW * 8 / tileWidth;
			int mh = bookH * 8 / tileHeight;
			if ((mw * mh) >= 400) { // 20x20より大きい時
				scaleCount = 3;
			}
		}

		int[] scaleValues = new int[scaleCount];
		for (int index = 0; index < scaleCount; index++) {
			// Steps run 1, 2, 4, and so on, each double the one before.
			scaleValues[index] = (int) Math.pow(2, index);
		}
		// getScaleSizes must return at least 1, or this index is -1 and throws.
		int maxScaleValue = scaleValues[scaleCount - 1];

		// Texture slots cover the page at the largest step plus one spare column and row; for
		// 1000x1400 at step 4 that is 17 x 23 slots, times pagesPerContainer.
		int wideTileCount = (maxScaleValue * bookW / tileWidth) + 1;
		int longTileCount = (maxScaleValue * bookH / tileHeight) + 1;

		int createTexCount = wideTileCount * pagesPerContainer * longTileCount; // 予めテクスチャーを作っておく
		this.textures = new TexturePNGBean[createTexCount];

		this.textureSize = nextPowerOfTwo(tileWidth, tileHeight);

		if (!ViewerUtil.isTablet(context)) {
			// The cap is the page's next power of two, limited to 1024 on phones and 4096 on
			// tablets; 1000x1400 gives 2048, so a phone uses 1024.
			this.maxTextureSize = Math.min(nextPowerOfTwo(bookW, bookH), 1024);
		} else {
			this.maxTextureSize = Math
					.min(nextPowerOfTwo(bookW, bookH), 4096);
		}

		this.panX = 0;
		this.panY = - 0.0f;
		this.zoom = 1f;
		this.minZoom = 1f;

		this.sampleStep = 1;
		this.offset = 0;
		this.pageIndex = pageIndex;
		this.pagesPerContainer = pagesPerContainer;
		this.scaleCount = scaleCount;
		// Columns span all pages of the container side by side, while rows cover one page height.
		this.totalColumns = tCols * pagesPerContainer;
		this.totalRows = tRows;
		this.tileWidth =  tileWidth;
		this.tileHeight = tileHeight;
		this.bookWidth = bookW;
		this.bookHeight = bookH;
		this.scaleValues = scaleValues;

        // Only applyViewer sets configured; resetDefaults leaves it unchanged.
        this.configured = true;
	}

	/**
	 * タイルインデックスの作成
	 * 各テクスチャのサイズ限界値からインデックス番号を取得し、そのテクスチャがどの
	 * 区画(セクション)に属しているか割り出す
	 *
	 */
	protected int[][][][] createTileIndices(int pvw, int pvh) {
		// For each zoom step, the grid is recomputed from the scaled page size in pixels, and each
		// tile gets a window of tile numbers sized to the viewport (pvw by pvh pixels) plus one
		// tile on each side.
		int[][][][] indices;
		int sc = this.scaleCount;
		int bw = this.bookWidth;
		int bh = this.bookHeight;
		int tw = this.tileWidth;
		int th = this.tileHeight;
		int ppc = this.pagesPerContainer;
		int[] scaleValues = this.scaleValues;

		indices = new int[sc][][][];
		// Viewport size in tiles, rounded up: 500 pixels with 250-pixel tiles gives 2.
		int wCols = (pvw - 1) / tw + 1;
		int hRows = (pvh - 1) / th + 1;

		for (int i = 0; i < sc; i++) {
			int scl = scaleValues[i];
			int tiles = scl * bw;
			int s = (tiles - 1) / tw + 1;
			int htiles = scl * bh;
			int v = (htiles - 1) / th + 1;
			int totalColumns = ppc * s; // 全ページの最大幅
			indices[i] = new int[totalColumns][v][];
			// The window holds two more tiles than the viewport in each direction, but never more
			// than the grid has.
			int sh = Math.min(wCols + 2, totalColumns);
			int sv = Math.min(hRows + 2, v);
			for (int y = 0; y < v; y++) {
				for (int x = 0; x < totalColumns; x++) {
					// A window starts one tile before its tile. At the first column or row it
					// starts at 0 and is one tile shorter, and near the far edge it is cut to end
					// at the last tile. With 8 columns and a 2-column viewport, x=0 covers columns
					// 0 to 2, x=3 covers 2 to 5, and x=7 covers 6 to 7.
					int offsetX = x - 1;
					int offsetY = y - 1;
					int shl = sh;
					int svl = sv;
					// 右端考慮
					if (x == 0) {
						shl = Math.min(wCols + 1, totalColumns);
						offsetX = 0;
					} else if (totalColumns - shl < offsetX) {
						shl = totalColumns - offsetX;
					}
					// 下端考慮
					if (y == 0) {
						svl = Math.min(hRows + 1, v);
						offsetY = 0;
					} else if (v - svl < offsetY) {
						svl = v - offsetY;
					}
					// オフセット+タイル配列
					int[] array = new int[shl * svl];
					// 配列設定
					for (int u = 0; u < svl; u++) {
						for (int uu = 0; uu < shl; uu++) {
							// Tile numbers run row by row across all columns, so tile (col, row)
							// is row * totalColumns + col.
							array[u * shl + uu] = (u + offsetY) * totalColumns
									+ (uu + offsetX);
						}
					}
					indices[i][x][y] = array;
				}
			}
		}
		return indices;
	}

}
