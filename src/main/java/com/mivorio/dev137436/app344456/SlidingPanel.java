/*
 * LinearLayout that reads an animation duration from its XML attributes, preloads a fade animation
 * and offers a listener that hides the panel once an animation ends. SavedState writes one int
 * into a Parcel after the superclass state, so it can carry view state across saving and
 * restoring.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The 300 ms default applies when the attribute is absent, matching the field's initial
        // value.
        this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must not be used after recycle.
        a.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel source) {
            super(source);
            // Read order must match writeToParcel: superclass state first, then savedValue.
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState, and arrays of it, from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideOnEnd = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as from view, unlike INVISIBLE.
            SlidingPanel.this.setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
