/*
 * An ImageView that holds two downsampled bitmaps for a card and shows one of them, chosen by a
 * boolean flag. The constructor calls init1 or init2 according to the deck number. Each puts the
 * shared m_back image into the front drawable and the card's own image, found from its type
 * through CardFileNameService, into the back drawable. It then shows the drawable the flag
 * selects. To flip a card, call toggleFrontShowing and then updateDrawableBitmap, in that order.
 */
package com.zalvotra.modealcards.util.card;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.service.CardFileNameService;

import java.io.Serializable;

@SuppressLint({"AppCompatCustomView", "ViewConstructor"})
public class CardView extends ImageView implements Serializable, Cloneable {
    // Passed to setCameraDistance; a larger distance gives a flatter perspective when the view is
    // rotated in 3D.
    final int CAMERA_DISTANCE = 8000;
    private BitmapDrawable mFrontBitmapDrawable;
    private BitmapDrawable mBackBitmapDrawable;
    // When true, updateDrawableBitmap shows mFrontBitmapDrawable, which holds the m_back image
    // rather than the card's own picture.
    private boolean mIsFrontShowing = true;
    private Matrix mHorizontalFlipMatrix;

    // Only decks 1 and 2 set up the matrix and the drawables; for any other deck value they stay
    // null.
    public CardView(AppCompatActivity activ, int type, int deck) {
        super(activ.getApplicationContext());
        switch (deck) {
            case 1:
                init1(activ, type);
                break;
            case 2:
                init2(activ, type);
                break;
        }
    }

    public void init1(AppCompatActivity activ, int type) {
        mHorizontalFlipMatrix = new Matrix();
        setCameraDistance(CAMERA_DISTANCE);

        mFrontBitmapDrawable = new BitmapDrawable(getResources(),
                CardView.decodeSampledBitmapFromResource(getResources(),
                        R.drawable.m_back, Constant.getImageWidth(2), Constant.getImageHeight(2))
        );
        mBackBitmapDrawable = new BitmapDrawable(getResources(),
                CardView.decodeSampledBitmapFromResource(getResources(), Constant.getResourceId(activ.getApplicationContext(), CardFileNameService.findCardFileName(type, 2))
                        , Constant.getImageWidth(2), Constant.getImageHeight(2))
        );
        updateDrawableBitmap();
    }

    // Same as init1, except that the flag is toggled first. Called from the constructor, this
    // turns true into false, so the card starts out showing its own image instead of m_back.
    public void init2(AppCompatActivity activ, int type) {
        toggleFrontShowing();
        mHorizontalFlipMatrix = new Matrix();
        setCameraDistance(CAMERA_DISTANCE);

        mFrontBitmapDrawable = new BitmapDrawable(getResources(),
                CardView.decodeSampledBitmapFromResource(getResources(),
                        R.drawable.m_back, Constant.getImageWidth(2), Constant.getImageHeight(2))
        );
        mBackBitmapDrawable = new BitmapDrawable(getResources(),
                CardView.decodeSampledBitmapFromResource(getResources(), Constant.getResourceId(activ.getApplicationContext(), CardFileNameService.findCardFileName(type, 2))
                        , Constant.getImageWidth(2), Constant.getImageHeight(2))
        );
        updateDrawableBitmap();
    }

    // Doubles the factor while both halved sides, divided by it, stay above the request, and
    // returns 1 if the image already fits. Example: a 1000x1400 image with a 200x280 request gives
    // halves of 500 and 700. With factor 1, 500>200 and 700>280, so it becomes 2. Then 250>200 and
    // 350>280, so it becomes 4. Then 125 is not above 200, so the result is 4 and the decode is
    // about 250x350.
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
        // normally returns no bitmap, so the recycle below rarely has anything to free.
        options.inJustDecodeBounds = true;
        // RGB_565 takes 2 bytes per pixel and drops alpha. The setting stays in the options for
        // the second decode below.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the computed sample size, using the same options
        // object with bounds-only mode turned off.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public void toggleFrontShowing() {
        mIsFrontShowing = !mIsFrontShowing;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Mirrors horizontally around the view's centre, found by integer division. It is reset on
        // each size change because the pivot depends on the current width and height.
        mHorizontalFlipMatrix.setScale(-1, 1, w / 2, h / 2);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Toggling the flag alone changes nothing on screen; this call applies it.
    public void updateDrawableBitmap() {
        setImageDrawable(mIsFrontShowing ? mFrontBitmapDrawable : mBackBitmapDrawable);
    }

    // Shifts the view by n pixels on both axes from its laid-out position; for example, n = 3
    // moves it 3 right and 3 down.
    public void updateTranslation(int n) {
        setTranslationX(n * 1);
        setTranslationY(n * 1);
    }

    // ImageView is not Cloneable but this class is, so super.clone gives a shallow copy that
    // shares the same drawables and matrix.
    public Object clone() {
        CardView o = null;
        try {
            o = (CardView) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return o;
    }
}
