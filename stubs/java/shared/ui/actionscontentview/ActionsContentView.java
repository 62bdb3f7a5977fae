// Stand-in for the ActionsContentView sliding side-menu library (shared.ui.actionscontentview; only its BuildConfig is in the tree).
package shared.ui.actionscontentview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A side menu under sliding content. It holds exactly two children from its layout: the first is
 * the actions (menu), laid out at the left edge, as wide as its layout_width when that is a size
 * and 80% of this view otherwise; the second is the content, laid out over the whole view and
 * slid right by the menu's width while the actions are shown.
 * <p>
 * The listener hears onContentStateInAction when a slide starts and onContentStateChanged when a
 * slide settles in the other state. With swiping enabled, a drag from the left edge opens the
 * menu and a drag to the left closes it; a tap on the visible part of the content closes it too.
 * Removed actions are hidden and cannot be shown until reShowActions.
 */
public class ActionsContentView extends ViewGroup {

    public interface OnActionsContentListener {
        void onContentStateChanged(ActionsContentView v, boolean isContentShown);

        void onContentStateInAction(ActionsContentView v, boolean isContentShowing);
    }

    private static final long SLIDE_DURATION = 250;
    private static final float DEFAULT_ACTIONS_SHARE = 0.8f;
    private static final int EDGE_DP = 20;

    private final int touchSlop;
    private final int edgeSize;
    private OnActionsContentListener listener;
    private boolean swipingEnabled = true;
    private boolean actionsRemoved;
    private int actionsWidth;
    /** 0 with the content shown, 1 with the actions shown, in between while sliding. */
    private float openness;
    private boolean reportedContentShown = true;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    private float dragStartOpenness;
    private boolean dragging;

    public ActionsContentView(Context context) {
        this(context, null);
    }

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = (int) (EDGE_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() != 2) {
            throw new IllegalStateException("ActionsContentView needs two children: the actions, then the content");
        }
        applyOpenness();
    }

    public void setOnActionsContentListener(OnActionsContentListener listener) {
        this.listener = listener;
    }

    public boolean isSwipingEnabled() {
        return swipingEnabled;
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /** True while any part of the actions is visible. */
    public boolean isActionsShown() {
        return openness > 0;
    }

    public void showActions() {
        if (!actionsRemoved) {
            slideTo(1);
        }
    }

    public void showContent() {
        slideTo(0);
    }

    public void toggleActions() {
        if (isActionsShown()) {
            showContent();
        } else {
            showActions();
        }
    }

    /** Shows the content at once and hides the actions until reShowActions. */
    public void removeActions() {
        actionsRemoved = true;
        stopSlide();
        openness = 0;
        applyOpenness();
        settle();
    }

    public void reShowActions() {
        actionsRemoved = false;
        applyOpenness();
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    private View actions() {
        return getChildAt(0);
    }

    private View content() {
        return getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wanted = actions().getLayoutParams().width;
        actionsWidth = wanted > 0 ? Math.min(wanted, width) : (int) (width * DEFAULT_ACTIONS_SHARE);
        actions().measure(MeasureSpec.makeMeasureSpec(actionsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        content().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        actions().layout(0, 0, actionsWidth, b - t);
        content().layout(0, 0, r - l, b - t);
        applyOpenness();
    }

    private void applyOpenness() {
        content().setTranslationX(openness * actionsWidth);
        int visibility = actionsRemoved ? GONE : openness > 0 ? VISIBLE : INVISIBLE;
        if (actions().getVisibility() != visibility) {
            actions().setVisibility(visibility);
        }
    }

    private void slideTo(float target) {
        stopSlide();
        if (openness == target) {
            settle();
            return;
        }
        if (listener != null) {
            listener.onContentStateInAction(this, target == 0);
        }
        final ValueAnimator slide = ValueAnimator.ofFloat(openness, target);
        slide.setDuration((long) (SLIDE_DURATION * Math.abs(target - openness)));
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openness = (Float) animation.getAnimatedValue();
                applyOpenness();
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && animator == slide) {
                    animator = null;
                    settle();
                }
            }
        });
        animator = slide;
        slide.start();
    }

    private void stopSlide() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /** Reports the state once the slide is over, if it differs from the last one reported. */
    private void settle() {
        boolean contentShown = openness == 0;
        if (contentShown != reportedContentShown) {
            reportedContentShown = contentShown;
            if (listener != null) {
                listener.onContentStateChanged(this, contentShown);
            }
        }
    }

    /** True for a touch on the part of the content left visible beside the actions. */
    private boolean onVisibleContent(float x) {
        return openness > 0 && x >= openness * actionsWidth;
    }

    private boolean startsDrag(float x, float y) {
        float dx = x - downX;
        float dy = y - downY;
        if (!swipingEnabled || actionsRemoved || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean opening = dx > 0 && openness < 1 && (openness > 0 || downX < edgeSize);
        boolean closing = dx < 0 && openness > 0;
        if (opening || closing) {
            stopSlide();
            dragging = true;
            dragStartOpenness = openness;
            downX = x;
            if (listener != null) {
                listener.onContentStateInAction(this, closing);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return onVisibleContent(downX);
            case MotionEvent.ACTION_MOVE:
                return dragging || startsDrag(ev.getX(), ev.getY());
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return onVisibleContent(downX) || (swipingEnabled && !actionsRemoved && downX < edgeSize);
            case MotionEvent.ACTION_MOVE:
                if (dragging || startsDrag(ev.getX(), ev.getY())) {
                    float moved = actionsWidth > 0 ? (ev.getX() - downX) / actionsWidth : 0;
                    openness = Math.max(0f, Math.min(1f, dragStartOpenness + moved));
                    applyOpenness();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    slideTo(openness > 0.5f ? 1 : 0);
                } else if (onVisibleContent(ev.getX())) {
                    showContent();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(openness > 0.5f ? 1 : 0);
                }
                return true;
            default:
                return true;
        }
    }
}
