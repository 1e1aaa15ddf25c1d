/*
 * Shows a progress spinner dialog that keeps the activity's full-screen immersive mode. show()
 * builds the dialog, then calls showImmersiveDialog to mark its window non-focusable and copy the
 * sticky immersive flags onto its decor view before the window appears. Only after that does it
 * display the dialog, and it clears the focus flag afterwards only for cancelable dialogs.
 */
package com.welratix.fishingrival;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog{
	public MyProgressDialog(Context context) {		
		super(context, com.unity3d.player.R.style.NewDialog);
	}
	
	private static int SystemUIOption()
    {
    	//현재 뷰를 몰입 모드로 하고, 내비게이션과 Status 표시줄이 가려지지 않도록 함.
    	return View.SYSTEM_UI_FLAG_IMMERSIVE
    			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        		| View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
	
	/**
	 * Sticky immersive flags hide the status and navigation bars, and a swipe brings them back
	 * only briefly. The layout flags keep content laid out as if the bars were absent.
	 */
	public static int setSystemUiVisibility()
	{
		return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
	}
	
	// 서프레이스뷰와 마찬가지로 다이얼로그를 소프트 키에 가려지지 않도록 한다.
	public static void showImmersiveDialog(Dialog mDialog, Activity mActivity)
	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) // 버전체크
		{
			// Making the window non-focusable before it is shown keeps the dialog from taking
			// focus as it appears, which would otherwise bring the system bars back. Below KitKat
			// the window is left unchanged.
			mDialog.getWindow().setFlags(                           // 설정
				    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);			
			mDialog.getWindow().getDecorView().setSystemUiVisibility(setSystemUiVisibility());
		}
	}
	
	public static MyProgressDialog show(Activity context, CharSequence title,
	        CharSequence message, boolean indeterminate, boolean cancelable,
	        DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
	    dialog.setTitle(title);
	    dialog.setCancelable(cancelable);
	    dialog.setOnCancelListener(cancelListener);
	    
	    // progress bar add
	    ProgressBar progressBar = new ProgressBar(context);
	    dialog.addContentView(progressBar, 
	    		new ViewGroup.LayoutParams(
	    													ViewGroup.LayoutParams.WRAP_CONTENT, 
	    													ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    // immersive dialog
	    showImmersiveDialog(dialog, context);
	    
	    // displays the dialog
	    dialog.show();	    
	    // Clearing the flag after show lets a cancelable dialog receive focus and key events, so
	    // back can cancel it. A non-cancelable dialog stays non-focusable.
	    if(cancelable)
	    	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	    
	    return dialog;
	}	
}
