/*
 * FragmentStatePagerAdapter that records every fragment it returns, keyed by position in a
 * SparseArray, so callers can reach a page's live fragment through getFragmentAt. Entries are
 * added in instantiateItem and removed in destroyItem.
 */
package jp.dradelio.kateneshufooappli;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * 生成済みのFragmentを位置から引けるFragmentStatePagerAdapter.
 */
public abstract class QuaretiaFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	/** 位置ごとの生きているFragment */
	private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	public QuaretiaFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super returns either the existing fragment or a newly created one, and it is recorded on
		// every call, so the map always holds the latest fragment for each position.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 同じ位置に作り直された新しいFragmentは残す
		if (mFragments.get(position) == object) {
			mFragments.remove(position);
		}
		super.destroyItem(container, position, object);
	}

	/**
	 * 指定位置の生成済みFragmentを返す
	 *
	 * @param position 位置
	 * @return Fragment. 生成されていない場合はnull
	 */
	public Fragment getFragmentAt(int position) {
		// Returns null for positions that were never instantiated or have been destroyed.
		return mFragments.get(position);
	}
}
