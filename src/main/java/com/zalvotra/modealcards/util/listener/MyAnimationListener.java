package com.zalvotra.modealcards.util.listener;

import android.view.animation.Animation;

import com.zalvotra.modealcards.util.card.CardView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Animation listener of a card sliding onto the discard pile: once the slide ends the card's
 * animation is cleared and it is drawn again where it lies.
 */
public class MyAnimationListener implements Animation.AnimationListener {

    private static Logger log = LoggerFactory.getLogger(MyAnimationListener.class);
    private CardView cardView;

    public MyAnimationListener(CardView cardView) {
        this.cardView = cardView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        log.info("onAnimationEnd");
        cardView.clearAnimation();
        cardView.invalidate();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
