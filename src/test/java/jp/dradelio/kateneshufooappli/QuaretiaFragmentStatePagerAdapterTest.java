package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuaretiaFragmentStatePagerAdapterTest {

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	@Test
	public void getFragmentAtReturnsTheLiveFragmentAfterPagingAndReload() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		QuaretiaBaseLoopViewPager pager = new QuaretiaBaseLoopViewPager(activity);
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		// BaseFragmentActivity.ChirashiPagerAdapter と同じくリロードで全ページを作り直す
		QuaretiaFragmentStatePagerAdapter adapter = new QuaretiaFragmentStatePagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				return new Fragment();
			}

			@Override
			public int getCount() {
				return 5;
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
		layout(pager);

		assertTrue(fm.getFragments().contains(adapter.getFragmentAt(0)));
		assertNull(adapter.getFragmentAt(3));

		// 離れたページは破棄され、表示中のページが引ける
		pager.setCurrentItem(3, false);
		layout(pager);
		assertNull(adapter.getFragmentAt(0));
		Fragment before = adapter.getFragmentAt(3);
		assertTrue(fm.getFragments().contains(before));

		// リロード後は作り直された方を返す
		adapter.notifyDataSetChanged();
		layout(pager);
		Fragment after = adapter.getFragmentAt(3);
		assertNotNull(after);
		assertNotSame(before, after);
		assertTrue(fm.getFragments().contains(after));
	}
}
