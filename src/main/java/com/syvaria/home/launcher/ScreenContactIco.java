/*
 * Renders a home-screen tile for one contact: the contact's name, a background chosen per contact,
 * and a photo scaled, cropped and masked to the tile's frame. updateInfo stores the
 * LauncherContactInfo as the view tag, and the click handler and photo loading read it back from
 * there. The photo is built right away when the view already has a size, or later from a
 * layout-change listener once it has one. Both paths go through doCalcContactFace to
 * setContactPhoto, which uses a per-view cache or decodes on a worker thread and hands the result
 * back to the main thread. onMeasure trims the name once per update so it fits the parent's width.
 */
package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.foundation.ContactBgManager;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.home.launcher.util.ContactPhotoUtil;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ScreenContactIco extends ItemIcon {
    /**
     * Extra keys put on the intent that the click handler sends.
     */
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    
    private TextView mTitle;
    private ImageView mImageContactPhoto;
    private View mLayoutIcoBg;
    /**
     * Inner width last used to build the photo from a layout change; a later layout with the same
     * width does not rebuild it.
     */
    private int mLayoutWidth;
    /**
     * True after each updateInfo until the next onMeasure has trimmed the title to fit.
     */
    private boolean mRelayout = true;
    /**
     * Built photos keyed by contact id and size. sizeOf is not overridden, so the limit counts
     * entries rather than bytes. Soft references let the collector reclaim bitmaps under memory
     * pressure, so a hit can still come back empty. updateInfo empties the cache for each new
     * contact.
     */
    private LruCache<String, SoftReference<Bitmap>> mCache = new LruCache<String, SoftReference<Bitmap>>(5*1024*1024);
    private static final String EXTRA_FROM_HOME = "extra_from_home";
    
    public ScreenContactIco(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    // The tag is the LauncherContactInfo set by updateInfo; a click before any
                    // update, or with another tag type, does nothing.
                    Object tag = getTag();
                    if (null != tag && tag instanceof LauncherContactInfo) {
                        UserEventReporter.setEventSource(3);
                        LauncherContactInfo info = (LauncherContactInfo)tag;
                        // Explicit intent naming the contact screen inside this app's own package,
                        // carrying the contact id, the phone number and a flag marking the launch
                        // as coming from home. FLAG_ACTIVITY_NEW_TASK lets the start work whatever
                        // kind of context the view holds.
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(getContext().getPackageName(),
                                "com.syvaria.contact.ui.ContactActivity")); //$NON-NLS-1$
                        intent.putExtra(EXTRA_CONTACT_ID, info.contactId);
                        intent.putExtra(EXTRA_PHONE_NUMBER, info.contactPhone);
                        intent.putExtra(EXTRA_FROM_HOME, true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(getContext(), intent);
                    }
                    
                
                }catch(Exception e){
                    e.printStackTrace();
                }catch(Error e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onFinishInflate() {
        mTitle = (TextView)findViewById(R.id.text_contact_name);
        mImageContactPhoto = (ImageView)findViewById(R.id.image_contact_ico);
        mLayoutIcoBg = findViewById(R.id.layout_ico_bg);
        
        // Builds the photo once the tile has a size, and again whenever its inner width changes,
        // for tiles that get their info before they are laid out.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Inner size without padding; e.g. a 240 px wide tile with 10 px padding on each
                // side gives w = 220.
                final int w = (right - left) - getPaddingLeft() - getPaddingRight();
                final int h = (bottom - top) - getPaddingTop() - getPaddingBottom();
                // Reacts only in the 4_1 layout or when the tile is at most half the screen wide,
                // and only when the width differs from the last one handled; e.g. on a 720 px
                // screen a 300 px tile qualifies, but outside 4_1 a 400 px tile does not.
                if ((SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1 ||
                        w <= (AndroidSystemUtil.getScreenWidth(getContext()) / 2)) && mLayoutWidth != w) {
                    mLayoutWidth = w;
                    // Posted so the photo work runs after the current layout pass rather than
                    // inside it.
                    post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // In the 4_1 layout the photo width comes from a fixed dimension
                            // rather than the measured width, the same rule updateInfo uses.
                            if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
                                int width = (int) getResources().getDimension(
                                        R.dimen.workspace_ico_layout_width_4_1);
                                doCalcContactFace(width, h);
                            } else {
                                doCalcContactFace(w, h);
                            }
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
    
    @Override
    public void updateInfo(final ItemInfo info) {
        if (info instanceof LauncherContactInfo) {
            // Makes the next onMeasure trim the new name.
            mRelayout = true;
            LauncherContactInfo contactInfo = (LauncherContactInfo)info;
            setTag(contactInfo);
            mTitle.setText(contactInfo.contactName);
            // Optional font override in pixels, applied only when the build flag is on and a
            // positive size is configured.
            if (BuildInfo.ENABLE_AUTO_MATCH_ICON_FONT_SIZE && LauncherConfig.getInstance().getIconFontSize() > 0) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LauncherConfig.getInstance().getIconFontSize());
            }
            // Emptied so that a photo of the previous contact is not served for this one.
            clearCache();
            // If the view already has a size, the photo is built now; otherwise the layout
            // listener builds it. Building here also covers a contact swap at an unchanged width,
            // which the listener skips.
            if (getWidth() > 0 && getHeight() > 0) {
                if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
                    //计算联系人头像的宽度
                    int width = (int) getResources().getDimension(R.dimen.workspace_ico_layout_width_4_1);
                    doCalcContactFace(width, getHeight());
                } else {
                    doCalcContactFace(getWidth(), getHeight());
                }
            }
            
            // Background resource picked from the contact info by ContactBgManager.
            int contactBgResId = ContactBgManager.getInstance().getBgResIdByContactInfo(contactInfo);
            mLayoutIcoBg.setBackgroundResource(contactBgResId);
        }
    }

    /**
     * Reads the contact back from the tag, so it only does something after updateInfo has set a
     * LauncherContactInfo.
     */
    private void doCalcContactFace(int w, int h) {
        final Object tag = getTag();
        if (null != tag && tag instanceof LauncherContactInfo) {
            LauncherContactInfo info = (LauncherContactInfo)tag;
            setContactPhoto(info.contactId, w, h);
        }
    }

    /**
     * A cache hit is shown at once on the calling thread. On a miss, a worker thread opens the
     * contact's photo stream, decodes it and shapes it with convertBmp, and then the main thread
     * shows it and caches it. With no photo, or a failed decode or shaping, the main thread gets
     * null and the default icon is shown. Null is not cached, so the next call tries again.
     */
    private void setContactPhoto(final long contactId, final int width, final int height) {
        try {            
            Bitmap bitmap = getContactFaceInCache(contactId, width, height);
            if (null != bitmap) {
                setContactFaceToImageView(bitmap);
            } else {
                SyvariaApplication.getInstance()
                        .runOnWorkThread(new Runnable() {

                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                InputStream bitmapStream = ContactPhotoUtil.openContactPhotoInputStream(getContext(),
                                        contactId, true);
                                if (null != bitmapStream) {
                                    Bitmap tmpBitmap = BitmapUtil.getBitmapByInputStream(bitmapStream);
                                    if (null != tmpBitmap) {
                                        bitmap = convertBmp(tmpBitmap, width, height);
                                    }
                                } 
                                final Bitmap faceBitmap = bitmap;
                                SyvariaApplication.getInstance()
                                        .runOnMainThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                setContactFaceToImageView(faceBitmap);
                                                setContactFaceToCache(
                                                        contactId, width, height, faceBitmap);
                                            }
                                        });
                            }
                        });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * A null or recycled bitmap falls back to the default icon for the current layout type: 4_1,
     * 4_2 or any other.
     */
    private void setContactFaceToImageView(final Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            mImageContactPhoto.setImageBitmap(bitmap);
        } else {
            if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
                mImageContactPhoto.setImageResource(R.drawable.launcher_contact_def_ico_4_1);
            } else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
                mImageContactPhoto.setImageResource(R.drawable.launcher_contact_def_ico_1_4_2);
            } else {
                mImageContactPhoto.setImageResource(R.drawable.launcher_contact_def_ico_1);
            }
        }
    }
    
    /**
     * Scales bm to cover the outerW x outerH tile while keeping its aspect ratio, then draws a
     * tile-sized slice of it through the layout's nine-patch frame. Both the input and the scaled
     * copy are recycled, and any Exception or Error gives null.
     */
    private Bitmap convertBmp(Bitmap bm, int outerW, int outerH) {
    	Bitmap result;
    	
    	try{

        int w;
        int h;
        
        Bitmap wbit;
        
        // Landscape or square tile: first match the width; if the scaled height would fall short,
        // match the height instead. E.g. for a 200x100 tile a 400x300 photo gives h = 150 ≥ 100,
        // so it is scaled to 200x150, while a 400x100 photo gives h = 50 < 100, so it is scaled to
        // height 100, i.e. 400x100.
        if(outerW >= outerH) {
        	w = outerW;
        	h = bm.getHeight() * w / bm.getWidth();
        	if(h < outerH) {
        		h = outerH;
        		w = bm.getWidth() * h / bm.getHeight();
        		wbit = convertToHeight(bm, h);
        	} else {
        		wbit = convertToWidth(bm, w);
        	}
        	
        } else {
        	// Portrait tile: the mirror of the branch above, matching the height first and falling
        	// back to the width.
        	h = outerH;
        	w = bm.getWidth() * h / bm.getHeight();
        	if(w < outerW) {
        		w = outerW;
        		h = bm.getHeight() * w / bm.getWidth();
        		wbit = convertToWidth(bm, w);
        	} else {
        		wbit = convertToHeight(bm, h);
        	}
        	
        }
        
        // The result is ARGB_8888 so the areas outside the frame can stay transparent.
        result = Bitmap.createBitmap(outerW, outerH, Bitmap.Config.ARGB_8888);
        
        Canvas mCanvas = new Canvas(result);
        
        NinePatchDrawable mTabSelectorLeft;
        // The frame drawable depends on the layout type; its alpha becomes the mask for the photo.
        if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
            mTabSelectorLeft = (NinePatchDrawable) mContext
                    .getResources().getDrawable(R.drawable.contact_photo_def_ico_4_1);
        } else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
            mTabSelectorLeft = (NinePatchDrawable) mContext
                    .getResources().getDrawable(R.drawable.contact_photo_def_ico_4_2);
        } else {
            mTabSelectorLeft = (NinePatchDrawable) mContext
                    .getResources().getDrawable(R.drawable.contact_photo_def_ico);
        }
        mTabSelectorLeft.setBounds(0, 0, outerW, outerH);
        mTabSelectorLeft.draw(mCanvas);
                
        Paint mPaint = new Paint();
        // SRC_IN keeps the alpha already drawn and fills it with the photo, which clips the photo
        // to the frame drawn just before.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Top of the source slice: half the scaled height minus two thirds of the tile height,
        // never below 0. For the 200x150 example this is 150/2 - 100*2/3 = 75 - 66 = 9, so rows 9
        // to 109 are used; for the 400x100 case the value is negative, so the slice starts at row
        // 0 and takes the left 200 columns.
        int tm = h / 2 - outerH * 2 / 3;
        if(tm <= 0) tm = 0;
        Rect rect = new Rect(0, tm, outerW, outerH + tm);
        Rect rectDest = new Rect(0, 0, outerW, outerH);
        mCanvas.drawBitmap(wbit, rect, rectDest, mPaint);
        
        // Only the returned bitmap survives; callers must not use bm after this.
        if(!wbit.isRecycled()){
        	wbit.recycle();
        }
        if(!bm.isRecycled()){
        	bm.recycle();
        }
    	}catch(Exception e){
    		e.printStackTrace();
    		result = null;
    	}catch(Error e){
    		e.printStackTrace();
    		result = null;
    	}
        
        return result;
	}
    
    /**
     * Scales to the given width with the height in proportion, truncated by integer division; e.g.
     * 400x300 at width 200 gives 200x150. A null input gives null, and a bitmap with no reported
     * config is copied as RGB_565.
     */
    private static Bitmap convertToWidth(Bitmap inBitmap, int width) {
        Bitmap bmp;

        if (inBitmap == null) {
            bmp = null;
        } else{
            Rect bmpRect = new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight());// src
            int w = width;
            int h = inBitmap.getHeight() * w / inBitmap.getWidth();
            RectF bmpRectF = new RectF(0, 0, w, h);
            bmp = Bitmap.createBitmap(w, h, inBitmap.getConfig() == null ? Bitmap.Config.RGB_565 : inBitmap.getConfig());
            Canvas mCanvas = new Canvas(bmp);
            mCanvas.drawBitmap(inBitmap, bmpRect, bmpRectF, null);
        }

        return bmp;
    }
    
    /**
     * Height-based counterpart of convertToWidth; e.g. 300x600 at height 200 gives 100x200.
     */
    private static Bitmap convertToHeight(Bitmap inBitmap, int height) {
        Bitmap bmp;

        if (inBitmap == null) {
            bmp = null;
        } else{
            Rect bmpRect = new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight());// src
            int h = height;
            int w = inBitmap.getWidth() * h / inBitmap.getHeight();
            RectF bmpRectF = new RectF(0, 0, w, h);
            bmp = Bitmap.createBitmap(w, h, inBitmap.getConfig() == null ? Bitmap.Config.RGB_565 : inBitmap.getConfig());
            Canvas mCanvas = new Canvas(bmp);
            mCanvas.drawBitmap(inBitmap, bmpRect, bmpRectF, null);
        }

        return bmp;
    }
    
    /**
     * Returns null on a miss, when the soft reference has been cleared, or when the bitmap was
     * recycled.
     */
    private Bitmap getContactFaceInCache(long contactId, int width, int height) {
        Bitmap bitmap = null;
        String faceKey = getFaceKey(contactId, width, height);
        SoftReference<Bitmap> bmpRef = mCache.get(faceKey);
        if (null != bmpRef) {
            bitmap = bmpRef.get();
        }
        if (null != bitmap && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Null results are not stored.
     */
    private void setContactFaceToCache(long contactId, int width, int height, Bitmap bitmap) {
        if (null != bitmap) {
            String faceKey = getFaceKey(contactId, width, height);
            mCache.put(faceKey, new SoftReference<Bitmap>(bitmap));
        }
    }
    
    private void clearCache() {
        mCache.evictAll();
    }
    
    /**
     * The key includes the size, so a resize misses the cache; e.g. contact 42 at 200x100 maps to
     * "42_200_100".
     */
    private String getFaceKey(long contactId, int width, int height) {
        return String.format("%d_%d_%d", Long.valueOf(contactId), Integer.valueOf(width), Integer.valueOf(height));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the normal measure first so the title's parent has a measured width to trim
        // against.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Drops one trailing character at a time until the text fits the parent's inner width or
        // is empty; e.g. if each character measures 30 px and the space is 100 px, a
        // five-character name is cut to three. mRelayout is then cleared, so this runs once per
        // updateInfo.
        if (mRelayout && null != mTitle) {
            Paint paint = new Paint(mTitle.getPaint());
            String text = mTitle.getText().toString();
            float measureLen = paint.measureText(text);
            ViewGroup parentGroup = (ViewGroup)mTitle.getParent();
            int endLen = parentGroup.getMeasuredWidth() - parentGroup.getPaddingLeft() - parentGroup.getPaddingRight();
            while (measureLen > endLen && text.length() > 0) {
                text = text.substring(0, text.length()-1);
                measureLen = paint.measureText(text);
            }
            mTitle.setText(text);
            mRelayout = false;
        }
    }
}
