/*
 * Lets the user reorder rows by dragging them, but only when sort mode and edit mode are both on
 * and the adapter implements SortableAdapter. onInterceptTouchEvent takes a press on a row (not on
 * its delete button) and startDrag records that row as the source. After that, onTouchEvent sends
 * move events to hover, which tracks the target row and scrolls near the edges, until drop or
 * endDrag. The source and target positions are held in fields and copied to the adapter, and both
 * go back to INVALID_POSITION when the drag ends. drop moves the item only when the adapter is
 * also an ArrayAdapter, then calls update.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 行(削除ボタン以外)をドラッグして並べ替えるListView.
 * ドラッグ中は移動元と移動先の行をアダプタに知らせ、ドロップで行を移動してアダプタを更新する.
 */
public class DragnDropListView extends ListView {

	/**
	 * 並べ替えに対応するアダプタ
	 */
	public interface SortableAdapter {
		/** 移動元の行 (ドラッグしていない時は-1) */
		void setSelectedPosition(int position);

		/** 移動先の行 (ドラッグしていない時は-1) */
		void setHoverPosition(int position);

		/** ドロップ後に並び順を反映する */
		void update();
	}

	/** 並べ替えモード */
	private boolean mSortMode;
	/** 編集モード */
	private boolean mEditMode;
	/** ドラッグで行が別の位置に動いたか */
	private boolean mDragFlag;

	/** 移動元の行 */
	private int mSelectedPosition = INVALID_POSITION;
	/** 移動先の行 */
	private int mHoverPosition = INVALID_POSITION;

	public DragnDropListView(Context context) {
		super(context);
	}

	public DragnDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSortMode(boolean sortMode) {
		mSortMode = sortMode;
	}

	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
	}

	/**
	 * @return ドラッグ中または直前のドラッグで行が別の位置に動いた場合true
	 */
	public boolean isDragFlag() {
		// Only startDrag clears this flag, so it can still be read after drop. It becomes true
		// once hover reaches any row other than the source, and it stays true even if the finger
		// goes back to the source row.
		return mDragFlag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 並べ替え・編集モードで行を押した時にドラッグを始める (削除ボタンはタップのまま)
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mSortMode && mEditMode
				&& getAdapter() instanceof SortableAdapter) {
			// pointToPosition takes int coordinates, so the touch point is truncated first.
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// Returning true takes the gesture away from the child views, so the rest of it
			// arrives in onTouchEvent. A press on the delete button falls through, so the button
			// still gets its click.
			if (position != INVALID_POSITION && !isOnDeleteButton(position, x, y)) {
				startDrag(position);
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag in progress the list behaves as a normal ListView, including scrolling and
		// row clicks.
		if (mSelectedPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Only the vertical position matters for choosing the target row.
			hover((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel clears the drag without moving the item and without calling update.
			endDrag();
			break;
		default:
			break;
		}
		// Every event is consumed during a drag, so the list neither scrolls nor fires row clicks
		// underneath it.
		return true;
	}

	private boolean isOnDeleteButton(int position, int x, int y) {
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position. A row that is not on screen gives null and is treated as
		// not on the button.
		View row = getChildAt(position - getFirstVisiblePosition());
		View deleteButton = row == null ? null : row.findViewById(R.id.buttonFavoriteDelete);
		if (deleteButton == null) {
			return false;
		}
		Rect rect = new Rect();
		// The drawing rect is in the button's own coordinates. Offsetting it into this list's
		// coordinates makes it comparable with x and y from the touch event.
		deleteButton.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(deleteButton, rect);
		return rect.contains(x, y);
	}

	/**
	 * The target starts equal to the source, and the moved flag is cleared for the new gesture.
	 */
	private void startDrag(int position) {
		mSelectedPosition = position;
		mHoverPosition = position;
		mDragFlag = false;
		SortableAdapter adapter = (SortableAdapter) getAdapter();
		adapter.setSelectedPosition(position);
		adapter.setHoverPosition(position);
	}

	private void hover(int y) {
		// 上下の端では一覧をスクロールする
		int edge = getHeight() / 8;
		if (y < edge) {
			scrollListBy(-edge / 2);
		} else if (y > getHeight() - edge) {
			scrollListBy(edge / 2);
		}

		// 指の高さにある行 (一覧の外は先頭・末尾の表示行)
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		// The default is the last visible row, so a finger below the last child targets it. A
		// finger above the first child ends the loop at i=0, which targets the first visible row.
		int position = getFirstVisiblePosition() + count - 1;
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				position = getFirstVisiblePosition() + i;
				break;
			}
		}
		// The adapter is told only when the target row actually changes, not on every move event.
		if (position != mHoverPosition) {
			mHoverPosition = position;
			if (position != mSelectedPosition) {
				mDragFlag = true;
			}
			((SortableAdapter) getAdapter()).setHoverPosition(position);
		}
	}

	@SuppressWarnings("unchecked")
	private void drop() {
		// The source and target are read before endDrag resets them to INVALID_POSITION.
		int from = mSelectedPosition;
		int to = mHoverPosition;
		ListAdapter adapter = getAdapter();
		if (from != to && adapter instanceof ArrayAdapter) {
			// 移動元の行を移動先へ入れ替える
			ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
			// Remove then insert puts the item at the hovered index. For example, A B C D with
			// from 0 and to 2: removing A gives B C D, and inserting at 2 gives B C A D.
			Object item = arrayAdapter.getItem(from);
			arrayAdapter.remove(item);
			arrayAdapter.insert(item, to);
		}
		// endDrag runs before update, so the adapter already has both positions set to -1 when it
		// refreshes.
		endDrag();
		((SortableAdapter) adapter).update();
	}

	private void endDrag() {
		mSelectedPosition = INVALID_POSITION;
		mHoverPosition = INVALID_POSITION;
		SortableAdapter adapter = (SortableAdapter) getAdapter();
		adapter.setSelectedPosition(INVALID_POSITION);
		adapter.setHoverPosition(INVALID_POSITION);
	}
}
