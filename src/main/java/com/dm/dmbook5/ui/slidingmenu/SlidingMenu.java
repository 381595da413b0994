/*
 * Hosts two children and slides the second over the first: a FrameLayout holding the inflated
 * menu, and the window content moved in by attachToActivity. The real state is menuShowing plus
 * contentLeft, and setContentLeft moves the content view directly with offsetLeftAndRight.
 * onLayout derives contentLeft again from menuShowing unless a drag is under way. A slide
 * animation only changes where drawChild translates the content, from animatedLeft, which
 * computeScroll advances frame by frame. Touch goes through onInterceptTouchEvent and then
 * onTouchEvent; both share the gesture fields reset in startGesture, and endDrag hands the outcome
 * back to setMenuShowing.
 */
package com.dm.dmbook5.ui.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A menu that lies behind the activity's content, on the left. Showing the menu slides the content
 * to the right until only the behind offset of it stays visible; showing the content slides it
 * back over the menu.
 *
 * <p>The open or closed state, and with it the layout of the views, changes at once when
 * showMenu, showContent or toggle is called. The slide animation is only drawn on top of that
 * state, so isMenuShowing and the position of every view are final as soon as the call returns.
 *
 * <p>Touch: while the menu is closed, a drag to the right on the content opens it, depending on
 * the touch mode above (see setTouchModeAbove). While it is open, a tap on the visible part of the
 * content closes it and a drag to the left on it slides it back.
 */
public class SlidingMenu extends ViewGroup {

	/** A drag opens the menu only when it starts near the left edge of the content. */
	private static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere on the content opens the menu. */
	private static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Width in dp, measured from the content's left edge, in which a drag can start in margin
	 * mode; the constructor converts it to pixels.
	 */
	private static final int TOUCH_MARGIN_DP = 30;
	/**
	 * Horizontal speed in dp per second above which endDrag lets the fling's direction, not the
	 * content's position, decide the state.
	 */
	private static final int MIN_FLING_VELOCITY_DP = 400;
	/**
	 * Milliseconds for a slide across the whole menu width; a shorter slide gets a proportional
	 * share of it.
	 */
	private static final int MAX_ANIMATION_DURATION = 350;

	/**
	 * Receives a call each time the menu goes from open to closed.
	 */
	public interface OnCloseListener {
		void onClose();
	}

	/**
	 * Always child 0, so the content, added later, is drawn and hit-tested above it.
	 */
	private final FrameLayout menuHolder;
	/**
	 * Null until attachToActivity; every method that touches it checks for null first.
	 */
	private View content;

	private boolean menuShowing;
	private OnCloseListener onCloseListener;

	/**
	 * Any value other than 0 or 1 makes isTouchAllowed refuse every drag on the closed content.
	 */
	private int touchModeAbove = TOUCHMODE_MARGIN;
	/**
	 * Pixels; the menu width is this view's width minus this value.
	 */
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private boolean fadeEnabled;
	private float fadeDegree;
	/**
	 * Opaque black; drawMenu changes only its alpha.
	 */
	private final Paint fadePaint = new Paint();

	/** The real left edge of the content in this view, 0 when closed and the menu width when open. */
	private int contentLeft;

	/** The drawn left edge of the content while a slide animation runs. */
	private final Scroller scroller;
	/**
	 * While true, getDrawnLeft returns animatedLeft instead of contentLeft.
	 */
	private boolean animating;
	private int animatedLeft;

	private final int touchSlop;
	private final int touchMargin;
	private final int minFlingVelocity;
	/**
	 * Obtained on the first tracked event of a gesture and recycled when the gesture ends.
	 */
	private VelocityTracker velocityTracker;
	/**
	 * tracking means the gesture may still turn into a drag; dragging means a drag has begun and
	 * the content follows the finger.
	 */
	private boolean tracking;
	private boolean dragging;
	/**
	 * Set when the finger goes down on the visible content while the menu is open, so that the
	 * touch belongs to this view.
	 */
	private boolean downOnOpenContent;
	private float downX;
	private float downY;
	/**
	 * Each move sets the content to dragStartLeft plus the finger's travel since dragStartX.
	 */
	private float dragStartX;
	private int dragStartLeft;

	public SlidingMenu(Context context) {
		super(context);
		menuHolder = new FrameLayout(context);
		// Kept invisible while closed, so its views take no touches and are not drawn under the
		// content.
		menuHolder.setVisibility(View.INVISIBLE);
		addView(menuHolder);

		// The decelerating curve makes the slide start fast and ease into its end.
		scroller = new Scroller(context, new DecelerateInterpolator());
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// At density 2, for example, the margin is 60 px and the fling threshold is 800 px per
		// second.
		touchMargin = (int) (TOUCH_MARGIN_DP * density);
		minFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * density);
		fadePaint.setColor(0xFF000000);
	}

	/**
	 * Puts the menu into the activity's window: the window's content, action bar included, is
	 * moved into this view, which takes its place. Only this window style (slideStyle 0) is used.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The decor view's first child is taken as the window content and is replaced by this view
		// at the same index.
		ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
		View windowContent = parent.getChildAt(0);

		// The content must hide the menu behind it, so it gets the window background when it has
		// none of its own.
		if (windowContent.getBackground() == null) {
			// The theme's window background is read as a resource id; 0 means the theme gives
			// none, and then nothing is set.
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			int background = a.getResourceId(0, 0);
			a.recycle();
			if (background != 0) {
				windowContent.setBackgroundResource(background);
			}
		}

		// The view must leave the decor view before setContent can add it here.
		parent.removeView(windowContent);
		parent.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContent(windowContent);
	}

	private void setContent(View view) {
		if (content != null) {
			// Removing the earlier content keeps exactly two children, the menu and the content.
			removeView(content);
		}
		content = view;
		// Added after the menu, so the content is above it.
		addView(content);
	}

	/**
	 * Inflates the layout as the menu, replacing any earlier one.
	 */
	public void setMenu(int layoutResId) {
		menuHolder.removeAllViews();
		// Inflating against menuHolder without attaching gives the menu layout params that fit a
		// FrameLayout.
		View menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, false);
		menuHolder.addView(menu);
	}

	/**
	 * @param mode 0: a drag from the left margin of the content opens the menu; 1: a drag anywhere
	 *            on it does; 2: dragging the content never opens the menu
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/**
	 * The width of the content that stays visible while the menu shows.
	 */
	public void setBehindOffsetRes(int dimenResId) {
		// The menu width depends on this offset, so a new measure and layout are needed.
		behindOffset = getResources().getDimensionPixelSize(dimenResId);
		requestLayout();
	}

	public void setShadowWidthRes(int dimenResId) {
		shadowWidth = getResources().getDimensionPixelSize(dimenResId);
		invalidate();
	}

	/**
	 * The shadow is drawn along the left edge of the content, over the menu.
	 */
	public void setShadowDrawable(int drawableResId) {
		shadowDrawable = getResources().getDrawable(drawableResId);
		invalidate();
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		invalidate();
	}

	/**
	 * @param degree how dark the menu gets when it is almost covered, from 0 (not at all) to 1
	 *            (black)
	 */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		setMenuShowing(true, true);
	}

	public void showContent() {
		setMenuShowing(false, true);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		// With animate false the state changes at once and no slide is drawn.
		setMenuShowing(!menuShowing, animate);
	}

	/**
	 * Applies the new state at once: flag, menu visibility and content position. With animate, the
	 * content is then drawn sliding from where it was drawn before to its new place.
	 */
	private void setMenuShowing(boolean show, boolean animate) {
		boolean wasShowing = menuShowing;
		// fromLeft is where the content is drawn right now, so reversing in mid-slide starts from
		// the current frame instead of jumping.
		int fromLeft = animating ? animatedLeft : contentLeft;

		menuShowing = show;
		// Ends any drag, so that the next onLayout derives contentLeft from the new state.
		dragging = false;
		menuHolder.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		int target = show ? getMenuWidth() : 0;
		setContentLeft(target);

		// A running slide is dropped; a new one starts from fromLeft if needed.
		scroller.abortAnimation();
		animating = false;
		// No slide is started before the first layout (width 0) or while detached from a window,
		// but the state is applied either way.
		if (animate && fromLeft != target && getWidth() > 0 && getWindowToken() != null) {
			int distance = target - fromLeft;
			// Duration scales with the distance: with a 600 px menu, a 300 px slide takes 350 *
			// 300 / 600 = 175 ms. The max(1, …) calls keep a zero-width menu from dividing by zero
			// and the duration above zero.
			int duration = Math.max(1, MAX_ANIMATION_DURATION * Math.abs(distance) / Math.max(1, getMenuWidth()));
			animatedLeft = fromLeft;
			animating = true;
			// The scroller's x runs from fromLeft to target, and computeScroll copies it into
			// animatedLeft on each frame.
			scroller.startScroll(fromLeft, 0, distance, 0, duration);
			ViewCompat.postInvalidateOnAnimation(this);
		}
		invalidate();

		// The listener runs after the state and position are updated, and only for an
		// open-to-closed change, never when the menu was already closed.
		if (wasShowing && !show && onCloseListener != null) {
			onCloseListener.onClose();
		}
	}

	private int getMenuWidth() {
		// For example, a width of 720 and an offset of 120 give 600; the result is clamped at 0
		// when the offset is larger than the width.
		return Math.max(0, getWidth() - behindOffset);
	}

	private void setContentLeft(int left) {
		contentLeft = left;
		// Shifts the laid-out view without a layout pass, to the same place, margin included, that
		// onLayout would give it.
		if (content != null && content.getLeft() != left + getLeftMargin(content)) {
			content.offsetLeftAndRight(left + getLeftMargin(content) - content.getLeft());
		}
		invalidate();
	}

	private static int getLeftMargin(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).leftMargin : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes the size its parent offers, with no content-based size of its own.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);

		int menuWidth = Math.max(0, width - behindOffset);
		menuHolder.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		if (content != null) {
			// The cast holds because checkLayoutParams makes addView convert any other params into
			// MarginLayoutParams.
			MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
			// The content gets the full width minus its margins, not the menu width, and covers
			// the menu when closed.
			int w = Math.max(0, width - lp.leftMargin - lp.rightMargin);
			int h = Math.max(0, height - lp.topMargin - lp.bottomMargin);
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - behindOffset);
		// The menu always sits at the left edge; only the content moves.
		menuHolder.layout(0, 0, menuWidth, height);

		// A new size (e.g. after rotation) moves an open content to the new menu width.
		if (!dragging) {
			contentLeft = menuShowing ? menuWidth : 0;
		}
		if (content != null) {
			MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
			// The margin is added as in setContentLeft, so both place the content identically.
			int left = contentLeft + lp.leftMargin;
			content.layout(left, lp.topMargin, left + content.getMeasuredWidth(),
					lp.topMargin + content.getMeasuredHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (animating) {
			// Each frame reads the scroller's next x and posts another frame; once the scroller
			// has finished, one more redraw draws the content at contentLeft.
			if (scroller.computeScrollOffset()) {
				animatedLeft = scroller.getCurrX();
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				animating = false;
				invalidate();
			}
		}
	}

	/** Where the left edge of the content is drawn. */
	private int getDrawnLeft() {
		return animating ? animatedLeft : contentLeft;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// ViewGroup draws only visible children, so this branch runs only while the menu is
		// visible.
		if (child == menuHolder) {
			return drawMenu(canvas, drawingTime);
		}
		if (child != content) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int drawnLeft = getDrawnLeft();
		// While the close animation runs, the menu is already invisible but still uncovered.
		boolean more = false;
		// When the menu is invisible but still uncovered during a closing slide, it is drawn here
		// by hand, just before the content.
		if (menuHolder.getVisibility() != View.VISIBLE && drawnLeft > 0) {
			more = drawMenu(canvas, drawingTime);
		}
		// The shadow fills the strip of menu just left of the drawn edge of the content.
		if (shadowDrawable != null && shadowWidth > 0 && drawnLeft > 0) {
			shadowDrawable.setBounds(drawnLeft - shadowWidth, 0, drawnLeft, getHeight());
			shadowDrawable.draw(canvas);
		}
		int save = canvas.save();
		// The content is laid out at contentLeft, so translating by the difference draws it at the
		// animated place; for example, contentLeft 600 and animatedLeft 450 shift it 150 px to the
		// left.
		canvas.translate(drawnLeft - contentLeft, 0);
		more |= super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return more;
	}

	/**
	 * Draws the menu, darkened by the fade degree in proportion to how much of it the content still
	 * covers.
	 */
	private boolean drawMenu(Canvas canvas, long drawingTime) {
		boolean more = super.drawChild(canvas, menuHolder, drawingTime);
		int menuWidth = menuHolder.getWidth();
		if (fadeEnabled && fadeDegree > 0 && menuWidth > 0) {
			// open is the uncovered share of the menu: at 300 of 600 px it is 0.5, so a degree of
			// 0.8 gives an alpha of (int) (0.8 * 0.5 * 255) = 102.
			float open = Math.min(1f, Math.max(0f, getDrawnLeft() / (float) menuWidth));
			int alpha = (int) (fadeDegree * (1f - open) * 255);
			if (alpha > 0) {
				fadePaint.setAlpha(alpha);
				// Only the uncovered part is darkened; the rest lies under the content.
				canvas.drawRect(0, 0, Math.min(getDrawnLeft(), menuWidth), getHeight(), fadePaint);
			}
		}
		return more;
	}

	/**
	 * Whether a gesture starting at x may move the content.
	 */
	private boolean isTouchAllowed(float x) {
		if (menuShowing) {
			// While open, only a touch on the visible content, right of contentLeft, may move it;
			// touches on the menu go to the menu's views.
			return x >= contentLeft;
		}
		switch (touchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// The closed content sits at 0, so with a 60 px margin only a down at x 0 to 60 can
			// start a drag.
			return x >= contentLeft && x <= contentLeft + touchMargin;
		default:
			return false;
		}
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		if (animating) {
			// A new touch ends the slide animation; the content is drawn at its real place.
			scroller.abortAnimation();
			animating = false;
			invalidate();
		}
		// Later cleared by startDragIfNeeded if the move turns vertical or goes the wrong way.
		tracking = content != null && isTouchAllowed(downX);
		downOnOpenContent = menuShowing && downX >= contentLeft;
		// Drops any movements left from an earlier gesture whose tracker was not released.
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}

	/**
	 * Starts a drag once the finger has moved far enough sideways, towards the menu when it is
	 * closed and away from it when it is open.
	 */
	private boolean startDragIfNeeded(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// The move must pass the slop sideways and be more horizontal than vertical; with a slop
		// of 16, for example, dx 20 and dy 5 qualify.
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			if ((menuShowing && dx < 0) || (!menuShowing && dx > 0)) {
				dragging = true;
				dragStartX = ev.getX();
				dragStartLeft = contentLeft;
				// The menu becomes visible as soon as the drag could uncover it.
				menuHolder.setVisibility(View.VISIBLE);
				if (getParent() != null) {
					// Keeps ancestors from intercepting the rest of the gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
			// A sideways move in the wrong direction ends tracking for the rest of this gesture.
			tracking = false;
		} else if (Math.abs(dy) > touchSlop) {
			// A vertical scroll belongs to the content.
			tracking = false;
		}
		return false;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	/**
	 * Ends a drag: a fling or, without one, the nearer side decides whether the menu stays open.
	 */
	private void endDrag() {
		boolean open;
		float velocity = 0;
		if (velocityTracker != null) {
			// Pixels per second, the unit minFlingVelocity is in.
			velocityTracker.computeCurrentVelocity(1000);
			velocity = velocityTracker.getXVelocity();
		}
		if (velocity > minFlingVelocity) {
			open = true;
		} else if (velocity < -minFlingVelocity) {
			open = false;
		} else {
			// Without a fling, on a 600 px menu, stopping at 301 opens it and stopping at 300
			// closes it.
			open = contentLeft > getMenuWidth() / 2;
		}
		dragging = false;
		// Not animating now, so the slide starts where the drag left the content. Ending in the
		// state it started from reports no close.
		setMenuShowing(open, true);
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Masking drops the pointer index bits from the action.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			trackVelocity(ev);
			// While the menu shows, the content only closes it; its own views get no touch.
			return downOnOpenContent;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (dragging) {
				return true;
			}
			// Returning true takes the gesture from the child, which receives a cancel; later
			// events then come to onTouchEvent.
			return tracking && startDragIfNeeded(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			dragging = false;
			releaseVelocityTracker();
			return false;
		default:
			// Other actions, such as a second pointer, are intercepted only during a drag.
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Reaches here when no child took the touch, or when it was intercepted.
			startGesture(ev);
			trackVelocity(ev);
			// The down must be claimed here for this view to receive the rest of the gesture.
			return tracking || downOnOpenContent;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			// Reached when this view took the down itself, so the drag check is done here as well
			// as in the intercept.
			if (!dragging && tracking) {
				startDragIfNeeded(ev);
			}
			if (dragging) {
				// For example, a drag begun at contentLeft 0 with the finger at 40, and the finger
				// now at 190, gives a left of 150, which is then clamped to 0 through the menu
				// width.
				int left = dragStartLeft + (int) (ev.getX() - dragStartX);
				left = Math.max(0, Math.min(getMenuWidth(), left));
				setContentLeft(left);
			}
			return true;
		case MotionEvent.ACTION_UP:
			trackVelocity(ev);
			if (dragging) {
				endDrag();
			} else if (downOnOpenContent && menuShowing) {
				// A tap on the visible part of the content closes the menu.
				showContent();
			}
			tracking = false;
			downOnOpenContent = false;
			releaseVelocityTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag still settles the menu open or closed.
			if (dragging) {
				endDrag();
			}
			tracking = false;
			downOnOpenContent = false;
			releaseVelocityTracker();
			return true;
		default:
			// Claims every other action so the gesture keeps coming here.
			return true;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Every child gets MarginLayoutParams, which onMeasure and onLayout cast to.
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
