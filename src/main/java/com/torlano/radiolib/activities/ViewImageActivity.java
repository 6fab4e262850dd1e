/*
 * Full-screen viewer for the image whose path comes in EXTRA_PATH, with pinch zoom, drag, save and
 * share. onCreate starts loading through ImageLoader and also installs a layout listener that
 * records the container size. centerImageView does nothing until that size is known and the image
 * is present, so whichever of load completion or layout happens last does the fitting. Fitting
 * replaces the touch listener, which then clamps zoom and panning using the container size and
 * initialScale. Saving needs the write permission and is repeated from onRequestPermissionsResult
 * once it is granted. Sharing writes a temporary JPEG that is deleted when the chooser returns.
 */
package com.torlano.radiolib.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlano.radiolib.R;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewImageActivity extends ParentActivity {

    public static final String EXTRA_PATH = "imagePath";
    /**
     * The two request codes keep the share chooser's result apart from the permission result.
     */
    private static final int requestCodeShare = 1991;
    private static final int WRITE_PERMISSION_REQUEST_CODE = 1992;
    /**
     * Becomes null when the intent lacks the extra, because getStringExtra returns null.
     */
    private String imagePath = "";
    /**
     * The JPEG written for sharing. It is kept until the share result arrives, and the field is
     * cleared only if deleting the file succeeds.
     */
    private File tempFile = null;

    /**
     * The fit scale chosen by centerImageView, which is also the smallest zoom allowed.
     */
    private float initialScale;
    /**
     * Container size in pixels. Both stay 0 until the first layout pass, and centering is skipped
     * until both are set.
     */
    private int containerWidth;
    private int containerHeight;
    private ImageView imageViewImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra(EXTRA_PATH);
        }

        setContentView(R.layout.activity_view_image);

        final View container = findViewById(R.id.containerImage);
        imageViewImg = (ImageView)findViewById(R.id.img);
        // MATRIX scale type makes placement depend only on the matrices passed to setImageMatrix.
        imageViewImg.setScaleType(ImageView.ScaleType.MATRIX);

        ImageView imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final ImageView imageViewSave = (ImageView)findViewById(R.id.imageViewSave);
        imageViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the loader has set a drawable this is null, and the button does nothing.
                final BitmapDrawable drawable = (BitmapDrawable)imageViewImg.getDrawable();
                if (drawable != null) {
                    final Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        PopupMenu popupMenu = new PopupMenu(ViewImageActivity.this, imageViewSave);
                        popupMenu.inflate(R.menu.popup_save_share);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.menu_item_save) {
                                    // Saves straight away when the permission is already held.
                                    // Otherwise it asks for the permission, and the grant callback
                                    // performs the same save.
                                    if (ContextCompat.checkSelfPermission(ViewImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        // insertImage returns the new entry's URL, or null when
                                        // inserting fails, in which case no toast is shown.
                                        String urlImg = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "img", null);
                                        if (urlImg != null) {
                                            Toast.makeText(ViewImageActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else {
                                        ActivityCompat.requestPermissions(ViewImageActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_PERMISSION_REQUEST_CODE);
                                    }
                                }
                                else if (item.getItemId() == R.id.menu_item_share) {
                                    try {
                                        String filePath;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            tempFile = File.createTempFile("image_", ".jpg", getExternalCacheDir());
                                        }
                                        else {
                                            // Before Android 7 a single fixed file in external
                                            // storage is used and overwritten on each share.
                                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/image1az58x_85sf.jpg";
                                            tempFile = new File(filePath);
                                        }
                                        FileOutputStream fOut = new FileOutputStream(tempFile);
                                        // Compresses as JPEG at quality 80.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                        fOut.flush();
                                        fOut.close();

                                        Uri screenshotUri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            screenshotUri = FileProvider.getUriForFile(ViewImageActivity.this, getApplicationContext().getPackageName() + ".provider", tempFile);
                                        }
                                        else {
                                            screenshotUri = Uri.fromFile(tempFile);
                                        }

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("image/jpeg");
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                        // Started for a result so onActivityResult can delete the
                                        // temporary file once the chooser returns.
                                        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.menu_share)), requestCodeShare);

                                    } catch (IOException e) {
                                        // On any I/O failure only a generic error toast is shown.
                                        Toast.makeText(ViewImageActivity.this, R.string.profile_error_unknown, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // The click counts as handled for every menu item.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                }
            }
        });

        ImageLoader loader = new ImageLoader(this);
        // A true result means the image came from cache and is already set, so centering runs
        // immediately. Otherwise the callback centers the image after the load finishes.
        boolean isLoadedFromCache = loader.DisplayImage(imagePath, imageViewImg, false, new ImageLoader.OnCompletionListener() {
            @Override
            public void onCompletion(boolean success, ImageView img) {
                if (success && img != null) {
                    centerImageView(img);
                }
            }
        });
        if (isLoadedFromCache) {
            centerImageView(imageViewImg);
        }

        // Global layout fires many times. Comparing sizes means centering reruns only when the
        // container size changes, and a rerun resets any zoom.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout()
            {
                if (containerWidth != container.getMeasuredWidth() || containerHeight != container.getMeasuredHeight()) {
                    containerWidth = container.getMeasuredWidth();
                    containerHeight = container.getMeasuredHeight();
                    centerImageView(imageViewImg);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file is deleted whatever the chooser's resultCode was.
        if (requestCode == requestCodeShare) {
            if (tempFile != null) {
                if (tempFile.delete()) {
                    tempFile = null;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == WRITE_PERMISSION_REQUEST_CODE) {
            // The permission is checked again directly instead of reading grantResults, and the
            // save above is then repeated.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                final BitmapDrawable drawable = (BitmapDrawable)imageViewImg.getDrawable();
                if (drawable != null) {
                    final Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        String urlImg = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "img", null);
                        if (urlImg != null) {
                            Toast.makeText(ViewImageActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation for the activity revealed, and zoom_to_center as this viewer leaves.
        overridePendingTransition(0, R.anim.zoom_to_center);
    }

    private void centerImageView(final ImageView img) {
        // Without a container size nothing can be fitted. The layout listener calls this again
        // once the size is known.
        if (containerWidth == 0 || containerHeight == 0) return;

        final float densityScale = getScreenDensity();
        // Measuring with 0 for both specs means UNSPECIFIED, so the measured size follows the
        // drawable's own size rather than the container.
        img.measure(0, 0);
        final int imgWidth = img.getMeasuredWidth();
        final int imgHeight = img.getMeasuredHeight();

        // If the image fits at screen density it is shown at density scale, for example a 400x300
        // image at density 2 becomes 800x600 in a 1080x1920 container. Otherwise it is fitted: a
        // 2000x1000 image gets min(0.54, 1.92) = 0.54.
        if (((imgHeight * densityScale) < containerHeight) && ((imgWidth * densityScale) < containerWidth)) {
            initialScale = densityScale;
        }
        else {
            initialScale = Math.min((float)containerWidth / imgWidth, (float)containerHeight / imgHeight);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(initialScale, initialScale);

        // The offsets centre the scaled image. With a 1080x1920 container and a 400x300 image at
        // scale 2: X = 540 - 400 = 140 and Y = 960 - 300 = 660. Container halves use integer
        // division.
        final float initialX = (containerWidth / 2) - (imgWidth * initialScale / 2);
        final float initialY = (containerHeight / 2) - (imgHeight * initialScale / 2);
        matrix.postTranslate(initialX,initialY);

        final float scaleMin = initialScale;
        // Zoom stays between the fitted scale and four times it.
        final float scaleMax = initialScale * 4;

        img.setImageMatrix(matrix);
        img.setOnTouchListener(new View.OnTouchListener() {

            // We can be in one of these 3 states
            static final int NONE = 0;
            static final int DRAG = 1;
            static final int ZOOM = 2;
            int mode = NONE;

            // Remember some things for zooming
            PointF start = new PointF();
            float oldDist;
            // This state lives only in this listener instance. A new listener is created each time
            // the image is re-centred, so zoom and position start again from the fitted values.
            float scale = initialScale;
            float startX;
            float startY;
            float startScale;
            float currentX = initialX;
            float currentY = initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_MASK strips the pointer-index bits, so the pointer cases match whichever
                // finger caused them.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        start.set(event.getX(), event.getY());
                        startX = currentX;
                        startY = currentY;
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture. A finger still down is ignored until a
                    // new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // A second finger closer than 5 pixels to the first cannot start a zoom,
                        // which keeps the ratio from dividing by a near-zero distance. The mode
                        // stays DRAG.
                        if (oldDist > 5f) {
                            mode = ZOOM;
                            startScale = scale;
                            startX = currentX;
                            startY = currentY;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if (mode == ZOOM && event.getPointerCount() >= 2) {

                            float newDist = spacing(event);
                            // New scale = scale at pinch start × spacing ratio. For example,
                            // starting at 2 with the spacing going from 200 to 300 gives 3.
                            float ratioScale = newDist / oldDist;
                            scale = startScale * ratioScale;

                            if (scale < scaleMin) {
                                scale = scaleMin;
                                // After clamping, the ratio is recomputed so the offsets below
                                // match the scale actually used.
                                ratioScale = scale / startScale;
                            }
                            if (scale > scaleMax) {
                                scale = scaleMax;
                                ratioScale = scale / startScale;
                            }

                            float diffW = (imgWidth * scale) - containerWidth;
                            if (diffW > 0) {
                                // The image shifts left by half the width it has grown, measured
                                // on the fitted width. For example, width 1000, fitted scale 1 and
                                // ratio 2 give a 500-pixel shift. The result is then clamped into
                                // [-diffW, 0] so no gap opens at either edge.
                                currentX = startX - ((imgWidth * initialScale) * (ratioScale - 1) / 2);
                                if (-currentX > diffW) {
                                    currentX = -diffW;
                                }
                                else if (currentX > 0) {
                                    currentX = 0;
                                }
                            }
                            else {
                                // An image narrower than the container is centred. For an
                                // 800-pixel image in a 1080 container, diffW is -280, which gives
                                // an offset of 140.
                                currentX = - (diffW / 2);
                            }

                            float diffH = (imgHeight * scale) - containerHeight;
                            if (diffH > 0) {
                                // Applies the same shift and clamping as the horizontal case,
                                // using heights.
                                currentY = startY - ((imgHeight * initialScale) * (ratioScale - 1) / 2);
                                if (-currentY > diffH) {
                                    currentY = -diffH;
                                }
                                else if (currentY > 0) {
                                    currentY = 0;
                                }
                            }
                            else {
                                currentY = - (diffH / 2);
                            }

                            // The matrix is rebuilt from the absolute scale and offset on every
                            // move instead of being compounded.
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(currentX, currentY);
                            img.setImageMatrix(matrix);
                        } else if (mode == DRAG) {

                            float diffW = (imgWidth * scale) - containerWidth;
                            if (diffW > 0) {
                                // The new offset is the offset at touch-down plus the finger's
                                // travel, clamped so the image never leaves a gap at the container
                                // edge.
                                currentX = startX + (event.getX() - start.x);
                                if (currentX > 0) {
                                    currentX = 0;
                                }
                                else if (currentX < -diffW) {
                                    currentX = -diffW;
                                }
                            }
                            else {
                                currentX = - (diffW / 2);
                            }

                            float diffH = (imgHeight * scale) - containerHeight;
                            if (diffH > 0) {
                                currentY = startY + (event.getY() - start.y);
                                if (currentY > 0) {
                                    currentY = 0;
                                }
                                else if (currentY < -diffH) {
                                    currentY = -diffH;
                                }
                            }
                            else {
                                currentY = - (diffH / 2);
                            }
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(currentX, currentY);
                            img.setImageMatrix(matrix);
                        }
                        break;
                }
                // Returning true keeps the rest of the gesture's events coming to this listener.
                return true;
            }
        });
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Uses only pointers 0 and 1 and returns their straight-line distance, for example 500 for
        // points (0,0) and (300,400).
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onTablet) {
        }
    }
}
