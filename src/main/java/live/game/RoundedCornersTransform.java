/*
 * Glide bitmap transformation that redraws the source into an ARGB_8888 bitmap of the same size,
 * with rounded corners. The constructor radius is in dp and is scaled by the system display
 * density. There are three shapes. Circle mode widens the corner radius to match transparent
 * margins at the top-left of the source. Top-only mode rounds just the upper corners, and the
 * default rounds all four. outWidth and outHeight are ignored, so the output keeps the source
 * size.
 */
package live.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * 圆角/圆形图片转换 -- 适用于bitmap类型的图片
 */
public class RoundedCornersTransform extends BitmapTransformation {
    private float radius;

    private boolean circle = false;
    private boolean topOnly = false;


    private int minSize;

    public RoundedCornersTransform(int radius) {
        this(radius, false);
    }

    public RoundedCornersTransform(int radius, boolean circle) {
        this.radius = Resources.getSystem().getDisplayMetrics().density * radius;
        // minSize is 28 dp in pixels. In circle mode a transparent margin at least this wide
        // switches the radius to half the width.
        this.minSize = (int) (28 * Resources.getSystem().getDisplayMetrics().density);
        this.circle = circle;
    }

    public RoundedCornersTransform setTopOnly(boolean topOnly) {
        this.topOnly = topOnly;
        return this;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return roundBitmap(pool, toTransform, circle);
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmapShape, boolean isCircle) {
        Bitmap circleBitmap;
        if (bitmapShape == null) {
            return null;
        }
        circleBitmap = pool.get(bitmapShape.getWidth(), bitmapShape.getHeight(), Bitmap.Config.ARGB_8888);
        if (circleBitmap == null) {
            circleBitmap = Bitmap.createBitmap(bitmapShape.getWidth(), bitmapShape.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(circleBitmap);
        final Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmapShape, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // In circle mode the radius becomes the larger of the configured radius and the longest
        // transparent run found along the top row and left column. The drawn corners are therefore
        // at least as round as that transparent margin.
        if (isCircle) {
            int maxX = Math.min(100, bitmapShape.getWidth());
            int maxY = Math.min(100, bitmapShape.getHeight());
            int minX = 0;
            int minY = 0;

            // 检测左上角的透明边距
            int xR = 0 ;
            // If no opaque pixel is found in range, the margin stays 0 and the configured radius
            // is used.
            int yR = 0 ;
            // Scans the first 100 pixels of the top row and the left column. A smaller source is
            // scanned up to its edge.
            for (int x = 0; x < maxX -minX; x++){
                if (!isTransparentPixel(bitmapShape.getPixel(x, 0))){
                    xR = x ;
                    break;
                }
            }
            for (int y = 0; y < maxY -minY; y++){
                if (!isTransparentPixel(bitmapShape.getPixel(0, y))){
                    yR = y ;
                    break;
                }
            }
            LogUtils.debug("xR=" + xR + " yR=" + yR);
            // Worked case at density 3: radius 8 dp is 24 px and minSize is 84 px. A first opaque
            // pixel at x=30 and y=10 gives xR=30 and rx=30. At x=90 the margin reaches minSize,
            // and for a 200 px wide source rx becomes 100.
            if (yR > xR){
                xR = yR ;
            }
            if (xR >= minSize){
                xR = bitmapShape.getWidth()/2;
            }
            float rx = radius > xR ? radius : xR ;

            //画笔颜色
            final Paint mStrokePaint = new Paint() ;
            mStrokePaint.setColor(0xB4FFFFFF);
            mStrokePaint.setStrokeWidth(2f);
            mStrokePaint.setAntiAlias(true);
            //设置圆圈空心
            mStrokePaint.setStyle(Paint.Style.STROKE);

            // Both rects are inset 1 px, so the 2 px stroke, drawn at rx+1 in translucent white,
            // outlines the image edge.
            RectF rectF = new RectF(1, 1, bitmapShape.getWidth() - 1, bitmapShape.getHeight() - 1);
            canvas.drawRoundRect(rectF, rx, rx, paint);

            canvas.drawRoundRect(new RectF(1, 1, bitmapShape.getWidth() - 1, bitmapShape.getHeight() - 1), rx+1, rx+1, mStrokePaint);

        } else if (topOnly) {
            // The top-only path arcs round the two upper corners, then runs straight lines down
            // the right edge, along the bottom and back up, leaving the lower corners square.
            Path path = new Path();

            path.moveTo(0, radius);
            path.arcTo(new RectF(0, 0, radius * 2, radius * 2), 180, 90);
            path.lineTo(bitmapShape.getWidth() - radius, 0);
            path.arcTo(new RectF(bitmapShape.getWidth() - (radius * 2), 0, bitmapShape.getWidth(), radius * 2), -90, 90);

            path.lineTo(bitmapShape.getWidth(), bitmapShape.getHeight());
            path.lineTo(0, bitmapShape.getHeight());
            path.close(); // 闭合
            canvas.drawPath(path, paint);
        } else {
            RectF rectF = new RectF(0, 0, bitmapShape.getWidth(), bitmapShape.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
        }
        return circleBitmap;
    }
    private boolean isTransparentPixel(int color){
        // A pixel counts as transparent when its alpha is below 20 out of 255.
        return color == 0 || (color >>> 24) < 20;
    }
}
