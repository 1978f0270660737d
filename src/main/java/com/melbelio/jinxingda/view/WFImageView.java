package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbelio.jinxingda.util.StreamController;

/** Shows the frames of the StreamController it is attached to. */
public class WFImageView extends ImageView {
    public WFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(StreamController controller) {
        controller.setImageView(this);
    }

    public void detach(StreamController controller) {
        controller.setImageView(null);
    }

    /** Called from the stream thread: the bitmap is set on the main thread. */
    public void showFrame(final Bitmap frame) {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(frame);
            }
        });
    }
}
