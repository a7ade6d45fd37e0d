package pl.melvodex.android.ui.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import pl.melvodex.android.ui.utils.AppTools;

public class Animations
{

    public static void expand(final View view)
    {
        // Captured before the view is collapsed, so it holds the layout height the view gets back
        // at the end. A wrap-content or match-parent height is a negative flag, so the animation
        // then grows to the measured height.
        final int finalHeight = view.getLayoutParams().height;
        view.measure(-1, view.getLayoutParams().height);
        final int targetHeight = finalHeight < 0 ? view.getMeasuredHeight() : finalHeight;


        // The view starts at the 63dp collapsed height rather than zero.
        view.getLayoutParams().height =AppTools.dpToPx(63);


        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {


                view.getLayoutParams().height =
                        interpolatedTime == 1.0f ? finalHeight
                                : (int) (targetHeight * interpolatedTime);

                // Early frames give less than 63dp, e.g. 600px at time 0.1 is 60px, so the height
                // is held at 63dp instead of dipping below it. The last frame keeps the layout height.
                if (interpolatedTime != 1.0f && view.getLayoutParams().height < AppTools.dpToPx(63))
                    view.getLayoutParams().height = AppTools.dpToPx(63);

                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                // The height changes each frame, so the parent must lay out again.
                return true;
            }
        };

        anim.setDuration(220);
        view.startAnimation(anim);
    }

}
