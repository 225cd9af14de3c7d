/*
 * Draggable round button placed in the activity's window through WindowManager. When docked it
 * sits on the left or right edge with half of it off screen. Construction posts addToWindow to the
 * decor view. That method reads the window size, any landscape cutout inset and the position saved
 * in shared preferences, then adds the view. Touch handling drags the button by the finger's raw
 * offset. On release an animation snaps it to the nearer edge, then the position is saved and the
 * UpdateViewListener is notified. isRemoved guards every layout update after removeFromWindow,
 * since the window manager no longer holds the view.
 */
package com.wa.sdk.wa;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.common.utils.WAUiUtils;

public class FloatingButton extends AppCompatButton implements View.OnTouchListener {

    /**
     * Shown while the button is touched, and at attach time when the floating panel is open.
     */
    private Drawable normalBackground;
    /**
     * Shown while the button rests against an edge.
     */
    private Drawable edgeBackground;
    private int screenWidth;
    private int screenHeight;
    /**
     * Raw screen coordinates of ACTION_DOWN, the reference for the 5-pixel drag threshold and for
     * drag offsets.
     */
    private float touchDownRawX = 0.0F;
    private float touchDownRawY = 0.0F;
    /**
     * layoutParams position at ACTION_DOWN. The drag position is this plus the finger offset.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Half the button size in pixels. The edge positions use it so that half the button hangs off
     * screen.
     */
    private int halfSize;
    private int leftEdgeX;
    private int rightEdgeX;
    /**
     * Landscape cutout inset on the left for ROTATION_90 or on the right for ROTATION_270. It
     * stays 0 when there is no cutout or the activity is in portrait.
     */
    private int safeInset;
    private WASharedPrefHelper prefHelper;
    /**
     * True from ACTION_DOWN until the finger first moves past the threshold, and false from then
     * on.
     */
    private boolean isDragging = false;
    private UpdateViewListener updateListener;
    private boolean isLandscape;
    private boolean isRemoved;

    public void removeFromWindow() {
        try {
            // Removes the view synchronously. The flag is set only on success, so after a failure
            // the pending callbacks still act on the view.
            windowManager.removeViewImmediate(this);
            isRemoved = true;
        } catch (Exception e) {
            LogUtil.w(LogTags.TAG, "FloatingButton", "remove view fail, error:" + LogUtil.getStackTrace(e));
        }
    }

    public static FloatingButton create(
            Activity activity,
            int normalIconId,
            int edgeIconId,
            int buttonSizeId,
            OnClickListener clickListener,
            UpdateViewListener listener) {

        FloatingButton button = new FloatingButton(
                activity, normalIconId, edgeIconId, buttonSizeId);
        button.setUpdateViewListener(listener);
        button.setOnClickListener(clickListener);
        return button;
    }

    private FloatingButton(@NonNull Context context, int normalIconId, int edgeIconId, int buttonSizeId) {
        super(context);

        // When the activity is no longer alive, setup is skipped and the button is never attached.
        if (!WAUiUtils.isActivityAlive(context)) {
            return;
        }
        initButton(context, normalIconId, edgeIconId, buttonSizeId);
    }

    private void initButton(Context context, int normalIconId, int edgeIconId, int buttonSizeId) {
        int size = getResources().getDimensionPixelSize(buttonSizeId);
        // For example, a size of 120 px gives halfSize 60, leftEdgeX -60 and, on a 1080 px wide
        // window, rightEdgeX 1020.
        halfSize = size / 2;
        normalBackground = ContextCompat.getDrawable(context, normalIconId);
        edgeBackground = ContextCompat.getDrawable(context, edgeIconId);
        setBackground(normalBackground);
        setOnTouchListener(this);

        // The context must be an Activity, which create always passes.
        Activity activity = (Activity) context;
        prefHelper = WASharedPrefHelper.newInstance(context.getApplicationContext(), "wa_sdk_config");

        View decorView = activity.getWindow().getDecorView();
        isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Attaching is posted to the decor view, so the window width and height are read later
        // rather than during construction.
        decorView.post(() -> addToWindow(activity, decorView, size));
    }

    /**
     * Clamps the requested point and then snaps x to the nearer edge by comparing it with half the
     * width. For example, on a 1080 px window x 700 goes to rightEdgeX. The result is not saved to
     * preferences.
     */
    public void updatePosition(int x, int y) {
        if (isRemoved) {
            LogUtil.w(LogTags.TAG, "FloatingButton", "无需更新刘海屏适配 update, mIsRemove:" + isRemoved);
            return;
        }

        int[] position = clampPosition(x, y);
        layoutParams.x = position[0] > screenWidth / 2 ? rightEdgeX : leftEdgeX;
        layoutParams.y = position[1];
        windowManager.updateViewLayout(this, layoutParams);
    }

    private int[] computeInitialPosition() {
        int top = screenHeight / 2 - halfSize;
        // Defaults to the left edge at vertical centre when nothing has been saved yet.
        int rememberX = prefHelper.getInt("sp_key_floating_web_x", -halfSize);
        int rememberY = prefHelper.getInt("sp_key_floating_web_y", top);
        boolean isShowFull = FloatingWebManager.floatingShown;
        // The saved x only chooses a side. halfSize is added while the floating panel is shown, so
        // the left edge becomes 0.
        int initX = (rememberX > screenWidth / 2 ? rightEdgeX : leftEdgeX) + (isShowFull ? halfSize : 0);
        int initY;
        if (rememberY < 0) {
            initY = 0;
        } else {
            // The button stays inside the window vertically. For example, with height 1920 and
            // halfSize 60, a saved y of 1900 becomes 1860, or 1800 while the panel is shown.
            initY = Math.min(rememberY, screenHeight - halfSize - (isShowFull ? halfSize : 0));
        }
        int[] result = new int[]{initX, initY};
        LogUtil.v(LogTags.TAG,"FloatingButton", getContext() + ", 起点, x:" + result[0] + ", y:" + result[1] +
                ", Activity width:" + screenWidth + ", height:" + screenHeight +
                ", remember x:" + rememberX + ", y:" + rememberY +
                ", isShowFull:" + isShowFull);
        return result;
    }

    private void addToWindow(Activity activity, View decorView, int size) {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        if (isLandscape) {
            DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                int left = displayCutout.getSafeInsetLeft();
                int top = displayCutout.getSafeInsetTop();
                int right = displayCutout.getSafeInsetRight();
                int bottom = displayCutout.getSafeInsetBottom();
                int rotation = windowManager.getDefaultDisplay().getRotation();
                // Only the cutout side the button can dock against is kept. Other rotations leave
                // safeInset unchanged.
                if (rotation == Surface.ROTATION_90) {
                    safeInset = left;
                } else if (rotation == Surface.ROTATION_270) {
                    safeInset = right;
                }

                LogUtil.v(LogTags.TAG, "FloatingButton", activity + ", 刘海屏 Rotation(1-l,3-r):" + rotation + ", SafeSize：" + safeInset +
                        ", left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);
            }
        }

        screenWidth = decorView.getWidth();
        screenHeight = decorView.getHeight();
        leftEdgeX = -halfSize;
        rightEdgeX = screenWidth - halfSize;
        int[] initialPosition = computeInitialPosition();

        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.width = size;
        layoutParams.height = size;
        layoutParams.x = initialPosition[0];
        layoutParams.y = initialPosition[1];
        // The window is not focusable, so key input stays with the activity. No-limits layout lets
        // x go negative, so half the button can sit off screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;
        // With a top-left gravity, x and y are plain pixel offsets from the window's top-left
        // corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        setBackground(FloatingWebManager.floatingShown ? normalBackground : edgeBackground);
        windowManager.addView(FloatingButton.this, layoutParams);
        // Applies any cutout shift right after the view has been added.
        adjustForDisplayCutout(0);
    }

    /**
     * Shifts the button away from a landscape cutout using horizontalMargin. The window manager
     * reads that margin as a fraction of the container width. The rotation is read again when the
     * delayed task runs, because the device may have turned in the meantime.
     */
    public void adjustForDisplayCutout(int delay) {
        if (!isLandscape || safeInset == 0) {
            LogUtil.v(LogTags.TAG, "FloatingButton", "无需更新刘海屏适配" + ", mIsLandscape:" + isLandscape + ", mSafeSize:" + safeInset);
            return;
        }

        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRemoved) {
                    LogUtil.w(LogTags.TAG, "FloatingButton", "无需更新刘海屏适配, mIsRemove:" + isRemoved);
                    return;
                }

                int rotation = windowManager.getDefaultDisplay().getRotation();
                // Only ROTATION_90 gets a shift. For example, an inset of 80 on a 2340 px wide
                // window gives a margin of about -0.034; other rotations reset it to 0.
                float horizontalMargin = rotation == Surface.ROTATION_90 ? -1.0F * safeInset / screenWidth : 0.0F;
                layoutParams.horizontalMargin = horizontalMargin;
                windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                LogUtil.v(LogTags.TAG, "FloatingButton", hashCode() + ", 更新刘海屏适配 horizontalMargin:" + layoutParams.horizontalMargin + ", rotation:" + rotation);
            }
        }, delay);
    }

    /**
     * Negative x is limited to leftEdgeX and other x to rightEdgeX, so x -100 becomes -60 when
     * halfSize is 60. y is held between 0 and screenHeight - halfSize.
     */
    private int[] clampPosition(int x, int y) {
        int tempX;
        if (x < 0) {
            tempX = Math.max(leftEdgeX, x);
        } else {
            tempX = Math.min(rightEdgeX, x);
        }

        int tempY;
        if (y < 0) {
            tempY = 0;
        } else {
            tempY = Math.min(screenHeight - halfSize, y);
        }

        if (x != tempX || y != tempY) {
            LogUtil.v(LogTags.TAG, "FloatingButton", hashCode() + " need fix, source x:" + x + ", y:" + y + ", target x:" + tempX + ", y:" + tempY);
        }

        return new int[]{tempX, tempY};
    }

    private void onMoveAnimationUpdate(boolean needMoveY, int fromY, int clampedY, int tempX, ValueAnimator update) {
        // A frame may still come after the button left the window, which no longer accepts it.
        if (isRemoved) {
            return;
        }
        layoutParams.x = Math.round((Float) update.getAnimatedValue());
        if (needMoveY) {
            // y moves with the same fraction of the run as x, and ends on clampedY. Example: fromY
            // -40 and clampedY 0 give y -20 halfway.
            float dY = ((float) (clampedY - fromY) * update.getAnimatedFraction());
            layoutParams.y = (int) (fromY + dY);
        }
        windowManager.updateViewLayout(FloatingButton.this, layoutParams);

        // The animator's last frame yields the end value tempX, which is when the final position
        // is saved and reported.
        if ((Float) update.getAnimatedValue() == tempX) {
            LogUtil.v(LogTags.TAG, "FloatingButton", hashCode() + " move finish, moveX:" + tempX);
            savePositionAndNotify();
        }
    }

    /**
     * Switches to the docked icon and saves the position under the keys that
     * computeInitialPosition reads on the next attach.
     */
    private void savePositionAndNotify() {
        setBackground(edgeBackground);
        int x = layoutParams.x;
        int y = layoutParams.y;
        prefHelper.saveInt("sp_key_floating_web_x", x);
        prefHelper.saveInt("sp_key_floating_web_y", y);
        if (updateListener != null) {
            updateListener.onPositionChanged(x, y);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isConsumed = false;
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownRawX = event.getRawX();
                    touchDownRawY = event.getRawY();
                    dragStartX = layoutParams.x;
                    dragStartY = layoutParams.y;
                    // Marks a new gesture that has not yet moved past the threshold.
                    isDragging = true;
                    setBackground(normalBackground);
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean smallMoveX = Math.abs(event.getRawX() - touchDownRawX) < 5.0F;
                    boolean smallMoveY = Math.abs(event.getRawY() - touchDownRawY) < 5.0F;
                    // Moves under 5 px on both axes before the first real drag are consumed
                    // without moving the button, so a shaky tap stays a tap.
                    if (isDragging && smallMoveX && smallMoveY) {
                        return true;
                    }

                    // After the threshold is crossed once, later moves follow the finger even if
                    // it comes back near the start point.
                    isDragging = false;
                    int dx = (int) (event.getRawX() - touchDownRawX);
                    int dy = (int) (event.getRawY() - touchDownRawY);
                    // For example, a button at (-60, 400) touched at (500, 800) and moved to (620,
                    // 850) goes to (60, 450).
                    layoutParams.x = dragStartX + dx;
                    layoutParams.y = dragStartY + dy;
                    windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                    isConsumed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    boolean bigMoveX = Math.abs(event.getRawX() - touchDownRawX) > 5.0F;
                    boolean bigMoveY = Math.abs(event.getRawY() - touchDownRawY) > 5.0F;
                    // Snap to the nearest horizontal edge and keep the button inside the screen vertically
                    int tempX = layoutParams.x > screenWidth / 2 ? rightEdgeX : leftEdgeX;
                    int tempY;
                    int y = layoutParams.y;
                    if (y < 0) {
                        tempY = 0;
                    } else {
                        tempY = Math.min(y, screenHeight - halfSize);
                    }
                    int fromX = layoutParams.x;
                    boolean yChanged = layoutParams.y != tempY;
                    boolean totalChanged = fromX != tempX || yChanged;
                    // When the button is already docked in bounds, it saves at once without
                    // animating.
                    if (!totalChanged) {
                        savePositionAndNotify();
                    } else {
                        // x slides to the edge over 250 ms, and y moves along with it only if it
                        // was out of bounds.
                        ValueAnimator anim = ValueAnimator.ofFloat(fromX, tempX).setDuration(
                                250);
                        int fromY = layoutParams.y, finalY = tempY;
                        anim.addUpdateListener(it -> onMoveAnimationUpdate(yChanged, fromY, finalY, tempX, it));
                        anim.start();
                    }
                    // A release within 5 px of the press returns false, so the view's normal click
                    // handling still reports a tap to the OnClickListener.
                    isConsumed = bigMoveX || bigMoveY;
                    break;
            }
        } catch (Exception e) {
            LogUtil.w(LogTags.TAG, "FloatingButton onTouch Error:" + e);
        }

        return isConsumed;
    }

    public void setUpdateViewListener(UpdateViewListener updateViewListener) {
        this.updateListener = updateViewListener;
    }

    public interface UpdateViewListener {
        void onPositionChanged(int x, int y);
    }
}
