/*
 * Image helpers: a local-time timestamp string, and a thumbnail builder that subsamples while
 * decoding so the full-size image is never loaded into memory.
 */
package com.melbelio.jinxingda.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapLoader {
    public static String getTimeStamp() {
        // Produces fourteen digits, from the year down to the second, in the default time zone.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return timeStampFormat.format(new Date());
    }

    public static Bitmap createThumbnail(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass reads only the image dimensions into opts, without decoding any pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int h = opts.outHeight;
        int w = opts.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be = 1;
        // Takes the smaller ratio so the decoded image stays at least as large as the target in
        // both dimensions. For example, a 4000×3000 file and a 200×200 target give ratios 20 and
        // 15, so be is 15.
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A source smaller than the target gives a ratio of 0. Clamping it to 1 decodes the image
        // at full size.
        if (be <= 0) {
            be = 1;
        }
        opts.inSampleSize = be;
        Bitmap oriBitmap = BitmapFactory.decodeFile(path, opts);
        // Scales and centre-crops to exactly width by height, and recycles the intermediate
        // bitmap.
        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(oriBitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return thumbBitmap;
    }
}
