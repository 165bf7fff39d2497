package lib.asp.shufoo.net.kateneviewer.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiContentsOfViewer;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

/**
 * 1コンテナ(1〜2ページ)のタイル画像を取得し、OpenGL で描く。
 *
 * タイル画像: chirashi.getContentURI() + contents.getImgPrefix() + ページ + "/" + 段階 + "/" + 列 + "_" + 行 + ".jpg"
 * (例 http://host/c/1/ + index/img/ + 0/2/3_1.jpg)。ページは link.xml と同じ 0 始まりの番号
 * (left/rightPageInContainer)、段階は 1, 2, 4… (scaleValues)、列・行は 0 始まり。段階 s のページ画像は
 * bookW*s × bookH*s px で、sliceW × sliceH px ごとに切る(右端・下端は endSliceSize(s))。
 * 要るタイルは、表示中の段階(と prepareSampleStep の段階)で画面に掛かるものだけ。
 *
 * GL の呼び出しは Renderer のコールバック(GL スレッド)だけで行う。タイルの要求、ダウンロード、
 * 位置の計算は普通のスレッドで動く。loadedCount / textureCount はビューの幅 / 高さ(px)として使う
 * (ViewerGLSurfaceView もそう読む)。minZoom は表示倍率、sampleStep は段階、zoom は不透明度。
 */
public class GLSurfaceViewRenderer extends GLSurfaceViewProperty
		implements GLSurfaceView.Renderer, ImageDownloader.ImageDownloaderCallback {

	protected IApiContentsOfViewer contents;
	protected volatile boolean isMoving;

	/** 最初に表示したタイルが揃った通知先 */
	ChirashiContainerView.OnDidEndDownloadListener onDidEndDownloadListener;

	private ImageDownloader downloader;
	/** 段階ごとの textures の先頭(末尾に総数) */
	private int[] tileBase;
	/** prepareSampleStep で先に取得する段階(0 は無し) */
	private int nextStep;
	private boolean firstDownloadReported;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// GL スレッドだけが使う
	private TexturePNGBean[] glTiles;
	private int[] glNames;
	private FloatBuffer vertexBuffer = floatBuffer();
	private FloatBuffer texBuffer = floatBuffer();

	public GLSurfaceViewRenderer(Context context) {
		super(context);
		setRenderer(this);
	}

	public GLSurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(this);
	}

	public GLSurfaceViewRenderer(Context context, IApiContentsOfViewer contents) {
		super(context, contents);
		this.contents = contents;
		setRenderer(this);
	}

	/**
	 * コンテナ page を読み込み、画面に合わせる。タイルは requestTiles で取得する。
	 */
	public synchronized void loadContents(IApiContentsOfViewer contents, int page) {
		this.contents = contents;
		if (downloader != null) {
			downloader.halt();
		}
		if (contents == null) {
			resetDefaults();
			return;
		}
		applyViewer(contents, page);

		tileBase = new int[scaleCount + 1];
		for (int i = 0; i < scaleCount; i++) {
			tileBase[i + 1] = tileBase[i] + pagesPerContainer
					* contents.horizontalTiles(scaleValues[i]) * contents.verticalTiles(scaleValues[i]);
		}
		textures = new TexturePNGBean[tileBase[scaleCount]];
		textureSize = 1;
		while (textureSize < Math.max(contents.getSliceW(), contents.getSliceH())) {
			textureSize *= 2;
		}
		nextStep = 0;
		firstDownloadReported = false;
		downloader = new ImageDownloader(context, this);
		fitToScreen();
	}

	@Override
	public synchronized void destruct() {
		if (downloader != null) {
			downloader.halt();
			downloader = null;
		}
		super.destruct();
		tileBase = null;
	}

	/**
	 * このチラシのタイル画像のキャッシュ(ImageDownloader がファイル領域に置いたもの)を消す。
	 */
	public void deleteCachedFile() {
		IApiContentsOfViewer c = contents;
		if (c == null) return;
		IChirashiOfViewer chirashi = c.getChirashi();
		File[] files = context.getFilesDir().listFiles();
		if (chirashi == null || files == null) return;
		String prefix = (chirashi.getContentURI() + c.getImgPrefix()).replaceAll("/", "_");
		for (File file : files) {
			if (file.getName().startsWith(prefix)) {
				file.delete();
			}
		}
	}

	/** 段階 step への切り替えに備え、そのタイルも取得する */
	public void prepareSampleStep(int step) {
		nextStep = (step == sampleStep) ? 0 : step;
	}

	/**
	 * 段階を step に切り替える。見た目の大きさと位置は保ち、fitToScreen なら画面に合わせる。
	 */
	public synchronized void applySampleStep(int step, boolean fitToScreen) {
		int index = indexOfStep(step);
		if (index >= 0) {
			float rizedX = panX - (minZoom - 1.0f);
			float rizedY = panY + (minZoom - 1.0f);
			minZoom = minZoom * sampleStep / step;
			sampleStep = step;
			offset = index;
			nextStep = 0;
			if (fitToScreen) {
				fitToScreen();
			} else {
				maxZoom = fitScale() / step;
				panX = rizedX + (minZoom - 1.0f);
				panY = rizedY - (minZoom - 1.0f);
			}
		}
		isMoving = false;
	}

	/** 縮小の後、表示中の段階以外のタイルを手放す(GL 側は onDrawFrame で消す) */
	public synchronized void completeScaleChange() {
		if (textures != null && tileBase != null) {
			for (int i = 0; i < scaleCount; i++) {
				for (int id = tileBase[i]; i != offset && id < tileBase[i + 1]; id++) {
					textures[id] = null;
				}
			}
		}
		isMoving = false;
	}

	/** ビューの大きさ(px)を変え、画面に合わせ直す */
	public void setViewSize(int width, int height) {
		loadedCount = width;
		textureCount = height;
		fitToScreen();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setViewSize(w, h);
	}

	/**
	 * 画面に掛かるタイルのうち、まだ要求していないものを取得する。
	 * 表示中の段階のものは動きが止まってから、切り替え先の段階のものはすぐに。
	 */
	synchronized void requestTiles() {
		if (downloader == null || textures == null) return;
		if (!isMoving) {
			requestTiles(sampleStep);
		}
		requestTiles(nextStep);
	}

	private void requestTiles(int step) {
		for (int id : visibleTiles(step)) {
			if (textures[id] == null) {
				TexturePNGBean bean = new TexturePNGBean();
				bean.textureId = id;
				textures[id] = bean;
				downloader.putData(bean, tileUrl(id));
			}
		}
	}

	@Override
	public synchronized void downloadEnded(ImageDownloader downloader, String fileName, int textureId, boolean aborted) {
		if (downloader != this.downloader || textures[textureId] == null) return;
		TexturePNGBean bean = textures[textureId];
		File file = new File(context.getFilesDir(), fileName);
		if (aborted && !file.exists()) {
			textures[textureId] = null; // 次の requestTiles で取り直す
			return;
		}
		if (file.exists()) {
			bean.path = file.getAbsolutePath();
		} else {
			bean.set = true; // 取得できなかった: 描くものは無い
		}
		if (firstDownloadReported) return;

		boolean success = true;
		for (int id : visibleTiles(sampleStep)) {
			TexturePNGBean t = textures[id];
			if (t == null || (t.path == null && !t.set)) return;
			success &= (t.path != null);
		}
		firstDownloadReported = true;
		final boolean result = success;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onDidEndDownloadListener != null) {
					onDidEndDownloadListener.onDidEndDownload(result);
				}
			}
		});
	}

	/**
	 * 段階 step で、いま画面に掛かるタイルの番号(textures の添字)。
	 * 番号は段階ごとにコンテナ全体を行優先で数える: tileBase[段階] + (行 * ページ数 + ページ) * 列数 + 列。
	 */
	List<Integer> visibleTiles(int step) {
		List<Integer> ids = new ArrayList<Integer>();
		int index = indexOfStep(step);
		if (index < 0 || tileBase == null || contents == null) return ids;
		int cols = contents.horizontalTiles(step);
		int rows = contents.verticalTiles(step);
		float d = sampleStep * minZoom / step; // 段階 step の画像 1px の画面上の長さ
		float tw = contents.getSliceW() * d;
		float th = contents.getSliceH() * d;
		float oy = originY();
		int r0 = Math.max(0, (int) Math.floor(-oy / th));
		int r1 = Math.min(rows - 1, (int) Math.floor((textureCount - oy) / th));
		for (int p = 0; p < pagesPerContainer; p++) {
			float left = originX() + p * bookWidth * step * d;
			int c0 = Math.max(0, (int) Math.floor(-left / tw));
			int c1 = Math.min(cols - 1, (int) Math.floor((loadedCount - left) / tw));
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					ids.add(tileBase[index] + (r * pagesPerContainer + p) * cols + c);
				}
			}
		}
		return ids;
	}

	/** タイル番号の画像の URL */
	private String tileUrl(int id) {
		int index = 0;
		while (tileBase[index + 1] <= id) {
			index++;
		}
		int step = scaleValues[index];
		int cols = contents.horizontalTiles(step);
		int local = id - tileBase[index];
		int c = local % cols;
		int p = (local / cols) % pagesPerContainer;
		int r = local / cols / pagesPerContainer;
		int page = (p == 0) ? contents.leftPageInContainer(pageIndex) : contents.rightPageInContainer(pageIndex);
		IChirashiOfViewer chirashi = contents.getChirashi();
		return chirashi.getContentURI() + contents.getImgPrefix() + page + "/" + step + "/" + c + "_" + r + ".jpg";
	}

	private int indexOfStep(int step) {
		for (int i = 0; scaleValues != null && i < scaleCount; i++) {
			if (scaleValues[i] == step) return i;
		}
		return -1;
	}

	/** コンテナ全体が画面に収まる表示倍率 */
	private float fitScale() {
		return Math.min((float) loadedCount / (bookWidth * pagesPerContainer), (float) textureCount / bookHeight);
	}

	/** 画面に収め、中央に置く。それより小さくはできない */
	private void fitToScreen() {
		if (!configured || loadedCount <= 0 || textureCount <= 0) return;
		float fit = fitScale();
		minZoom = fit / sampleStep;
		maxZoom = minZoom;
		panX = (loadedCount - bookWidth * pagesPerContainer * fit) / loadedCount + (minZoom - 1.0f);
		panY = -(textureCount - bookHeight * fit) / textureCount - (minZoom - 1.0f);
	}

	/** ページ左上の画面上の位置(px) */
	private float originX() {
		return (panX - (minZoom - 1.0f)) * loadedCount / 2;
	}

	private float originY() {
		return -(panY + (minZoom - 1.0f)) * textureCount / 2;
	}

	private static FloatBuffer floatBuffer() {
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	///////////////////////////////////////////
	// GLSurfaceView.Renderer (GL スレッド)
	///////////////////////////////////////////

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		// 新しいコンテキストではテクスチャを作り直す
		glTiles = null;
		glNames = null;
		TexturePNGBean[] t = textures;
		for (int i = 0; t != null && i < t.length; i++) {
			if (t[i] != null && t[i].path != null) t[i].set = false;
		}
		gl.glClearColor(1f, 1f, 1f, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		TexturePNGBean[] t;
		int[] base;
		IApiContentsOfViewer c;
		synchronized (this) {
			t = textures;
			base = tileBase;
			c = contents;
		}
		if (t == null || base == null || c == null || loadedCount <= 0 || textureCount <= 0) return;
		if (glTiles != t) {
			if (glNames != null) gl.glDeleteTextures(glNames.length, glNames, 0);
			glNames = new int[t.length];
			glTiles = t;
		}
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, loadedCount, textureCount, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		float alpha = Math.max(0f, Math.min(1f, zoom));
		gl.glColor4f(1f, 1f, 1f, alpha);

		float ox = originX();
		float oy = originY();
		int ppc = pagesPerContainer;
		// 低い段階から描き、高い段階のタイルを上に重ねる
		for (int i = 0; i < scaleCount && i + 1 < base.length; i++) {
			int step = scaleValues[i];
			int cols = c.horizontalTiles(step);
			float d = sampleStep * minZoom / step;
			PointF end = c.endSliceSize(step);
			for (int id = base[i]; id < base[i + 1]; id++) {
				TexturePNGBean bean = t[id];
				if (glNames[id] != 0 && (bean == null || !bean.set)) {
					gl.glDeleteTextures(1, glNames, id);
					glNames[id] = 0;
				}
				if (bean == null) continue;
				if (!bean.set && bean.path != null) {
					glNames[id] = upload(gl, bean.path);
					bean.set = true;
				}
				if (glNames[id] == 0) continue;

				int local = id - base[i];
				int col = local % cols;
				int row = local / cols / ppc;
				int page = (local / cols) % ppc;
				float w = (col == cols - 1) ? end.x : c.getSliceW();
				float h = (row == c.verticalTiles(step) - 1) ? end.y : c.getSliceH();
				float x = ox + (page * bookWidth * step + col * c.getSliceW()) * d;
				float y = oy + row * c.getSliceH() * d;
				drawQuad(gl, glNames[id], x, y, w * d, h * d, w / textureSize, h / textureSize);
			}
		}
	}

	private int upload(GL10 gl, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) return 0;
		int[] name = new int[1];
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// 2 の累乗の大きさのテクスチャに、タイルを左上から置く
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, textureSize, textureSize, 0,
				GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		bitmap.recycle();
		return name[0];
	}

	private void drawQuad(GL10 gl, int name, float x, float y, float w, float h, float u, float v) {
		vertexBuffer.clear();
		vertexBuffer.put(new float[] { x, y, x, y + h, x + w, y, x + w, y + h }).position(0);
		texBuffer.clear();
		texBuffer.put(new float[] { 0, 0, 0, v, u, 0, u, v }).position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
