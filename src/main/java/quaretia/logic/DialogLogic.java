/*
 * Tracks shown dialogs through weak references so dismissAll can close every one still showing.
 * Both methods are synchronized on the class because they share the one list.
 */
package quaretia.logic;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 表示したダイアログを覚えておき、復帰タイムアウト時にまとめて閉じる
 */
public class DialogLogic {

	// 閉じられたダイアログを引き留めないよう弱参照で持つ
	private static final ArrayList<WeakReference<Dialog>> sDialogs = new ArrayList<WeakReference<Dialog>>();

	/**
	 * Drops the references whose dialog was already collected before it adds this one, so the list
	 * only grows with live dialogs.
	 */
	public static synchronized void addReference(Dialog dialog) {
		Iterator<WeakReference<Dialog>> it = sDialogs.iterator();
		while (it.hasNext()) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
		sDialogs.add(new WeakReference<Dialog>(dialog));
	}

	// 表示中のものをすべて閉じる
	public static synchronized void dismissAll() {
		for (WeakReference<Dialog> ref : sDialogs) {
			Dialog dialog = ref.get();
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 画面が既に閉じている
				}
			}
		}
		// The list is emptied even of dialogs that were not showing, so a later call only reaches
		// dialogs added after this one.
		sDialogs.clear();
	}
}
