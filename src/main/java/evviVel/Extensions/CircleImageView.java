/*
 * Draws an image view clipped to an oval inset by percentage padding, with fallbacks when no
 * drawable is set. The two-argument constructor reads padding, font scale, alternate text, default
 * picture and frame resources from layout attributes, and setAlternateText shortens text to
 * initials and forces a redraw. onDraw clips first, so the background fill, the initials or
 * default picture, the drawable drawn by the superclass and the frame resource all land inside the
 * same oval, in that order.
 */
package evviVel.Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import evviVel.Preferences.UiColors;

public class CircleImageView extends AppCompatImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads layout attributes; the other two leave padding and resources at
     * 0, the alternate text null and the font scale at 0.
     */
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // init values from attributes
        PadX = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "PadX", 0);
        PadY = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "PadY", 0);
        textFontSize = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "TextFontSize", 25);
        altText = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "AltText");
        defaultPicture = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "DefaultPicture", 0);
        frameImage = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "Frame", 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Properties
    int PadX, PadY;
    /**
     * Scale for the alternate-text font, 25 when the attribute is absent; the padding fields above
     * are percentages of the canvas width (PadX) and height (PadY) per side.
     */
    float textFontSize;
    int defaultPicture;
    int frameImage;

    // Text drawn in place of a missing image
    String altText;

    public void setAlternateText(String alternateText) {
        this.altText = alternateText;

        try {
            if (this.altText != null && !this.altText.isEmpty()) {
                // Text of up to three characters is kept as given; longer text becomes initials.
                // With a space, "Blue Sky Team" splits on non-word runs into three parts and
                // becomes "B S T"; without one, "Kitchen" becomes "K". Any exception leaves
                // altText as far as it got.
                if (altText.length() > 3) {
                    altText = "";
                    if (alternateText.contains(" ")) {
                        for (String part : alternateText.trim().split("\\W+")) {
                            if (!part.isEmpty())
                                altText += part.substring(0, 1) + " ";
                        }
                        altText = altText.trim();
                    } else
                        altText = alternateText.substring(0, 1);
                }
            }
        } catch (Exception ignored) {
        }

        // Forces onDraw to run again so the new text shows.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Get rounded Path
        Path path = new Path();
        float mOffsetX, mOffsetY;
        float mLeft, mTop, mRight, mBottom;
        // Example: a 200-pixel-wide canvas with PadX 10 gives a 20-pixel inset, so the oval spans
        // x from 20 to 180.
        mOffsetX = canvas.getWidth() / 100f * PadX;
        mOffsetY = canvas.getHeight() / 100f * PadY;

        mLeft = mOffsetX;
        mTop = mOffsetY;
        mRight = canvas.getWidth() - mOffsetX;
        mBottom = canvas.getHeight() - mOffsetY;

        RectF rect = new RectF(mLeft, mTop, mRight, mBottom);
        path.addOval(rect, Path.Direction.CCW);
        // Clipping here also bounds every later draw call in this method, including the superclass
        // image and the frame.
        canvas.clipPath(path);

        // If image is not set, need to draw circle and alternate text..
        if (this.getDrawable() == null) {
            Paint textPaint = new Paint();

            // set background to theme's CANVAS background
            textPaint.setColor(UiColors.getColor(UiColors.CANVAS));
            // drawPaint fills the whole clip, which after clipPath is just the oval.
            canvas.drawPaint(textPaint);

            // If alternate text is available
            if (altText != null && !altText.isEmpty()) {

                // Measure the text
                Rect textRect = new Rect();
                textPaint.getTextBounds(altText, 0, altText.length(), textRect);

                // Calculate text size as per space available on canvas
                float fontSize = canvas.getWidth() * 0.8f / 53 * textFontSize;

                // set text properties
                textPaint.setColor(Color.BLACK);
                // Font size scales with canvas width: width 100 and the default scale 25 give 100
                // * 0.8 / 53 * 25, about 37.7.
                textPaint.setTextSize(fontSize);
                // Center alignment makes the x value the middle of the text; the y value passed
                // below is a baseline, pushed down by the vertical inset.
                textPaint.setTextAlign(Paint.Align.CENTER);

                // draw the text on center of canvas.
                canvas.drawText(altText, canvas.getWidth() / 2, (canvas.getHeight() / 2) + mOffsetY, textPaint);
            }
            // if image is still not available, set default picture..
            else if (defaultPicture != 0) {
                // The bounds below use integer maths: a 200-by-200 canvas gives 50 to 150 on each
                // axis, the middle half.
                Drawable img;

                // SDK above check for backword compatability
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    img = getResources().getDrawable(defaultPicture, null);
                else
                    img = getResources().getDrawable(defaultPicture);

                // Set the bounds to 50% of the image size.
                img.setBounds(canvas.getWidth() * 25 / 100, canvas.getHeight() * 25 / 100, canvas.getWidth() * 75 / 100, canvas.getHeight() * 75 / 100);
                img.draw(canvas);
            }
        }

        // draw the image on the canvas
        super.onDraw(canvas);

        // The frame is drawn last so it sits over the image, stretched to the oval's bounding box.
        if (frameImage != 0) {
            Drawable img = getResources().getDrawable(frameImage);
            img.setBounds((int) mLeft, (int) mTop, (int) mRight, (int) mBottom);
            img.draw(canvas);
        }
    }
}
