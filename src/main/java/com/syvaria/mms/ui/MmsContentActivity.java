/*
 * Shows one MMS message, found by the id in the launching intent, and switches the screen between
 * the message content and prompts for its download state. onCreate loads the MmsInfo and registers
 * XmsBiz watchers only when its status is nonzero. Each watcher callback fetches the message again
 * and reruns initView, which picks a screen from downloadSt. Each state rebinds the same bottom
 * button: it deletes the message when content is shown and starts a download otherwise. Tapping
 * the content offers to save its image parts as PNG files under the external storage root's
 * Pictures folder.
 */
package com.syvaria.mms.ui;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.MmsPartInfo;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.mms.MmsUtil;
import com.syvaria.mms.transaction.MmsTransactionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MmsContentActivity extends BaseActivity {
    /**
     * Appended straight to the external storage root path, so the leading and trailing slashes let
     * a file name follow with no separator.
     */
    private static final String MMS_PART_IMAGE_PATH = "/Pictures/";
    private static final String MMS_PART_IMAGE_EXT = ".png";
    /**
     * Key of the long id that startMmsContentActivity writes and initData reads.
     */
    private static final String EXTRA_MMS_ID = "extra_mms_id";

    private View mLayoutTopbar;
    private View mLayoutBottombar;
    private View mBtnDelete;
    private TextView mTextMmsInfo;
    private View mLayoutError;
    private TextView mTextErrorHint;
    private ImageView mImageErrorIco;
    private TextView mTextDeleteSms;

    /**
     * The save-image dialog is kept in these fields so its cancel listener can dismiss it; the
     * delete dialog uses a local builder instead.
     */
    private SyvariaAlertDialog alertDialog;
    private SyvariaAlertDialog.Builder builder;

    private MmsInfo mMmsInfo;
    /**
     * Records whether the watchers were registered, so onDestroy unregisters them only in that
     * case.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.act_mms_content);

        // Finishing and returning before any view setup lets every later method assume mMmsInfo is
        // non-null.
        if (!initData()) {
            finish();
            return;
        }

        // With status 0 no watcher is registered, so XmsBiz events never refresh this screen.
        if (mMmsInfo.status != 0) {
            XmsBiz.getInstance().registerWatcher(mXmsBizWatcher);
            XmsBiz.getInstance().registerRawWatcher(mXmsBizRawWatcher);
            mBinded = true;
        }

        setupView();
        initView();
        bindEvent();
    }

    @Override
    protected void onDestroy() {
        if (mBinded) {
            XmsBiz.getInstance().unregisterWatcher(mXmsBizWatcher);
            XmsBiz.getInstance().unregisterRawWatcher(mXmsBizRawWatcher);
        }
        super.onDestroy();
    }

    private boolean initData() {
        long mmsId = getIntent().getLongExtra(EXTRA_MMS_ID, -1);
        // A missing extra gives -1, and an id of 0 also fails this check; either way mMmsInfo
        // stays null and initData returns false.
        if (mmsId > 0) {
            mMmsInfo = XmsBiz.getInstance().getMms(mmsId);
        }

        if (mMmsInfo != null) {
            return true;
        }

        return false;
    }

    private void setupView() {
        mLayoutTopbar = this.findViewById(R.id.layout_mms_list_topbar);
        mLayoutBottombar = this.findViewById(R.id.layout_mms_list_bottombar);
        mBtnDelete = this.findViewById(R.id.layout_delete_mms);
        mTextMmsInfo = (TextView) this.findViewById(R.id.text_mms_info);
        mLayoutError = this.findViewById(R.id.layout_error);
        mImageErrorIco = (ImageView) this.findViewById(R.id.image_error_ico);
        mTextErrorHint = (TextView) this.findViewById(R.id.text_error_hint);
        mTextDeleteSms = (TextView) this.findViewById(R.id.text_delete_mms);
    }

    private void initView() {
        int statusBarHeight = UiUtil.getStatusBarHeight(this);
        // initView also runs again from doUpdateUi, which is harmless here because the top padding
        // is set to the same status bar height each time.
        mLayoutTopbar.setPadding(0, statusBarHeight, 0, 0);
        initMmsInfo();
    }

    private void bindEvent() {
    }

    private void initMmsInfo() {
        // Any downloadSt value not in the switch below changes no view, so the screen keeps its
        // layout defaults or its previous state.
        List<MmsPartInfo> parts = XmsBiz.getInstance().getMmsPartListOf(mMmsInfo.xmsId);
        boolean emptyParts = parts == null || parts.isEmpty();
        Log.d("MmsContetnActivity", "initMmsInfo status=" + mMmsInfo.downloadSt + " flag=" + emptyParts);
        // A downloaded MMS without any parts is treated as a failed download
        if (mMmsInfo.downloadSt == 0 && emptyParts) {
            // The change is written into mMmsInfo itself, so it lasts until doUpdateUi replaces
            // the object; for example, state 0 with a null or empty part list becomes 130 and
            // shows the failed prompt.
            mMmsInfo.downloadSt = 130;
        }
        switch (mMmsInfo.downloadSt) {
            case 0:
                makeMmsInfo();
                break;
            case 128:
                promptNotDownload();
                break;
            case 129:
                promptDownloading();
                break;
            case 130:
            case 135:
                promptDownloadFailed();
                break;
        }
    }

    private void makeMmsInfo() {
        SpannableStringBuilder mmsContent = MmsUtil.getMmsContent(this, mMmsInfo);
        mTextMmsInfo.setText(mmsContent);
        // LinkMovementMethod makes the clickable spans in the built content respond to taps.
        mTextMmsInfo.setMovementMethod(LinkMovementMethod.getInstance());
        // Stops the spin started by promptDownloading when a download finishes while this screen
        // is open.
        mImageErrorIco.clearAnimation();
        mLayoutError.setVisibility(View.GONE);
        mLayoutBottombar.setVisibility(View.VISIBLE);
        mTextMmsInfo.setVisibility(View.VISIBLE);
        // This replaces whichever listener an earlier prompt set on the same button, so the button
        // now deletes instead of downloading.
        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(MmsContentActivity.this);
                builder.setContent(getString(R.string.mms_mms_content_delete_mms_hint));
                builder.setButtonOK(getString(R.string.text_delete), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Deletes only this message, passed as a one-element id list, and then
                        // closes the screen because nothing is left to show.
                        XmsBiz.getInstance().deleteMultiXms(null, Arrays.asList(mMmsInfo.xmsId));
                        finish();
                    }
                });
                builder.setButtonCancel(getString(R.string.text_cancel), null);
                builder.create().show();
            }
        });
        mTextMmsInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new builder and dialog replace the stored ones on every tap, so the cancel
                // listener always dismisses the dialog from the latest tap.
                builder = new SyvariaAlertDialog.Builder(MmsContentActivity.this);
                builder.setContent(getString(R.string.mms_part_image_save_title));
                builder.setButtonOK(getString(R.string.text_ok_1), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                saveMmsImage();
                            }
                        });
                    }
                });

                builder.setButtonCancel(getString(R.string.text_cancel), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    private void saveMmsImage() {
        // Parts are fetched again at save time. Each part whose content type starts with "image/"
        // is decoded and written to its own file, and all other parts are skipped.
        List<MmsPartInfo> parts = XmsBiz.getInstance().getMmsPartListOf(mMmsInfo.xmsId);
        if (parts != null) {
            for (MmsPartInfo part : parts) {
                if (part.contentType.startsWith("image/")) {
                    int MAX_IMG_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
                    int MAX_IMG_WIDTH = 0;
                    Bitmap bitmap = MmsUtil.getBitmap(this, part.partId, MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
                    // A part that fails to decode is skipped without any message to the user.
                    if (bitmap != null) {
                        saveBitmapToSDcard(bitmap);
                    }
                }
            }
        }
    }

    private void saveBitmapToSDcard(Bitmap bitmap) {
        if (bitmap != null) {
            // Builds the target folder path, the external storage root followed by "/Pictures/".
            String filePath = Environment.getExternalStorageDirectory().getPath().toString() + MMS_PART_IMAGE_PATH;
            // The file name is the current time in milliseconds plus ".png", so each save made at
            // a different millisecond gets its own name.
            String fileName = filePath + System.currentTimeMillis() + MMS_PART_IMAGE_EXT;
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            FileOutputStream fos = null;
            try {
                file = new File(fileName);
                file.createNewFile();
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // Clearing the reference after an explicit close means the finally block only has
                // an open stream to close when an IOException skipped the normal close.
                fos = null;
                // The toast shows the full path of the saved file.
                Toast.makeText(this, "图片保存在:" + fileName, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fos);
            }
        }
    }

    private void promptDownloadFailed() {
        // Clears any spin left from the downloading prompt before the static failure icon is
        // shown.
        mImageErrorIco.clearAnimation();
        mImageErrorIco.setImageResource(R.drawable.mms_mms_content_download_failed_ico);
        mTextErrorHint.setText(R.string.mms_mms_status_download_failed_hint);
        // The same bottom button is relabelled here as a retry.
        mTextDeleteSms.setText(R.string.mms_mms_reset_download);
        mLayoutError.setVisibility(View.VISIBLE);
        mTextMmsInfo.setVisibility(View.GONE);
        mLayoutBottombar.setVisibility(View.VISIBLE);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The screen switches to the downloading prompt at once, without waiting for a
                // result; a later watcher event goes through doUpdateUi and replaces it.
                MmsTransactionUtil.downloadMms(MmsContentActivity.this, mMmsInfo);
                promptDownloading();
            }
        });
    }

    private void promptDownloading() {
        // The button label is not changed here, so it keeps the text set by the previous prompt.
        mImageErrorIco.setImageResource(R.drawable.mms_mms_content_loading_ico);
        mImageErrorIco.setVisibility(View.VISIBLE);
        mTextErrorHint.setText(R.string.mms_mms_status_downloading_hint);
        // Pivots at half the icon's width and height so it spins in place, one full turn every
        // 3000 ms, repeating without end at a steady speed.
        Animation lRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        lRotate.setDuration(3000);
        lRotate.setRepeatCount(Animation.INFINITE);
        lRotate.setFillAfter(true);
        lRotate.setInterpolator(new LinearInterpolator());
        mImageErrorIco.startAnimation(lRotate);

        mLayoutError.setVisibility(View.VISIBLE);
        mTextMmsInfo.setVisibility(View.GONE);
        mLayoutBottombar.setVisibility(View.VISIBLE);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping during a download calls downloadMms again and restarts the spin.
                MmsTransactionUtil.downloadMms(MmsContentActivity.this, mMmsInfo);
                promptDownloading();
            }
        });
    }

    private void promptNotDownload() {
        // Integer division into whole kilobytes, so 150000 bytes shows as 146 and anything under
        // 1024 bytes shows as 0.
        int size = mMmsInfo.size / 1024;
        String expireTime = TimeUtil.simpleFormat(this, mMmsInfo.expireTime);
        mTextErrorHint.setText(getString(R.string.mms_mms_status_not_download_hint, size, expireTime));
        mTextDeleteSms.setText(R.string.mms_mms_download);
        mLayoutError.setVisibility(View.VISIBLE);
        mTextMmsInfo.setVisibility(View.GONE);
        // Hides the icon; promptDownloading makes it visible again once a download starts.
        mImageErrorIco.setVisibility(View.GONE);
        mLayoutBottombar.setVisibility(View.VISIBLE);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MmsTransactionUtil.downloadMms(MmsContentActivity.this, mMmsInfo);
                promptDownloading();
            }
        });
    }

    /**
     * Both data and situation changes lead to the same full refresh.
     */
    private XmsBiz.IXmsBizWatcher mXmsBizWatcher = new XmsBiz.IXmsBizWatcher() {

        @Override
        public void onXmsSituationChanged() {
            doUpdateUi();
        }

        @Override
        public void onXmsDataChanged() {
            doUpdateUi();
        }
    };

    /**
     * All five callbacks ignore their arguments, so an event about any message refreshes this
     * screen.
     */
    private XmsBiz.IXmsBizRawWatcher mXmsBizRawWatcher = new XmsBiz.IXmsBizRawWatcher() {

        @Override
        public void onRawXmsSentOf(XmsClassType xmsClassType, long xmsId) {
            doUpdateUi();
        }

        @Override
        public void onRawXmsSendingTimeoutOf(XmsClassType xmsClassType, long xmsId) {
            doUpdateUi();
        }

        @Override
        public void onRawXmsDeliveryOf(XmsClassType xmsClassType, long xmsId) {
            doUpdateUi();
        }

        @Override
        public void onRawNewXmsRecvOf(BaseXmsInfo xmsInstance) {
            doUpdateUi();
        }

        @Override
        public void onRawXmsSendingErrorOf(XmsClassType xmsClassType, long xmsId, int errorType) {
            doUpdateUi();
        }
    };

    /**
     * Every watcher callback ends here, whatever xmsId the event carries. The MmsInfo is fetched
     * again, so a finished download shows its content; a deleted one keeps the last state.
     */
    private void doUpdateUi() {
        MmsInfo mmsInfo = XmsBiz.getInstance().getMms(mMmsInfo.xmsId);
        if (mmsInfo != null) {
            mMmsInfo = mmsInfo;
        }
        // Rerunning initView also reruns initMmsInfo, so a message still at state 0 with no parts
        // is again marked 130.
        initView();
    }

    /**
     * Builds the intent with the id under EXTRA_MMS_ID; onCreate finishes at once unless the id is
     * above 0 and XmsBiz finds the message.
     */
    public static void startMmsContentActivity(Context context, long mmsId) {
        Intent intent = new Intent(context, MmsContentActivity.class);
        intent.putExtra(EXTRA_MMS_ID, mmsId);
        context.startActivity(intent);
    }

}
