/*
 * Makes a RelativeLayout row act as Checkable by passing checks to its first direct Checkable
 * child, found once after inflation, and colours the row dark gray when checked and black
 * otherwise. When fdrowtext1 has text on attach, the row switches to a list-icon layout: fdrowtext
 * is hidden and fdmain is shown. While fdrowtext stays hidden, isTextVisible is false, so
 * setChecked and toggle do nothing.
 */
package com.elnolia.uploader.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolia.freeuploader.R;

public class RelativeCheckableLayout extends RelativeLayout implements Checkable {
	
	private Checkable checkableChild;
	
	private boolean hasText = false;

	public RelativeCheckableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
				
	}
	
	public RelativeCheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RelativeCheckableLayout(Context context) {
		super(context);
	}

	private boolean isTextVisible(){
		boolean visible = true;
		if(hasText){
			visible = ((TextView)findViewById(R.id.fdrowtext)).getVisibility() == View.VISIBLE;
		}
		
		return visible;
	}
	
	@Override
	public boolean isChecked() {
		
		// With no Checkable child, the row always reports unchecked.
		return checkableChild==null? false : checkableChild.isChecked();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		TextView text1 = (TextView)findViewById(R.id.fdrowtext1);
		
		// Only a non-empty fdrowtext1 switches the layout; a missing view or empty text keeps the
		// checkable text row.
		if(text1!=null && text1.getText()!=null && !"".equals(text1.getText())){

			
			hasText = true;
			
			final ImageView image = ((ImageView)findViewById(R.id.fdrowimage));
			image.setBackgroundResource(R.drawable.ic_action_view_as_list);
			
			((CheckedTextView)findViewById(R.id.fdrowtext)).setVisibility(View.GONE);
			findViewById(R.id.fdmain).setVisibility(View.VISIBLE);
		}		
	}	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Only direct children are searched and the first Checkable wins; without one, setChecked
		// only changes the background and toggle does nothing.
		for (int i = 0; i < getChildCount(); i++) {
	         View child = getChildAt(i);
	         if (child instanceof Checkable) {	            
	        	 checkableChild = (Checkable) child;	        	 
	        	 break;
	         }
	     }
	}

	@Override
	public void setChecked(boolean checked) {
		if(isTextVisible()){
			if (checkableChild != null) {			
				checkableChild.setChecked(checked);
			}
			
			setBackgroundColor(getResources().getColor(
					checked ? android.R.color.darker_gray
							: android.R.color.black));
		}
	}

	@Override
	public void toggle() {
		if(isTextVisible()){
			if (checkableChild != null) {
				checkableChild.toggle();				
				setBackgroundColor(getResources().getColor(
						checkableChild.isChecked() ? android.R.color.darker_gray
								: android.R.color.black));
			}		
		}
	}

}
