/*
 * Callbacks that SameShopOthersVerticalView uses: shouldExec gates taps, onTouched sees each
 * scroll touch, and onSelected gets the tapped chirashi.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.view.MotionEvent;
import android.view.View;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

public interface OnSelectedListener {

	public boolean shouldExec();
	public void onTouched(View v, MotionEvent e);
	public void onSelected(View v, IChirashiOfViewer chirashi);

}
