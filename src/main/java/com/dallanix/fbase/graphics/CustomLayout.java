package com.dallanix.fbase.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.dallanix.fbase.R;

/**
 * The children must be in this order: the action bar first, with the menu ImageButton as its first
 * child; the other views second; the sliding menu last.
 */
public class CustomLayout extends RelativeLayout{
	
	public enum MenuState {
		CLOSED,			// No visible menu.
		OPEN,			// All menu items are visible.
		CLOSING,		// Play menu closing animation.
		OPENING,		// Play menu opening animation.
	}

	/**
	 * How far the menu has slid right, in pixels. It is 0 when closed and equals the menu width
	 * when open.
	 */
	protected int currentContentOffset = 0;
	private int margin;
	
	protected ViewGroup menuView;
	protected ViewGroup actionBar;
	protected ImageButton menuIcon;
	protected ViewGroup otherViews;
	protected MenuState menuCurrentState = MenuState.CLOSED;
	
	private Handler menuSlideHandler = new Handler();
	private Runnable menuSlider = new SliderRunnable();
	private Scroller menuScroller = new Scroller(getContext(), new SmoothInterpolator());
	
	private int menuAnimationDuration = 500;
	/**
	 * Integer division gives 16 ms per frame, about 60 frames per second.
	 */
	private int menuAnimationInterval = 1000/60;
	
	/**
	 * Used twice in the gesture code: as the minimum distanceX of one scroll event, and as the
	 * width of the left-edge zone that can open the menu.
	 */
	protected int LEFTSIDE = 20;
	
	private int SWIPE_THRESHOLD_VELOCITY = 150;
	
	Context context;
	Activity activity;

	public CustomLayout(Context context) {
		super(context);
		this.context = context;
	}

	public CustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public MenuState getMenuState(){
		return menuCurrentState;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Configure all the basic interactions before we start.
		super.onAttachedToWindow();
		
		menuView = (ViewGroup) getChildAt(getChildCount() - 1);
		actionBar=(ViewGroup)getChildAt(0);
		menuIcon=(ImageButton)actionBar.getChildAt(0);
		otherViews=(ViewGroup)getChildAt(1);
		Log.d("MENU ICON", ""+menuIcon.getTag());
		
		// Always returns true, so this layout consumes every touch that reaches it.
		setOnTouchListener(new View.OnTouchListener() {

			GestureDetector gestureDet = new GestureDetector(context,new MenuGesture());
			 
			  @Override
			  public boolean onTouch(View v, MotionEvent e) {
			    Log.d("TOUCHED","TOUCH LISTENER");
				  gestureDet.onTouchEvent(e);
			    return true;
			  }

			});
		
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// When the layout size changes (such as a screen rotation), we need to recalculate
		// the child dimensions.
		if(changed)
			calculateChildDimensions();
			
		// Place the side menu below the action bar, shifted left by its width
		// and moved right by the current slide offset. left, top, right and bottom are this
		// layout's place in its parent, while the menu is placed in this layout's own coordinates.
		int contentWidth = right - left - margin;
		// The menu's right edge sits at the offset. Example: width 1000 gives margin 200 and
		// contentWidth 800. When closed (offset 0) the menu spans -800..0, off screen; when open
		// (offset 800) it spans 0..800.
		menuView.layout(currentContentOffset - contentWidth,
				actionBar.getLayoutParams().height,
				currentContentOffset,
				bottom - top);
	}

	public ViewGroup getSideMenu() {
		return menuView;
	}
	
	/**
	 * After this method returns correct values for margin.
	 */
	private void calculateChildDimensions() {
		// The margin is 20% of the width and the menu takes the other 80%. Example: width 1080
		// gives margin 216 and a menu width of 864.
		margin = (int) (getWidth() *.2);
		actionBar.getLayoutParams().width=(actionBar.getWidth());
		actionBar.getLayoutParams().height=(actionBar.getHeight());
		menuView.getLayoutParams().width=(getWidth() - margin);
		menuView.getLayoutParams().height=(menuView.getHeight() - actionBar.getHeight());
		
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Acts only from CLOSED or OPEN. While opening or closing it returns without posting another
	 * frame.
	 */
	public void toggleMenu() {
		// Based on the Menu's current state, we will choose an action
		// and update related variables that will be used to animate
		// the user's desired change in state.
		switch (menuCurrentState) {
		// Menu is opening.
		case CLOSED:
			menuCurrentState = MenuState.OPENING;
			menuView.setVisibility(View.VISIBLE);
			// setBackground exists only from Jelly Bean on. Both drawables must be animation lists
			// for the cast below to work.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				menuIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.menu_open));
			else
				menuIcon.setBackground(activity.getResources().getDrawable(R.drawable.menu_open));
			((AnimationDrawable)menuIcon.getBackground()).start();
			menuScroller.startScroll(0, 0, getMenuWidth(), 0, menuAnimationDuration);
			break;

		// Menu is closing.
		case OPEN:
			menuCurrentState = MenuState.CLOSING;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				menuIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.menu_close));
			else
				menuIcon.setBackground(activity.getResources().getDrawable(R.drawable.menu_close));
			((AnimationDrawable)menuIcon.getBackground()).start();
			menuScroller.startScroll(currentContentOffset, 0, -currentContentOffset, 0, menuAnimationDuration);
			break;

		// Ignore if we are already opening or closing.
		default:
			return;
		}

		// Finish up, posting our animation to begin.
		menuSlideHandler.postDelayed(menuSlider, menuAnimationInterval);
	}
	
	private int getMenuWidth() {
		return menuView.getLayoutParams().width;
	}
	
	/**
	 * Moves the menu by the change since the last frame, so currentContentOffset always matches
	 * the menu's actual shift.
	 */
	public void adjustContentPosition(boolean isAnimationOngoing) {
		int scrollerOffset = menuScroller.getCurrX();
		menuView.offsetLeftAndRight(scrollerOffset - currentContentOffset);
		currentContentOffset = scrollerOffset;
		invalidate();

		// make sure we keep this animation rolling along.
		if (isAnimationOngoing)
			menuSlideHandler.postDelayed(menuSlider, menuAnimationInterval);
		else
			onMenuSlideComplete();
	}
	
	private void onMenuSlideComplete() {
		switch (menuCurrentState) {
		// Closing finished -> mark closed and hide the menu.
		case CLOSING:
			menuCurrentState = MenuState.CLOSED;
			menuView.setVisibility(View.GONE);
			menuIcon.setBackgroundResource(R.drawable.menu_close_30);

			break;

		// Opening finished -> mark open.
		case OPENING:
			menuCurrentState = MenuState.OPEN;
			menuIcon.setBackgroundResource(R.drawable.menu_open_30);
			break;

		// Do nothing if we have a finished state.
		default:
			break;
		}
	}
	
	protected class SmoothInterpolator implements Interpolator {

		public float getInterpolation(float t) {
	        // Quintic ease-out: 0 maps to 0, 0.5 to 0.96875 and 1 to 1. The slide starts fast and
	        // settles slowly.
	        return (float) Math.pow(t-1, 5) + 1.0f;
	    }
	}
	
	protected class SliderRunnable implements Runnable {
		public void run() {
			// wrapped in a Handler -- this runnable -- will execute on the UI
			// thread. so to maintain the responsiveness of our ui, we use a
			// scroller to calculate the current coordinates in the animation.
			boolean isAnimationOngoing = menuScroller.computeScrollOffset();
			adjustContentPosition(isAnimationOngoing);
		}
	}
	
	private class MenuGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean result = false;
			
			// distanceX is the movement since the previous scroll event, not since the touch went
			// down.
			if(Math.abs(distanceX) > LEFTSIDE){
				switch(menuCurrentState){
				case CLOSED:
					// Opens only on a rightward drag that began within LEFTSIDE pixels of the left
					// edge.
					if(e1.getX() < e2.getX() && ((e1.getX()) <= LEFTSIDE))
					{
						menuCurrentState = MenuState.OPENING;
						menuView.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							menuIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.menu_open));
						else
							menuIcon.setBackground(activity.getResources().getDrawable(R.drawable.menu_open));
						((AnimationDrawable)menuIcon.getBackground()).start();
						menuScroller.startScroll(0, 0, getMenuWidth(), 0, menuAnimationDuration);
					}
					break;
				case OPEN:
					// Closes only on a leftward drag that began at or right of the menu's width.
					if(e2.getX() < e1.getX() && ((e1.getX()) >= (getMenuWidth())))
					{
						menuCurrentState = MenuState.CLOSING;
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							menuIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.menu_close));
						else
							menuIcon.setBackground(activity.getResources().getDrawable(R.drawable.menu_close));
						((AnimationDrawable)menuIcon.getBackground()).start();
						menuScroller.startScroll(currentContentOffset, 0, -currentContentOffset, 0, menuAnimationDuration);
					}
					break;
				default:
					return result;
				}
				
				// Also posted when no slide started. The finished scroller then repeats its last
				// end position, and the state is left unchanged.
				menuSlideHandler.postDelayed(menuSlider, menuAnimationInterval);
				result = super.onScroll(e1, e2, distanceX, distanceY);
			}
			
			return result;
		}
		
	}
}
