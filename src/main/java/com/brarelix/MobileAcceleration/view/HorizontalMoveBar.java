/*
 * Turns a button into a slider the user drags sideways inside a FrameLayout parent, whose span is
 * split into viewSize slots. setViewSize must be called after both widths are laid out, since it
 * reads them to compute the slot step that moveViewToPosition and the touch handler use. While
 * dragging, the handler moves the bar by the finger's delta, clamps it to the parent, finds its
 * slot and reports the offset. On release it reports the slot.
 */
package com.brarelix.MobileAcceleration.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class HorizontalMoveBar extends Button implements View.OnTouchListener{

		private int parentWidth;
		
		private int viewWidth;
		
		private int viewSize = 5;
		
		public int mViewMoveWidth = 0;
		
		private int lastX;

		private int lastY;
		
		int position = 0;
		
		private BarMoveChange mListener;


		public HorizontalMoveBar(Context context) {   
			super(context);
			init();
		}

		public HorizontalMoveBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public HorizontalMoveBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		void init(){
			setOnTouchListener(this);
		} 
		
		public void setViewChangeListener(BarMoveChange listener){
			mListener = listener; 
		}
		
		public void setViewSize(int size){
	        FrameLayout parent = (FrameLayout) this.getParent();
	        // the bar moves within the width of its parent
		    parentWidth = parent.getWidth(); 
		    viewSize = size;
		    
		    viewWidth = this.getWidth();
		    
		    // Step between slot starts: parent 500, bar 100 and size 5 give 80, so slots start at
		    // 0, 80, 160, 240 and 320; integer division drops any remainder.
		    mViewMoveWidth = (parentWidth - viewWidth) / viewSize;
		}
		
		public void moveViewToPosition(int pos){
			int l = 0;
			int r = 0;
			// The last slot is pinned to the right edge, so with the numbers above pos 4 gives
			// left 400 rather than 320.
			if(pos == viewSize - 1){
				l = parentWidth - viewWidth;
				r = parentWidth;
			}else{
				l = pos * mViewMoveWidth;
				r = l + viewWidth;
			}
			layout(l, getTop(), r, getBottom());
		}
		@Override   
		public boolean onTouch(View v, MotionEvent event) {   
            switch (event.getAction()) {   
            case MotionEvent.ACTION_DOWN:   
            	lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
                break;   

            case MotionEvent.ACTION_MOVE:   
            	int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				int left = v.getLeft() + dx;
				int top = v.getTop();
				int right = v.getRight() + dx;
				int bottom = v.getBottom();
				if (left < 0) {
					left = 0;
					right = left + v.getWidth();
				}
				if (right > parentWidth) {
					right = parentWidth;
					left = right - v.getWidth();
				}
				
				// Keeps the last slot whose start is at or left of the bar's left edge; with step
				// 80, a left edge of 170 gives slot 2.
				for (int i = 0; i < viewSize; i++) {  
					int posWidth = i * mViewMoveWidth;  
					if ((left >= posWidth) && (posWidth < right)) {    
						position = i;   
		            }
				}
				v.layout(left, top, right, bottom);
				if(mListener != null){
					mListener.onMoveToLoc(left, viewSize,position);
				}
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
                break;   
                   
            case MotionEvent.ACTION_UP:
                if(mListener != null){
            	mListener.onMoveToPosition(position);
                }
                break;   
            }   
			// Returning false leaves the event to the button's own handling.
			return false;
        }   
        
        public interface BarMoveChange {
        	public void onMoveToPosition(int pos);
        	public void onMoveToLoc(int loc,int range,int pos);
        }
}
