/*
 * A count badge drawn on a filled red circle. It shows itself when it has text and hides itself
 * (GONE) when its text is null or empty, so callers control its visibility only by setting text.
 */
package com.cyvavo.vipcard.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvavo.vipcard.R;

@SuppressLint("AppCompatCustomView")
public class BadgeTextView extends TextView {

	
	public BadgeTextView(Context context) {
		super(context);
		init();
	}
	
	
	public BadgeTextView(Context context, AttributeSet attrs)  
       {  
           super(context, attrs);  
          init();
       }  
	
	 public BadgeTextView(Context context, AttributeSet attrs, int defStyle) {  
	        super(context, attrs, defStyle);  
	        init();
	    } 
	
	 /**
	  * All three constructors call this, so every instance is non-focusable and carries the badge
	  * background.
	  */
	 private void init()
	 {
		 setFocusable(false);
		 setBackgroundResource(R.drawable.filled_circle_red);
	 }
	
	@Override
	public void setText(CharSequence text, BufferType type) 
	{
		super.setText(text, type);
		
		// For example, setText("3") makes the badge visible and setText("") removes it from
		// layout.
		if(text !=null && text.length() >0){
			setVisibility(VISIBLE);
		}
		else{
			setVisibility(GONE);
		}
	}
	
	@Override
	public void setBackgroundResource(int resid) 
	{
		super.setBackgroundResource(resid);
	}
}
