/*
 * ViewPager with swiping off by default. While swipeable is false, both touch hooks return false,
 * so the pager neither intercepts nor consumes touches and leaves them to its children.
 * setSwipeable(true) restores normal ViewPager paging.
 */
package caldavex.Modiinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipeable;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.swipeable = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(this.swipeable) {
            return super.onInterceptTouchEvent(event);
        }else{
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.swipeable) {
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
