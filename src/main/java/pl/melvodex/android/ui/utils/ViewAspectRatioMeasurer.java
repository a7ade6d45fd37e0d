/*
 * Computes a width and height that keep a width-to-height ratio inside the limits of Android
 * measure specs, for use from a view's onMeasure. measure stores the result in two fields. The
 * getters throw IllegalStateException until measure has run once. setAspectRatio affects only
 * later calls of the two-argument measure.
 */
package pl.melvodex.android.ui.utils;

import android.view.View;

public class ViewAspectRatioMeasurer {

  private double aspectRatio;
  private Integer measuredWidth = null;
  private Integer measuredHeight = null;

  public ViewAspectRatioMeasurer(double aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  public void measure(int widthMeasureSpec, int heightMeasureSpec) {
    measure(widthMeasureSpec, heightMeasureSpec, this.aspectRatio);
  }

  public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int widthSize;
    // An UNSPECIFIED side gets Integer.MAX_VALUE, so the Math.min and the comparison below let the
    // ratio or the other side decide its size.
    if (widthMode == View.MeasureSpec.UNSPECIFIED) {
      widthSize = Integer.MAX_VALUE;
    } else {
      widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    }

    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int heightSize;
    if (heightMode == View.MeasureSpec.UNSPECIFIED) {
      heightSize = Integer.MAX_VALUE;
    } else {
      heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
    }

    if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
      //Parent has told us how big to be. So be it.
      measuredWidth = widthSize;
      measuredHeight = heightSize;
    } else if (heightMode == View.MeasureSpec.EXACTLY) {
      //Parent has told us your height. You tell parent your width.
      measuredWidth = (int) Math.min(widthSize, heightSize * aspectRatio);
      measuredHeight = (int) (measuredWidth / aspectRatio);
    } else if (widthMode == View.MeasureSpec.EXACTLY) {
      //Parent has told us your width. You tell parent your height.
      measuredHeight = (int) Math.min(heightSize, widthSize / aspectRatio);
      measuredWidth = (int) (measuredHeight * aspectRatio);
    } else {
      //Parent doesn't care. You fit parent.
      if (widthSize > heightSize * aspectRatio) {
        measuredHeight = heightSize;
        measuredWidth = (int) (measuredHeight * aspectRatio);
      } else {
        measuredWidth = widthSize;
        measuredHeight = (int) (measuredWidth / aspectRatio);
      }
    }
  }

  public int getMeasuredWidth() {
    if (measuredWidth == null) {
      throw new IllegalStateException(
          "You need to run measure() before trying to get measured dimensions");
    }
    return measuredWidth;
  }

  public int getMeasuredHeight() {
    if (measuredHeight == null) {
      throw new IllegalStateException(
          "You need to run measure() before trying to get measured dimensions");
    }
    return measuredHeight;
  }

  public void setAspectRatio(double aspectRatio) {
    this.aspectRatio = aspectRatio;
  }
}
