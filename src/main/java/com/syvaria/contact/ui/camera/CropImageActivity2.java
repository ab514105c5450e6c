/*
 * Lets the user pan, pinch-zoom and rotate a picture behind a fixed preview frame, then crops what
 * the frame shows and returns the saved file paths. onCreate reads and normalizes the intent
 * extras, then show decodes the image on a work thread. showImage fits the image to the view width
 * and builds curMatrix on the main thread. Touch events rebuild curMatrix from the preMatrix
 * snapshot, and check keeps the image edges outside the frame. The OK button runs crop,
 * adjustSrcBitmap and saveBitmap in that order on a work thread; crop must read bitmap and
 * curMatrix before adjustSrcBitmap replaces them.
 */
package com.syvaria.contact.ui.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.ImageUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;

public class CropImageActivity2 extends BaseActivity implements
        View.OnTouchListener {
    private static final String TAG = "CropImageActivity2";

    // 图像缩放最大比例
    private static final float MAX_ZOOM_IN = 3f;

    // 图像缩放最小比例
    private static final float MIN_ZOOM_OUT = 1f;

    /**
     * The ImageView that shows bitmap; every change to curMatrix is pushed to it with
     * setImageMatrix.
     */
    private ImageView iv_camera_content;

    /**
     * Its position and size in the window are the crop window and the bounds that check keeps the
     * image against.
     */
    private View previewFrame;

    /**
     * Decoded source image. After OK it is replaced by a copy with the current transform applied,
     * and that copy is saved as the source file.
     */
    private Bitmap bitmap = null;

    /**
     * Frame-sized result built by crop and saved as the cropped file.
     */
    private Bitmap bitmapCropped = null;

    /**
     * Sum of applied rotations; it is only logged, and reset returns it to 0.
     */
    private int curDegree = 0;

    /**
     * Scale factor applied by the pinch in progress; the next ACTION_DOWN or ACTION_POINTER_DOWN
     * folds it into preScale.
     */
    private float curScale = 1;

    /**
     * Zoom accumulated by earlier gestures, used by zoom2 to keep the total between MIN_ZOOM_OUT
     * and MAX_ZOOM_IN.
     */
    private float preScale = 1;

    /**
     * Snapshot of curMatrix at gesture start; each move restarts from it so offsets and factors do
     * not compound across MOVE events.
     */
    private Matrix preMatrix = null;

    private Matrix curMatrix = null;

    /**
     * Touch-down position; drag measures its offset from here.
     */
    private PointF prePoint = null;

    /**
     * Pivot for pinch scaling, taken when the second finger goes down.
     */
    private PointF middlePoint = null;

    private View mLayoutBtnOK;

    private View mLayoutTopbar;

    /**
     * Finger distance when the pinch started; the current distance divided by it gives the pinch
     * factor.
     */
    private float preDist = 0F;

    // 移动的模式
    private static final int DRAG_MODE = 0x000001;

    // 缩放的模式
    private static final int ZOOM_MODE = 0x000002;

    // 当前的模式
    private int mode = 0;

    private String imagePath = null;

    private String cropImagePath = null;

    /**
     * Chooses how imageUri is read in initView: a file name for ACTION_CAMERA, a parsed Uri for
     * ACTION_ALBUM.
     */
    private int action = 0;

    /**
     * Target folder for both saved files; when empty, saveBitmap uses
     * CameraStorage.getSubImagePath().
     */
    private String imageOutPath = null;

    private String imageUri = null;

    private ProgressDialog progressDialog = null;

    /**
     * Save format handed to CameraUtil.saveBitmap; reviseImageParams forces it to 1 or 2.
     */
    private int imageType = 1;

    private int imageQuality = 100;

    /**
     * Width limit for the cropped image; reviseImageParams turns a negative value into 0, and 0
     * turns the limit off in crop.
     */
    private int imageMaxWidth = 100;

    private int imageMaxHeight = 100;

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.disableSetWindowFlags();
        super.setContentView(R.layout.act_camera_crop_image_2);

        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Order matters: initView reads action and imageUri set here, and initEvent attaches
        // listeners to views that initView looks up.
        getParams_2();
        initView();
        initEvent();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED with an empty intent; the bitmap is released later in onDestroy.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        // 界面退出的时候不要做资源回收，在 onDestroy 中统一做
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------

    private void getParams_2() {
        // Every extra falls back to a default. An action of 0 matches neither case in initView, so
        // nothing is loaded.
        action = getIntent().getIntExtra(
                "extra_action",
                0);
        imageUri = getIntent().getStringExtra(
                "extra_image_uri");

        imageType = getIntent().getIntExtra(
                "extra_saved_image_type",
                1);
        imageQuality = getIntent().getIntExtra(
                "extra_saved_image_quality",
                100);
        imageMaxWidth = getIntent().getIntExtra(
                "extra_saved_image_max_width",
                100);
        imageMaxHeight = getIntent().getIntExtra(
                "extra_saved_image_max_height",
                100);
        imageOutPath = getIntent().getStringExtra(
                "extra_image_save_path");
    }

    private void initView() {
        // 显示一下进度框
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this,
                    null,
                    getString(R.string.camera_reading_image), true, false);
        }

        iv_camera_content = (ImageView) findViewById(R.id.iv_image);
        previewFrame = findViewById(R.id.pre_view);
        mLayoutBtnOK = findViewById(R.id.layout_ok);
        mLayoutTopbar = findViewById(R.id.layout_topbar);

        // The window is fullscreen, so the top bar is padded by the status bar height to keep its
        // content below that area.
        int statusBar = UiUtil.getStatusBarHeight(this);
        mLayoutTopbar.setPadding(0, statusBar, 0, 0);

        // 参数修正
        reviseImageParams();

        boolean fromProvider = false;

        // With fromProvider false, showImage never deletes the source. Both cases wait 1000 ms on
        // the work thread before decoding.
        switch (action) {
            case CameraUtil.ACTION_CAMERA:
                show(null, imageUri, 1000, fromProvider);
                break;

            case CameraUtil.ACTION_ALBUM:
                Uri uri = Uri.parse(imageUri);
                show(uri, null, 1000, fromProvider);
                break;

            default:
                break;
        }
    }

    private void initEvent() {
        // 左旋转按钮
        View btnRotate = findViewById(R.id.layout_rotate);
        // Rotates by -90, a quarter turn counterclockwise, each click.
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -90 是逆时针旋转，90 是顺时针旋转
                rotate(-90);
            }
        });

        // touch监听
        iv_camera_content.setOnTouchListener(this);

        // 确定按钮
        mLayoutBtnOK.setOnClickListener(new View.OnClickListener() {
            // The button stays disabled until the worker finishes. An exception in crop,
            // adjustSrcBitmap or saveBitmap skips the later steps and shows a failure toast. The
            // button is re-enabled on the UI thread either way; on success complete has already
            // finished the activity.
            @Override
            public void onClick(final View v) {
                // 防止用户连续点击
                v.setEnabled(false);

                final ProgressDialog dialog = ProgressDialog.show(v
                        .getContext(), null,
                        getString(R.string.camera_processing), true, false);

                SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "click bitmap=" + bitmap
                                    + " curMatrix=" + curMatrix);
                            if (bitmap != null) {
                                Log.d(TAG,
                                        "bitmap=" + bitmap.isRecycled());
                            }

                            // 裁剪操作耗时较多，放到子线程去运行
                            crop();
                            // 调整原图坐标
                            adjustSrcBitmap();
                            saveBitmap();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMsg(getString(R.string.camera_crop_image_failed));
                        }

                        CropImageActivity2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 还原当前的控制状态
                                dialog.dismiss();
                                v.setEnabled(true);
                            }
                        });
                    }

                });
            }
        });

        // 取消按钮
        View btnCancel = findViewById(R.id.layout_cancel);
        // Leaves with RESULT_CANCELED through goMain.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回主页
                goMain();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Until showImage has posted a bitmap, curMatrix and preMatrix are unset, so events are
        // consumed and ignored.
        if (bitmap == null) {
            return true;
        }
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any finger.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot for drag. Folding curScale into preScale records the last pinch.
                // Example: a pinch ending at curScale 1.5 with preScale 1 gives preScale 1.5, and
                // curScale goes back to 1 so a later touch does not fold it twice.
                preMatrix.set(curMatrix);
                prePoint.set(motionEvent.getX(), motionEvent.getY());
                mode = DRAG_MODE;

                preScale = preScale * curScale;
                Log.d(TAG,
                        "onTouch, ACTION_DOWN, preScale=" + preScale
                                + ", curScale=" + curScale);
                curScale = 1;
                break;

            // Lifting any finger ends the gesture; moves of a remaining finger do nothing until a
            // new press.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:// 多点触控
                // Same folding as ACTION_DOWN, but the gesture switches to zoom around the
                // midpoint of the two fingers.
                preDist = CameraUtil.getDistance(motionEvent);
                // 记录此时两手指按下的中点
                preMatrix.set(curMatrix);
                middlePoint = CameraUtil.getMiddlePoint(motionEvent);
                mode = ZOOM_MODE;

                preScale = preScale * curScale;
                Log.d(TAG, "onTouch, ACTION_POINTER_DOWN, " + "preScale="
                        + preScale + ", curScale=" + curScale);
                curScale = 1;
                break;

            // Both modes recompute from preMatrix on every move rather than adding to curMatrix.
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG_MODE) {
                    drag(motionEvent);
                } else if (mode == ZOOM_MODE) {
                    // curMatrix会累计之前的缩放比例,先设置好当前的Matrix才能进行缩放
                    curMatrix.set(preMatrix);

                    // 求得缩放比例: 大于 1 为放大, 小于 1 为缩小
                    float tmpScale = CameraUtil.getDistance(motionEvent) / preDist;
                    zoom2(tmpScale);
                }
                break;

            default:
                break;
        }

        // 重新设置当前图像坐标
        iv_camera_content.setImageMatrix(curMatrix);

        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    /**
     * Rotates about the center of the image's current on-screen rectangle, then check pulls the
     * edges back outside the frame.
     */
    private void rotate(int degree) {
        if (curMatrix == null || bitmap == null) {
            return;
        }
        RectF r = CameraUtil.getCurrentRect(curMatrix, bitmap.getWidth(),
                bitmap.getHeight());
        curMatrix.postRotate(degree, r.centerX(), r.centerY());
        check();
        iv_camera_content.setImageMatrix(curMatrix);
        curDegree += degree;
    }

    // 缩放
    private void zoom2(float tmpScale) {
        if (curMatrix == null || bitmap == null) {
            return;
        }

        float wantScale = preScale * tmpScale;
        float scale = tmpScale;

        // 将累计缩放比例限制在 MIN_ZOOM_OUT 与 MAX_ZOOM_IN 之间
        if (wantScale > MAX_ZOOM_IN) {
            scale = MAX_ZOOM_IN / preScale;
        } else if (wantScale < MIN_ZOOM_OUT) {
            scale = MIN_ZOOM_OUT / preScale;
        }

        Log.d(TAG, "zoom2, tmpScale=" + tmpScale + ", wantScale="
                + wantScale + ", scale=" + scale
                + ", preScale=" + preScale);
        curMatrix.postScale(scale, scale, middlePoint.x, middlePoint.y);

        check();
        curScale = scale;
    }

    /**
     * Moves the image by the finger's offset from the touch-down point, starting from the matrix
     * taken at that moment.
     */
    private void drag(MotionEvent motionEvent) {
        if (curMatrix == null || bitmap == null) {
            return;
        }
        // curMatrix会累计之前的缩放比例,先设置好当前的Matrix才能进行移动
        curMatrix.set(preMatrix);
        // 相对按下位置的移动距离
        float tmpX = motionEvent.getX() - prePoint.x;
        float tmpY = motionEvent.getY() - prePoint.y;

        Log.d(TAG, "drag, tmpX=" + tmpX + ", tmpY=" + tmpY);
        curMatrix.postTranslate(tmpX, tmpY);
        // 检查图像范围
        check();
    }

    /**
     * If an image edge lies inside the frame, shifts the image so that edge meets the frame edge.
     * Example: r.left 30 and maxL 0 give a shift of -30. All four tests use the rectangle measured
     * before any shift.
     */
    private void check() {
        if (curMatrix == null || bitmap == null) {
            Log.d(TAG,
                    "check, curMatrix=" + curMatrix
                            + ", bitmap=" + bitmap);
            return;
        }

        RectF r = CameraUtil.getCurrentRect(curMatrix, bitmap.getWidth(),
                bitmap.getHeight());

        // 图像边界约束
        int[] locale = new int[2];
        // The frame's window coordinates give the bounds, matching the screen-based rectangle of
        // the image.
        previewFrame.getLocationInWindow(locale);
        float maxL = locale[0];
        float maxT = locale[1];
        float maxR = locale[0] + previewFrame.getWidth();
        float maxB = locale[1] + previewFrame.getHeight();

        Log.d(TAG, "check, r.width()=" + r.width() + ", r.height()="
                + r.height() + ", r.left=" + r.left
                + ", r.top=" + r.top + ", maxL=" + maxL + ", maxT=" + maxT
                + ", " + "maxR=" + maxR + ", maxB=" + maxB);

        // 屏幕左侧边界约束
        if (r.left > maxL) {
            curMatrix.postTranslate(maxL - r.left, 0);
        }
        // 屏幕右侧边界约束
        if (r.right < maxR) {
            curMatrix.postTranslate(maxR - r.right, 0);
        }
        // 屏幕上侧边界约束
        if (r.top > maxT) {
            curMatrix.postTranslate(0, maxT - r.top);
        }
        // 屏幕下侧边界约束
        if (r.bottom < maxB) {
            curMatrix.postTranslate(0, maxB - r.bottom);
        }
    }

    /**
     * 展示图像
     */
    private void show(final Uri uri,
                      final String imgFullName,
                      final int delayMS,
                      final boolean del) {
        // Shows or reuses the progress dialog and frees the previous bitmap, then sleeps delayMS
        // and decodes on a work thread.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.camera_reading_image), true, false);
        } else {
            progressDialog.show();
        }

        // 先回收之前的图像
        recycleBitmap();

        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if (delayMS > 0) {
                    try {
                        Thread.sleep(delayMS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                showImage(uri, imgFullName, del);
            }
        });
    }

    /**
     * Runs on the work thread. If decoding fails it dismisses the dialog and finishes on the main
     * thread, and shows a failure message.
     */
    private void showImage(final Uri uri,
                           final String imgFullName,
                           final boolean del) {
        Log.d(TAG, "showImage enter, bitmap=" + bitmap);

        bitmap = CameraUtil.getMatchedImage(this,
                uri,
                imgFullName,
                iv_camera_content);

        if (bitmap == null) {
            // 关闭提示框
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    goMain();
                }
            });
            ToastUtil.showTimeShort(getString(R.string.contact_phone_analysis_failed));
            return;
        } else {
            Log.d(TAG, "showImage bitmap=" + bitmap.isRecycled());
        }

        // Fits by width only. Example: a 1080-wide view and a 2160-wide bitmap give fitScale 0.5;
        // fitX is 0, and fitY centers the scaled height, truncated to a whole pixel.
        final int newW = iv_camera_content.getWidth();
        final int newH = iv_camera_content.getHeight();

        // 1.计算适合屏幕的宽度缩放比例
        final float fitScale = (float) newW / bitmap.getWidth();

        // 2.将源图像自适应屏幕
        final float fitX = (int) ((newW - bitmap.getWidth() * fitScale) / 2);
        final float fitY = (int) ((newH - bitmap.getHeight() * fitScale) / 2);

        // Deletes the source only after it has been decoded.
        if (del) {
            // imgFullName 和 uri 取其一即可
            CameraUtil.deleteImage(this, imgFullName, uri);
        }

        // Matrices are rebuilt on the main thread: scale about the origin first, then translate,
        // so the offsets are in screen pixels.
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // 重置变换矩阵
                reset();
                // 变换矩阵
                curMatrix = new Matrix();
                // 缩放矩阵
                curMatrix.postScale(fitScale, fitScale, 0, 0);
                // 移动矩阵
                curMatrix.postTranslate(fitX, fitY);
                // 当前矩阵
                preMatrix = new Matrix();
                prePoint = new PointF();

                // 图片边界校验
                check();
                // 重新设置屏幕坐标
                iv_camera_content.setImageMatrix(curMatrix);

                // 界面显示
                iv_camera_content.setImageBitmap(CropImageActivity2.this.bitmap);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Frees the bitmap and closes the dialog so neither outlives the activity.
        Log.d(TAG, "onDestroy");
        // 界面销毁的时候回收图像资源
        recycleBitmap();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Computes the same crop parameters as crop, without creating any bitmap, and returns them
     * with the nine matrix values. Here the frame's left is taken as 0, and widths are clamped to
     * the rounded image rectangle. Example: l -50, t 100 and boundTop 200 give realX 50, realY
     * 100, full frame width and height, and insets 0.
     */
    public SerializableMatrix createSerialMatrix() {
        if (curMatrix == null || bitmap == null) {
            return null;
        }
        // 图像的宽高
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // 预览框
        View iv_camera_crop = previewFrame;

        // 相对于屏幕左上角的坐标
        RectF r = CameraUtil.getCurrentRect(
                curMatrix,
                bitmap.getWidth(),
                bitmap.getHeight());
        float l = r.left;
        float t = r.top;
        Rect rect = new Rect();
        iv_camera_crop.getGlobalVisibleRect(rect);
        int topH = rect.top;

        Log.d(TAG, "crop topH=" + topH);
        int curLeft = 0;
        int boundTop = topH + curLeft;

        // 图像实际裁剪参数
        int realX = (l > 0 ? 0 : (int) (0 - l));
        int realY = (t > 0 ? (boundTop < t ? 0 : (int) (boundTop - t))
                : ((int) (boundTop + Math.abs(t))));
        int realW = (l > 0 ? (int) (iv_camera_crop.getWidth() - (l - 0))
                : iv_camera_crop.getWidth());
        int realH = (t - boundTop > 0 ? (int) (iv_camera_crop.getHeight() - (t - boundTop))
                : iv_camera_crop.getHeight());
        realW = realX + realW > Math.round(r.width()) ? Math.round(r.width()) - realX : realW;
        realH = realY + realH > Math.round(r.height()) ? Math.round(r.height()) - realY : realH;

        float realScale = 0;
        // realScale stays 0 unless a positive size limit is exceeded.
        if ((imageMaxWidth > 0 && realW > imageMaxWidth)
                || (imageMaxHeight > 0 && realH > imageMaxHeight)) {
            realScale = ImageUtil.calcShrinkScale(realW, realH,
                    imageMaxWidth,
                    imageMaxHeight);
        }

        // 裁剪点在结果图中的位置
        int inBitmapLeft = (l > 0 ? (int) l : 0);
        int inBitmapTop = (t > 0 ? (boundTop < t ? (int) (t - boundTop) : 0)
                : 0);

        SerializableMatrix serialMatrix = new SerializableMatrix();
        serialMatrix.realX = realX;
        serialMatrix.realY = realY;
        serialMatrix.realW = realW;
        serialMatrix.realH = realH;
        serialMatrix.realScale = realScale;
        serialMatrix.inBitmapLeft = inBitmapLeft;
        serialMatrix.inBitmapTop = inBitmapTop;
        serialMatrix.width = iv_camera_crop.getWidth();
        serialMatrix.height = iv_camera_crop.getHeight();

        float[] values = new float[9];
        curMatrix.getValues(values);
        serialMatrix.matrixValus = values;

        return serialMatrix;
    }

    /**
     * Draws the transformed image into a new bitmap whose origin is the top-left of the image's
     * on-screen rectangle, so a frame pixel maps to the offset from r.left and r.top. Returns
     * early without setting bitmapCropped when matrices or bitmap are missing.
     */
    private void crop() {
        if (curMatrix == null || bitmap == null) {
            return;
        }

        // 根据缩放矩阵得到新的图片
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap tmpB = Bitmap.createBitmap(bitmap, 0, 0, w, h, curMatrix, true);

        if (tmpB == null) {
            return;
        }

        // 预览框
        View iv_camera_crop = previewFrame;

        // 相对于屏幕左上角的坐标
        RectF r = CameraUtil.getCurrentRect(
                curMatrix,
                bitmap.getWidth(),
                bitmap.getHeight());
        float l = r.left;
        float t = r.top;
        Rect rect = CameraUtil.getRectNoStatusBar(iv_camera_crop);
        int topH = rect.top;
        // 图像裁剪条件
        int boundLeft = rect.left;
        int curLeft = 0;
        int boundTop = topH + curLeft;
        // 图像实际裁剪参数
        int realX = l > boundLeft ? 0 : (int) (boundLeft - l);
        int realY = (t > 0 ? (boundTop < t ? 0 : (int) (boundTop - t))
                : ((int) (boundTop + Math.abs(t))));

        int realW = (int) (l > boundLeft ? (iv_camera_crop.getWidth() - (l - boundLeft))
                : iv_camera_crop.getWidth());
        int realH = (t - boundTop > 0 ? (int) (iv_camera_crop.getHeight() - (t - boundTop))
                : iv_camera_crop.getHeight());

        realW = realX + realW > tmpB.getWidth() ? tmpB.getWidth() - realX
                : realW;
        realH = realY + realH > tmpB.getHeight() ? tmpB.getHeight() - realY
                : realH;

        Log.d(TAG, "crop, l=" + l + ", t=" + t
                + ", curDegree=" + curDegree
                + ", realX=" + realX
                + ", realY=" + realY
                + ", " + "realW=" + realW
                + ", realH=" + realH
                + ", tmpB.getWidth()=" + tmpB.getWidth()
                + ", tmpB.getHeight()=" + tmpB.getHeight()
                + ", cropH=" + iv_camera_crop.getHeight()
                + ", " + "topH=" + topH
                + ", boundLeft=" + boundLeft
                + ", boundTop=" + boundTop);

        Bitmap tmp = Bitmap.createBitmap(tmpB, realX, realY, realW, realH);

        // 超过最大宽高时按比例缩小
        if ((imageMaxWidth > 0 && realW > imageMaxWidth)
                || (imageMaxHeight > 0 && realH > imageMaxHeight)) {
            float tmpScale = ImageUtil.calcShrinkScale(realW, realH,
                    imageMaxWidth,
                    imageMaxHeight);
            if (tmpScale > 0) {
                Bitmap tmpBk = tmp;
                tmp = ImageUtil.createScaledBitmap(tmp, tmpScale);
                if (tmpBk != tmp) {
                    tmpBk.recycle();
                }
            }
        }

        // 裁剪背景（预览框宽高）
        Bitmap tmpBitmap = Bitmap.createBitmap(iv_camera_crop.getWidth(),
                iv_camera_crop.getHeight(), tmpB.getConfig());
        // 在背景上面贴裁剪出来的图像
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();

        // 裁剪点在结果图中的位置
        int inBitmapLeft = (l > boundLeft ? (int) l : 0);
        int inBitmapTop = (t > 0 ? (boundTop < t ? (int) (t - boundTop) : 0)
                : 0);
        canvas.drawBitmap(tmp, inBitmapLeft, inBitmapTop, paint);

        if (tmp != tmpBitmap) {
            tmp.recycle();
        }
        tmp = tmpBitmap;

        // Bitmap.createBitmap may return its source, so tmpB is recycled only when it is a
        // different object from bitmap.
        if (tmpB != bitmap) {
            tmpB.recycle();
        }

        if (tmp == null) {
            showMsg(getString(R.string.camera_crop_image_failed));
        } else {
            bitmapCropped = tmp;
        }
    }

    /**
     * 按当前变换矩阵生成新的原图
     */
    private void adjustSrcBitmap() {
        // Must run after crop, which still needs the old bitmap and full matrix. r is measured
        // before bitmap is replaced, so the translation puts the new bitmap where the transformed
        // image was.
        if (curMatrix == null || bitmap == null) {
            return;
        }
        // 根据缩放矩阵得到新的图片
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // After this, bitmap already contains the transformation, so curMatrix is reduced to the
        // position of the new bitmap on screen.
        RectF r = CameraUtil.getCurrentRect(curMatrix, w, h);
        final Bitmap tmpB = Bitmap.createBitmap(bitmap, 0, 0, w, h, curMatrix, true);

        bitmap = tmpB;
        curMatrix.setTranslate(r.left, r.top);
        // View updates are posted to the main thread because this runs on the worker.
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                iv_camera_content.setImageBitmap(tmpB);
                iv_camera_content.setImageMatrix(curMatrix);
            }
        });
    }

    /**
     * Saves the cropped and transformed images under fixed names in the same folder. complete runs
     * only when both results exist, carry the same code, and that code is 1. Example: codes 1 and
     * 0 mismatch and show the failure toast.
     */
    private void saveBitmap() {
        if (bitmap == null) {
            Log.d(TAG, "saveBitmap, bitmapCroped is null");
            return;
        }

        String savePath = TextUtils.isEmpty(imageOutPath) ? CameraStorage.getSubImagePath()
                : imageOutPath;
        SaveResult result1 = CameraUtil.saveBitmap(bitmapCropped,
                savePath,
                "photo_crop_img.dat",
                imageType, imageQuality);

        SaveResult result2 = CameraUtil.saveBitmap(bitmap,
                savePath,
                "photo_src_img.dat",
                imageType, imageQuality);

        if (result1 == null
                || result2 == null
                || result1.result != result2.result) {
            Log.d(TAG, "saveBitmap, result is null");
            showMsg(getString(R.string.camera_save_image_failed));
            return;
        }
        switch (result1.result) {
            case 1:
                Log.d(TAG, "saveBitmap, save croped image succeed");
                cropImagePath = result1.savedPath;
                imagePath = result2.savedPath;
                complete();
                break;

            default:
                Log.d(TAG, "saveBitmap,"
                        + " unknow error, save croped image failed");

                showMsg(getString(R.string.camera_save_image_failed));
                break;

        }
    }

    /**
     * Posts the toast to the main thread so worker code can call it.
     */
    private void showMsg(final String msg) {
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CropImageActivity2.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancels with an empty result and closes the screen.
     */
    private void goMain() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Clears gesture state. Its caller, showImage, recreates curMatrix, preMatrix and prePoint
     * right after.
     */
    private void reset() {
        preMatrix = null;
        curMatrix = null;
        prePoint = null;
        curDegree = 0;
        preScale = 1;
        curScale = 1;
        iv_camera_content.setImageMatrix(null);
    }

    /**
     * Hands both saved paths back with RESULT_OK and closes the screen.
     */
    private void complete() {
        Intent intent = new Intent();
        intent.putExtra("extra_compounded_image_path",
                cropImagePath);
        intent.putExtra("extra_source_image_path",
                imagePath);
        // 返回结果给调用方
        setResult(RESULT_OK, intent);
        // 关闭该页面
        finish();
    }

    /**
     * Detaches the bitmap from the view before recycling, so the view does not keep drawing a
     * recycled bitmap; repeated calls do nothing.
     */
    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d(TAG, "recyleBitmap");
            iv_camera_content.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Quality outside 0 to 100 falls back to 100. Negative size limits become 0, which the shrink
     * tests in crop and createSerialMatrix treat as no limit.
     */
    private void reviseImageParams() {
        // 保存格式只支持 1 与 2, 其他值使用默认格式
        if (imageType != 1
                && imageType != 2) {
            imageType = 1;
        }
        if (imageQuality < 0 || imageQuality > 100) {
            imageQuality = 100;
        }
        if (imageMaxWidth < 0) {
            imageMaxWidth = 0;
        }
        if (imageMaxHeight < 0) {
            imageMaxHeight = 0;
        }
    }
}
