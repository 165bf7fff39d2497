/*
 * Static helpers for the viewer: releasing the drawables and listeners of a view tree before it is
 * discarded, reading the tablet flag from resources, showing an error dialog that can finish its
 * Activity, and sleeping without passing on an interruption. cleanupView recurses through children
 * and then empties each group. cleanupViewWithThumb also recycles the top view's bitmap, but hands
 * its children to cleanupView and keeps them attached.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import lib.asp.shufoo.net.kateneviewer.R;

import quaretia.logic.DialogLogic;

public class ViewerUtil {
	
	public static final void cleanupView(View view){
		// ImageButton is tested before ImageView because it is a subclass, and the ImageButton
		// branch keeps its click and touch listeners. Clearing the drawable callback and the image
		// drops the drawable's link back to the view.
		if(view instanceof ImageButton){
			ImageButton imageButton = (ImageButton) view;
			
			imageButton.unscheduleDrawable(imageButton.getDrawable());
			
			if(imageButton.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable) imageButton.getDrawable()).setCallback(null);
			}
			imageButton.setImageDrawable( null );
		} else if(view instanceof ImageView){
			ImageView imageView = (ImageView) view;
			imageView.unscheduleDrawable(imageView.getDrawable());
			
			if(imageView.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable) imageView.getDrawable()).setCallback(null);
			}
			
			imageView.setImageDrawable(null);
			
			imageView.setOnClickListener(null);
			imageView.setOnTouchListener(null);
			
		} else if(view instanceof SeekBar){
			SeekBar seekBar = (SeekBar) view;

			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		} else if(view instanceof TextView){
			((TextView)view).setText("");
		}
		
		// The background is cleared for every view type, not only those matched above.
		view.setBackgroundDrawable(null);
		
		// とりあえずViewGroup全般
		if(view instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup) view;
			
			int size = viewGroup.getChildCount();
			
			for(int i=0;i<size;++i){
				View v = viewGroup.getChildAt(i);
				cleanupView(v);
			}
			
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException.
			if(!(view instanceof AdapterView)){
				viewGroup.removeAllViews();
			}
		}
	}
	
	// Bitmapもrecycleする
	public static final void cleanupViewWithThumb(View view){
		if(view instanceof ImageButton){
			ImageButton imageButton = (ImageButton) view;
			
			imageButton.unscheduleDrawable(imageButton.getDrawable());
			
			// A bitmap that is already recycled is left alone. After recycle a bitmap can no
			// longer be drawn, so it must not be shared with a view that is still shown.
			if(imageButton.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable) imageButton.getDrawable()).setCallback(null);
				
				// 未解放の場合は解放
				if(! ((BitmapDrawable) imageButton.getDrawable()).getBitmap().isRecycled() ){
					((BitmapDrawable) imageButton.getDrawable()).getBitmap().recycle();
				}
			}
			imageButton.setImageDrawable( null );
		} else if(view instanceof ImageView){
			ImageView imageView = (ImageView) view;
			imageView.unscheduleDrawable(imageView.getDrawable());

			if(imageView.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable) imageView.getDrawable()).setCallback(null);
				
				// 未解放の場合は解放
				if(! ((BitmapDrawable) imageView.getDrawable()).getBitmap().isRecycled() ){
					((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
				}
			}
			
			imageView.setImageDrawable(null);
		} else if(view instanceof SeekBar){
			SeekBar seekBar = (SeekBar) view;

			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		}
		
		view.setBackgroundDrawable(null);
		
		// とりあえずViewGroup全般
		if(view instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup) view;
			
			int size = viewGroup.getChildCount();
			
			for(int i=0;i<size;++i){
				View v = viewGroup.getChildAt(i);
				// Children go through cleanupView, so only this view's own bitmap is recycled;
				// each child group is emptied, but this group keeps its direct children.
				cleanupView(v);
			}
		}
	}
	
	public static boolean isTablet(Context ctx) {
		
		// The flag comes from a boolean resource, so resource qualifiers decide the result.
		return ctx.getResources().getBoolean(R.bool.is_tablet);
	}
	
	public static String kara(){

		int[] unicode = { 0x301C };
		return new String( new String(unicode,  0, unicode.length - 0) );				
	}
	
	// エラーを表示し、指定があれば閉じる時にActivityを終了する
	public static void showError(Context context, String message, final boolean shouldFinish){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("エラー");
		builder.setMessage(message);
		// Finishing casts context to Activity, so shouldFinish requires an Activity context.
		builder.setPositiveButton(R.string.button_name_close, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(shouldFinish){
					((Activity)context).finish();
				}
			}});
		
		// show throws BadTokenException when the window token is not valid, for example for a
		// finished Activity; in that case the dialog is not registered with DialogLogic.
		try {
			AlertDialog dialog = builder.create();
			dialog.show();
			
			DialogLogic.addReference(dialog);
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
	
	public static void trySleep(int milliSeconds) {
		try {
			// An interruption ends the sleep early and is swallowed. Thread.sleep clears the
			// interrupt flag when it throws, so callers cannot see the interruption.
			Thread.sleep(milliSeconds);
		} catch(InterruptedException ne) { }
	}
}
