/*
 * Keeps a name for the latest touch gesture in the static lastGesture field. Scrolls set it to
 * "scroll", fast horizontal flings set a direction, and most other events clear it.
 */
package com.obsavio.voxwav;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener
{
	static String lastGesture = "";

	@Override
	public boolean onDown(MotionEvent e)
	{
		lastGesture = e.toString();
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		lastGesture = "";
		// The speed must exceed 1500 in magnitude. Slower or vertical flings leave the name empty
		// but still consume the event.
		if (velocityX < -1500)
		{
			lastGesture = "FlingLeft";
		}
		else if (velocityX > 1500)
		{
			lastGesture = "FlingRight";
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		lastGesture = "";
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		lastGesture = "scroll";
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		lastGesture = "";
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		lastGesture = "";
		return true;
	}
}
