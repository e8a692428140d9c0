/*
 * Turns a focusable image view into a draggable marker that reports touch positions in screen
 * coordinates to a MarkerListener. A press takes focus and calls onDown with the raw X, and each
 * drag step calls onMove with the view itself and the raw X. When a listener is set,
 * directional-pad left, right and center key-downs are consumed without further action. Key-downs
 * are counted until the next key up.
 */
package com.pellania.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MarkerView extends AppCompatImageView
{
	/**
	 * Stays null until setListener is called.
	 */
	private MarkerListener listener;
	/**
	 * Counts onKeyDown calls since the last onKeyUp, which resets it to zero.
	 */
	private int keyPressCount;

	public MarkerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setFocusable(true);
		this.keyPressCount = 0;
		this.listener = null;
	}
	
	public void setListener(MarkerListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				this.requestFocus();
    			// getRawX is relative to the screen, not this view, so the listener sees positions
    			// that do not change as the marker itself moves.
    			this.listener.onDown(event.getRawX());
    			break;
			case MotionEvent.ACTION_MOVE:
    			this.listener.onMove(this, event.getRawX());
    			break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture;
		// ACTION_UP and others are simply ignored.
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		this.keyPressCount++;
		Math.sqrt(1 + this.keyPressCount/2);
		
		// Without a listener, every key falls through to the default handling.
		if (this.listener != null)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
    	            return true;
        	    case KeyEvent.KEYCODE_DPAD_RIGHT:
                	return true;
            	case KeyEvent.KEYCODE_DPAD_CENTER:
	                return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		this.keyPressCount = 0;
		return super.onKeyUp(keyCode, event);
	}
	
	public interface MarkerListener
	{
		public void onMove(MarkerView marker, float x);
		public void onDown(float x);
	}
	
	public int getParamWidth()
	{
		// These are the layout param values, which can be the MATCH_PARENT or WRAP_CONTENT
		// constants rather than measured pixels.
		return this.getLayoutParams().width;
	}
	
	public int getParamHeight()
	{
		return this.getLayoutParams().height;
	}
}
