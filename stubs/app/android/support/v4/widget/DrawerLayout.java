/*
 * Stand-in for the Android support library's DrawerLayout, which these registries don't serve:
 * a FrameLayout whose child with layout_gravity "start" is the drawer, drawn over the content
 * while open and hidden while closed.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;
    private View drawer;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity == Gravity.START) {
                drawer = child;
                drawer.setVisibility(GONE);
            }
        }
    }

    public void setDrawerListener(DrawerListener drawerListener) {
        listener = drawerListener;
    }

    public boolean isDrawerOpen(int gravity) {
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    /**
     * The gravity argument is ignored and the listener is told at once, unlike the library, which
     * opens the drawer at that gravity, animating, and reports once settled.
     */
    public void openDrawer(int gravity) {
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        if (listener != null) listener.onDrawerOpened(drawer);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(drawer);
    }

    public void closeDrawer(View drawerView) {
        drawerView.setVisibility(GONE);
        if (listener != null) listener.onDrawerClosed(drawerView);
    }
}
