package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragnDropListViewTest {

	/** 行の右端100pxが削除ボタンの並べ替えアダプタ */
	static class RowAdapter extends ArrayAdapter<String> implements DragnDropListView.SortableAdapter {
		final List<String> items;
		int selected = -1;
		int hover = -1;
		List<String> updated;

		RowAdapter(Context context, List<String> items) {
			super(context, 0, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = new LinearLayout(getContext());
			TextView name = new TextView(getContext());
			name.setText(getItem(position));
			row.addView(name, new LinearLayout.LayoutParams(0, 100, 1));
			View delete = new View(getContext());
			delete.setId(R.id.buttonFavoriteDelete);
			row.addView(delete, new LinearLayout.LayoutParams(100, 100));
			return row;
		}

		public void setSelectedPosition(int position) {
			selected = position;
		}

		public void setHoverPosition(int position) {
			hover = position;
		}

		public void update() {
			updated = new ArrayList<String>(items);
		}
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
	}

	private static void touch(View view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void dragOfARowReordersAndUpdatesOnDrop() {
		Context context = RuntimeEnvironment.getApplication();
		DragnDropListView list = new DragnDropListView(context);
		RowAdapter adapter = new RowAdapter(context, new ArrayList<String>(Arrays.asList("A", "B", "C", "D")));
		list.setAdapter(adapter);
		list.setSortMode(true);
		list.setEditMode(true);
		layout(list);

		// 削除ボタンを触ってもドラッグにならない
		touch(list, MotionEvent.ACTION_DOWN, 350, 50);
		assertEquals(-1, adapter.selected);
		touch(list, MotionEvent.ACTION_UP, 350, 50);

		// 1行目を3行目までドラッグしてドロップ
		touch(list, MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals(0, adapter.selected);
		touch(list, MotionEvent.ACTION_MOVE, 50, 250);
		assertEquals(2, adapter.hover);
		assertTrue(list.isDragFlag());
		touch(list, MotionEvent.ACTION_UP, 50, 250);

		assertEquals(Arrays.asList("B", "C", "A", "D"), adapter.updated);
		assertEquals(-1, adapter.selected);
		assertEquals(-1, adapter.hover);

		// 元の位置に戻したドロップでは行は動かない
		adapter.updated = null;
		layout(list);
		touch(list, MotionEvent.ACTION_DOWN, 50, 150);
		touch(list, MotionEvent.ACTION_UP, 50, 150);
		assertFalse(list.isDragFlag());
		assertEquals(Arrays.asList("B", "C", "A", "D"), adapter.updated);
	}
}
