/*
 * Declares what a viewer reads about a book: its size, slice and scale data, link styling and
 * spread direction, plus per-container page lookups and tile counts per scale size.
 */
package lib.asp.quaretia.net.kateneviewer.viewer.iviewer;

import android.graphics.PointF;

public interface IApiContentsOfViewer {

	int getLink();
	String getLinkStyle();
	String getLinkColor();
	String getImgPrefix();
	int getBookW();
	int getBookH();
	int getSliceW();
	int getSliceH();
	int getScaleSizes();
	boolean getOpSpreadIsRight();

	<T extends IApiLinkOfViewer> T getAPILink();

	<E extends IChirashiOfViewer> E getChirashi();

	int pagesInContainer(int container/*C*/);
	int leftPageInContainer(int container/*C*/);
	int rightPageInContainer(int container/*C*/);
	/**
	 * Tile counts and end-slice size each take a scale-size argument; the two generic getters
	 * leave the returned subtype to the caller's inferred type.
	 */
	int horizontalTiles(int scaleSizeIdx);
	int verticalTiles(int scaleSizeIdx);
	PointF sliceSize();
	PointF endSliceSize(int scaleSize);
}
