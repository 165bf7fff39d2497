/*
 * ViewPager subclass with the two standard constructors, used from code and from layouts; it adds
 * no paging behavior of its own.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * メイン画面のタブを切り替えるViewPager (R.id.pager).
 * ページ番号(0..4)はそのままの位置で扱う.
 */
public class QuaretiaBaseLoopViewPager extends ViewPager {

	public QuaretiaBaseLoopViewPager(Context context) {
		super(context);
	}

	public QuaretiaBaseLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
