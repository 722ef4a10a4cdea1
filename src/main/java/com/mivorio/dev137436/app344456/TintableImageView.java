/*
 * ImageView that tints its image with a colour list from the tintColor attribute, applied as a
 * SRC_IN colour filter. The XML constructors read the attribute once. Afterwards,
 * drawableStateChanged reapplies the colour for the current state whenever the list is stateful,
 * so state changes recolour the image. The code-only constructor sets no tint.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initTint(context, attrs, defStyleAttr);
    }

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list was already applied once in initTint, so only stateful lists need
        // refreshing here.
        if (this.tintList != null) {
            if (this.tintList.isStateful()) {
                applyTint();
            }
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to 0, fully transparent, when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // A Resources.NotFoundException while reading the colour is swallowed, which leaves the
        // view untinted instead of failing construction.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is resolved through AppCompatResources, which can load colour
                // state list XML on older platforms. Otherwise the attribute is read directly, for
                // example as a literal colour.
                int id = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                try {
                    if (id != 0) {
                        this.tintList = AppCompatResources.getColorStateList(context, id);
                    } else {
                        this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                    }
                } finally {
                    // recycle runs even if resolving the colour throws.
                    a.recycle();
                }

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
        }
    }
}
