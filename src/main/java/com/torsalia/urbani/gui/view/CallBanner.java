/*
 * Draggable floating banner that shows text and a connection-quality icon, can be moved within the
 * screen bounds, and on a tap hides itself and calls the navigator's gotoCall. init must run
 * before show, setConnectionQuality or any touch, since those use the views, screen size and
 * navigator it stores. Touch handling keeps the press point and the finger's offset inside the
 * banner in fields shared across the DOWN, MOVE and UP events.
 */
package com.torsalia.urbani.gui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.Navigator;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.utils.ViewUtils;
import com.facebook.network.connectionclass.ConnectionQuality;

public class CallBanner extends FrameLayout {
    private TextView textView;
    private ImageView imgConnectionState;

    private Navigator navigator;

    /**
     * Offset from the banner's top-left corner to the finger at ACTION_DOWN; it keeps the same
     * point of the banner under the finger while dragging.
     */
    private int xDelta;
    private int yDelta;
    /**
     * Raw screen point of ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private int xDown;
    private int yDown;
    private int screenWidth;
    private int screenHeight;

    @SuppressWarnings("UnusedDeclaration")
    public CallBanner(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CallBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CallBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(int screenWidth, int screenHeight, Navigator navigator, Activity activity) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.navigator = navigator;

        // These views are looked up in the activity, not inside this banner.
        this.textView = (TextView) ViewUtils.find(activity, R.id.call_banner_text);
        TextView textViewTitle = (TextView) ViewUtils.find(activity, R.id.call_banner_title);
        textViewTitle.setSelected(true);
        imgConnectionState = (ImageView) ViewUtils.find(activity, R.id.imgConnectionStateUp);
    }

    /**
     * Text is replaced only when showing, so hiding keeps the last text. The icon is refreshed
     * from the last sticky bandwidth event, if there is one, so it is current the moment the
     * banner appears.
     */
    public void show(boolean show, String text) {
        if (show) {
            textView.setText(text);
        }
        BandwidthMeasuredEvent stickyEvent = Application.getEventBus().getStickyEvent(BandwidthMeasuredEvent.class);
        if (stickyEvent != null) {
            setConnectionQuality(stickyEvent.state);
        }
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setConnectionQuality(ConnectionQuality connectionQuality) {
        // A null quality leaves the icon unchanged, and any value other than the four listed hides
        // it.
        if (connectionQuality != null) {
            switch (connectionQuality) {
                case POOR:
                    imgConnectionState.setImageResource(R.drawable.icon_connection_conference);
                    imgConnectionState.setVisibility(View.VISIBLE);
                    break;
                case MODERATE:
                    imgConnectionState.setImageResource(R.drawable.icon_connection02_conference);
                    imgConnectionState.setVisibility(View.VISIBLE);
                    break;
                case GOOD:
                case EXCELLENT:
                    imgConnectionState.setImageResource(R.drawable.icon_connection03_conference);
                    imgConnectionState.setVisibility(View.VISIBLE);
                    break;
                default:
                    imgConnectionState.setVisibility(GONE);
                    break;
            }
        }
    }

    public void setDisabled(boolean disabled) {
        // Acts only when the state actually changes: enabled and asked to disable, or disabled and
        // asked to enable. An enabled banner sits at 0.8 alpha and a disabled one at 0.5.
        if (isEnabled() == disabled) {
            setEnabled(!disabled);
            setAlpha((isEnabled()) ? 0.8f : 0.5f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets touches pass to the views beneath while the banner is disabled.
            return false;
        }

        final int action = event.getActionMasked();
        // The banner becomes fully opaque while touched and returns to 0.8 on release or cancel.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            setAlpha(0.8f);
        } else {
            setAlpha(1.0f);
        }

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xDown = x;
                yDown = y;
                xDelta = x - (int) getX();
                yDelta = y - (int) getY();
                break;
            case MotionEvent.ACTION_UP:
                // The squared distance is compared with 100, so a release within 10 px of the
                // press counts as a tap; for example, a move of 6 and 7 px gives 85 and opens the
                // call.
                double distance = Math.pow(x - xDown, 2) + Math.pow(y - yDown, 2);
                if (distance < 100) {
                    setVisibility(GONE);
                    navigator.gotoCall(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance from the finger to the banner's right and bottom edges.
                int w = getWidth() - xDelta;
                int h = getHeight() - yDelta;

                // These clamps keep the whole banner on screen; for example, a width of 200, an
                // xDelta of 50 and a 1080 px screen limit x to 50..930, so the left edge stays
                // within 0..880.
                if (x < xDelta) {
                    x = xDelta;
                }
                if (y < yDelta) {
                    y = yDelta;
                }
                if (x + w > screenWidth) {
                    x = screenWidth - w;
                }
                if (y + h > screenHeight) {
                    y = screenHeight - h;
                }

                setX(x - xDelta);
                setY(y - yDelta);
                break;
            default:
                break;
        }
        // Consuming every event, including DOWN, is what makes the later MOVE and UP events arrive
        // here.
        return true;
    }
}
