/*
 * Presents three image buttons as one three-way selector drawn by background colour: state 1
 * lights the first button red, 3 the second yellow and 2 the third green, while the rest show
 * dimmed colours. When disabled, every button shows the off background and clicks are ignored. A
 * click sets the state, then calls the listener given to setOnClickListener with this control as
 * the view.
 */
package com.elnolia.uploader.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnolia.freeuploader.R;

public class QToggleButton extends LinearLayout implements OnClickListener {
	
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private OnClickListener clickListener;
	
	private int state = 1;
	
	public QToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tributton, this);
		
		button1 = (ImageButton)view.findViewById(R.id.tributton_bt1);
		button2 = (ImageButton)view.findViewById(R.id.tributton_bt2);
		button3 = (ImageButton)view.findViewById(R.id.tributton_bt3);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		
		setState(1);
	}
	
	public void showAllColors(){
		button1.setBackgroundResource(R.drawable.service_red);
		button2.setBackgroundResource(R.drawable.service_yellow);
		button3.setBackgroundResource(R.drawable.service_green);
	}
	
	public int getState(){
		return state;
	}

	@Override
	public void onClick(View v) {
		
		if(isEnabled()){
			if(v.getId()==R.id.tributton_bt1){
				setState(1);
			}else if(v.getId()==R.id.tributton_bt2){
				// The middle button maps to state 3 and the last to state 2, matching the values
				// setState checks for each colour.
				setState(3);
			}else if(v.getId()==R.id.tributton_bt3){
				setState(2);
			}
			
			if(clickListener!=null){
				clickListener.onClick(this);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// Redraws with the current state so the buttons switch between off and coloured
		// backgrounds.
		setState(this.getState());
	}
	
	@Override
	public void setOnClickListener(OnClickListener clickListener){
		this.clickListener = clickListener;			
		super.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Final because the constructor calls it, so no subclass override can run before the subclass
	 * is built.
	 */
	public final void setState(int state){
		this.state =state;
		
		button1.setBackgroundResource(!this.isEnabled()? R.drawable.service_off : state==1? R.drawable.service_red : R.drawable.service_off_red);
		
		button2.setBackgroundResource(!this.isEnabled()? R.drawable.service_off : state==3? R.drawable.service_yellow : R.drawable.service_off_yellow);
		
		button3.setBackgroundResource(this.isEnabled()? state==2? R.drawable.service_green :R.drawable.service_off_green :R.drawable.service_off );		
	}
}
