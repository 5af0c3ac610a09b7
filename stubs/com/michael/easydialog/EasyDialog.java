/*
 * Small replacement for a tooltip dialog library: a full-window Dialog holding a bubble (the given
 * layout on the given background colour, with a small arrow) placed below (gravity 1) or above
 * (gravity 0) the view it is attached to. A touch outside the bubble dismisses it when set so. The
 * translation (direction 0 = x, 1 = y) and alpha animations given are played on the bubble on show
 * and dismiss; the outside colour is the window background. Written from this project's calls; not
 * the library.
 */
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class EasyDialog {

	private static final int GRAVITY_TOP = 0;

	private final Dialog dialog;
	private final FrameLayout root;
	private final LinearLayout tip;
	private final FrameLayout bubble;
	private final Arrow arrow;
	private final GradientDrawable bubbleBackground = new GradientDrawable();
	private final int arrowSize;

	private View attachedView;
	private int gravity = 1;
	private boolean touchOutsideDismiss = true;
	private boolean matchParent = true;
	private int marginLeft;
	private int marginRight;
	private int outsideColor = Color.TRANSPARENT;
	private Animator translationShow;
	private Animator alphaShow;
	private Animator translationDismiss;
	private Animator alphaDismiss;
	private boolean dismissing;

	public EasyDialog(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		arrowSize = (int) (12 * density);
		bubbleBackground.setCornerRadius(6 * density);
		bubbleBackground.setColor(Color.WHITE);

		root = new FrameLayout(context);
		tip = new LinearLayout(context);
		tip.setOrientation(LinearLayout.VERTICAL);
		tip.setClickable(true);
		bubble = new FrameLayout(context);
		bubble.setBackground(bubbleBackground);
		arrow = new Arrow(context);
		root.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (touchOutsideDismiss) {
					dismiss();
				}
			}
		});

		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public EasyDialog setLayout(View layout) {
		bubble.removeAllViews();
		bubble.addView(layout);
		return this;
	}

	public EasyDialog setBackgroundColor(int color) {
		bubbleBackground.setColor(color);
		arrow.paint.setColor(color);
		return this;
	}

	public EasyDialog setLocationByAttachedView(View view) {
		attachedView = view;
		return this;
	}

	public EasyDialog setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
		this.touchOutsideDismiss = touchOutsideDismiss;
		return this;
	}

	public EasyDialog setMatchParent(boolean matchParent) {
		this.matchParent = matchParent;
		return this;
	}

	public EasyDialog setMarginLeftAndRight(int left, int right) {
		marginLeft = left;
		marginRight = right;
		return this;
	}

	public EasyDialog setOutsideColor(int color) {
		outsideColor = color;
		return this;
	}

	public EasyDialog setAnimationTranslationShow(int direction, int duration, float... values) {
		translationShow = translation(direction, duration, values);
		return this;
	}

	public EasyDialog setAnimationAlphaShow(int duration, float... values) {
		alphaShow = ObjectAnimator.ofFloat(tip, "alpha", values).setDuration(duration);
		return this;
	}

	public EasyDialog setAnimationTranslationDismiss(int direction, int duration, float... values) {
		translationDismiss = translation(direction, duration, values);
		return this;
	}

	public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
		alphaDismiss = ObjectAnimator.ofFloat(tip, "alpha", values).setDuration(duration);
		return this;
	}

	public EasyDialog show() {
		tip.removeAllViews();
		// Any gravity value other than 0 puts the bubble below the view in this stub, with the
		// arrow on top, unlike the library, which can also place the bubble to the left or right
		// of the view.
		arrow.pointsUp = gravity != GRAVITY_TOP;
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
				matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (arrow.pointsUp) {
			tip.addView(arrow, arrowParams);
			tip.addView(bubble, bubbleParams);
		} else {
			tip.addView(bubble, bubbleParams);
			tip.addView(arrow, arrowParams);
		}
		FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) tip.getLayoutParams();
		tipParams.width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		tipParams.leftMargin = marginLeft;
		tipParams.rightMargin = marginRight;
		tip.setLayoutParams(tipParams);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				place();
			}
		});
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(outsideColor));
		dialog.show();
		play(translationShow, alphaShow, null);
		return this;
	}

	/** Puts the bubble next to the attached view, its arrow at the view's centre. */
	private void place() {
		int[] rootAt = new int[2];
		int[] viewAt = new int[2];
		root.getLocationOnScreen(rootAt);
		attachedView.getLocationOnScreen(viewAt);
		int viewX = viewAt[0] - rootAt[0];
		int viewY = viewAt[1] - rootAt[1];
		int centre = viewX + attachedView.getWidth() / 2;
		FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) tip.getLayoutParams();
		if (!matchParent) {
			int left = centre - tip.getWidth() / 2;
			left = Math.min(left, root.getWidth() - marginRight - tip.getWidth());
			tipParams.leftMargin = Math.max(left, marginLeft);
		}
		tipParams.topMargin = gravity == GRAVITY_TOP ? viewY - tip.getHeight() : viewY + attachedView.getHeight();
		tip.setLayoutParams(tipParams);
		LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		arrowParams.leftMargin = Math.max(0, centre - tipParams.leftMargin - arrowSize / 2);
		arrow.setLayoutParams(arrowParams);
	}

	/**
	 * This is private in the stub, so the bubble closes only on an outside touch, unlike the
	 * library, whose dismiss() can be called from outside.
	 */
	private void dismiss() {
		if (dismissing) {
			return;
		}
		dismissing = true;
		play(translationDismiss, alphaDismiss, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dialog.dismiss();
			}
		});
	}

	private Animator translation(int direction, int duration, float... values) {
		return ObjectAnimator.ofFloat(tip, direction == 0 ? "translationX" : "translationY", values).setDuration(duration);
	}

	private void play(Animator translation, Animator alpha, AnimatorListenerAdapter end) {
		List<Animator> animators = new ArrayList<>();
		if (translation != null) {
			animators.add(translation);
		}
		if (alpha != null) {
			animators.add(alpha);
		}
		if (animators.isEmpty()) {
			if (end != null) {
				end.onAnimationEnd(null);
			}
			return;
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		if (end != null) {
			set.addListener(end);
		}
		set.start();
	}

	private static final class Arrow extends View {

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path path = new Path();
		boolean pointsUp;

		Arrow(Context context) {
			super(context);
			paint.setColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float w = getWidth();
			float h = getHeight();
			path.reset();
			path.moveTo(0, pointsUp ? h : 0);
			path.lineTo(w / 2, pointsUp ? 0 : h);
			path.lineTo(w, pointsUp ? h : 0);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
