/*
 * Lists launchable items in a ListView split into two titled sections: items not yet on the home
 * screen and items already on it. The items are installed launcher activities, light apps, preset
 * in-app screens and optional extra screens. reload() starts an AppAsyncTask that queries the
 * package manager and launcher data on a worker thread, sorts the result with AppComparator and
 * passes it to dataReady, which filters it and splits it into the two section lists.
 * reload(boolean, int) switches between browsing and the uninstall, add or remove edit modes. In
 * add or remove mode, taps collect items in mSelectedApps and updateInsertAndRemove applies them
 * through LauncherHelper. getCount, getItemViewType, transformPos and getView must agree on one
 * row layout: a title row followed by that section's items, for each non-empty section.
 */
package com.syvaria.home.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.contact.ui.ContactListActivity;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.family.jni.JniT9MatchingSource;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.foundation.AppFinder;
import com.syvaria.home.foundation.AppManager;
import com.syvaria.home.foundation.lightapp.LightApp;
import com.syvaria.home.foundation.lightapp.LightAppHelper;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.mms.ui.MmsListActivity;
import com.syvaria.phone.ui.PhoneListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BoxAdapter extends SyvariaBaseAdapter {
	/**
	 * Built when the class loads, so SyvariaApplication must already have an instance by then.
	 */
	private static final ComponentName[] presetComponents = new ComponentName[] {
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), PhoneListActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), MmsListActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), ContactListActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), SettingsActivity.class.getName())
	};
	/**
	 * Added to the loaded list only when mSubApp is null. They are built with canUninstall true,
	 * like the presets.
	 */
	private static final ComponentName[] subappComponents = new ComponentName[] {
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), GalleryActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), MusicActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), CalculatorActivity.class.getName()),
	    new ComponentName(SyvariaApplication.getInstance().getPackageName(), CameraActivity.class.getName())
	};
	
    /**
     * Full sorted result of the last load; it stays null until the first AppAsyncTask finishes.
     * filterFolderApp removes entries from it in place. The filterApp skip in dataReady does not
     * touch this list, so those classes remain here and can reach loadGeneralApps.
     */
    private List<ItemData>         mInstallApps                          = null;
    /**
     * Working list for the edit modes, refilled on every reload(boolean, int). It is a copy, not
     * an alias, so moving items between the section lists does not change it until the next
     * reload.
     */
    private List<ItemData>         mGeneralApps                          = new ArrayList<ItemData>();
    // 选中的App
    public List<ItemData>		      mSelectedApps	= null;
    /**
     * Assigned on the worker thread in doInBackground; any component in this list is left out of
     * the load.
     */
    private List<ComponentName>     mTruthApps;
    /**
     * Filled by dataReady. After a successful launcher change, onRemoveInExistInLauncherApps and
     * onRemoveInNoExistInLauncherApps move single items between this list and the next one.
     */
    private List<ItemData>         mExistInLauncherApps               = new ArrayList<ItemData>();    // 已添加到桌面的
	private List<ItemData>         mNoExistInLauncherApps             = new ArrayList<ItemData>();     //未被添加到桌面的
	
	//主要是只在卸载的支持
	private List<ItemData>         mUninstallExistInLauncherApps               = new ArrayList<ItemData>();    // 已添加到桌面的
	private List<ItemData>         mUninstallNoExistInLauncherApps             = new ArrayList<ItemData>();     //未被添加到桌面的
    
    /**
     * Reset to null on every reload(boolean, int); getSelectedComponent returns it.
     */
    private ComponentName mSelectedComponent = null; // 默认选中
    private boolean mIsEditing;
    /**
     * Holds one of the BoxEditType constants and, together with mIsEditing, chooses the row layout
     * in getCount, getItemViewType and getView.
     */
    public int mEditType = BoxEditType.NONE; 
    /**
     * dataReady skips any app whose class name appears anywhere in this comma-joined string,
     * because the check is String.contains.
     */
    private String filterApp = "com.syvaria.gallery.ui.AlbumActivity,com.android.calculator2.Calculator,com.syvaria.camera.Camera,com.syvaria.music.ui.MusicListActivity";
    /**
     * getViewTypeCount reports these four types so the ListView keeps a separate recycling pool
     * for title rows and item rows.
     */
    private static final int TYPE_COUNT = 4;
    private static final int TYPE_BOX_IN_LAUNCHER_TITLE    = 0;
    private static final int TYPE_BOX_IN_LAUNCHER_LIST     = 1;
    private static final int TYPE_BOX_OUT_LAUNCHER_TITLE   = 2;
    private static final int TYPE_BOX_OUT_LAUNCHER_LIST    = 3;
    private SyvariaListView mSyvariaListView;
    
    private LauncherHelper mLauncherHelper;
    private AppAsyncTask mAsyncTask;
    
    private BoxActivity.SubApp mSubApp;
    
	/**
	 * The constructor only shows the loading state; no data exists until reload() starts the
	 * background load.
	 */
	public BoxAdapter(Context context, SyvariaListView listView, BoxActivity.SubApp subApp) {
		super(context);
		mLauncherHelper = new LauncherHelper(context);
		mSyvariaListView = listView;
		mSubApp = subApp;
        init();
	}
	
	private void init() {
	    mSyvariaListView.showLoading();
	}

	/**
	 * Repartitions the data already in memory without querying packages again. UNINSTALL rebuilds
	 * the uninstall lists; ADD and REMOVE copy one section list into mGeneralApps; NONE changes no
	 * list and only redraws.
	 */
	public void reload(boolean isEditing, int type) {
	    mIsEditing = isEditing;
	    mSelectedComponent = null;
	    mEditType = type;
	    if(mEditType == BoxEditType.UNINSTALL){
	    	loadGeneralApps();	    	
	    }else if(mEditType == BoxEditType.ADD){
	    	loadNoExistInLauncherApps();
	    }else if(mEditType == BoxEditType.REMOVE){
	    	loadExistInLauncherApps();
	    }
	    notifyDataSetChanged();
	}
	
	//加载不带卸载标签
	private void loadGeneralApps(){
		mGeneralApps.clear();
		if (mInstallApps != null) {
            Iterator<ItemData> iterator = mInstallApps.iterator();
            while (iterator.hasNext()) {
            	ItemData current = iterator.next();
                if (current.mCanUninstall == false) {
                    mGeneralApps.add(current);
                }
            }
            // These clears run only when mInstallApps is non-null; before the first load finishes,
            // the uninstall lists keep whatever they held.
            mUninstallExistInLauncherApps.clear();
            mUninstallNoExistInLauncherApps.clear();
            
            iterator = mGeneralApps.iterator();
            while (iterator.hasNext()) {
            	ItemData current = iterator.next();
            	if (mLauncherHelper.hasExistInLauncher(current)) {
            		mUninstallExistInLauncherApps.add(current);
                }else{
                	mUninstallNoExistInLauncherApps.add(current);
                }
            }
        }
	}
	
	/**
	 * Copies rather than aliasing, so inserting items into the launcher during ADD does not shift
	 * the rows that are on screen.
	 */
	private void loadNoExistInLauncherApps(){
		mGeneralApps.clear();
		for(ItemData item : mNoExistInLauncherApps){
			mGeneralApps.add(item);
		}
	}
	
	private void loadExistInLauncherApps(){
		mGeneralApps.clear();
		for(ItemData item : mExistInLauncherApps){
			mGeneralApps.add(item);
		}
	}

    public ComponentName getSelectedComponent() {
        return mSelectedComponent;
    }
    
    /**
     * Starts a full rescan in the background. The call is ignored while a previous task is still
     * running.
     */
    @Override
    public void reload() {
        asyncLoadData();
    }

    /**
     * In sectioned layouts, each non-empty section adds one title row plus its items. For example,
     * 3 items off the launcher and 5 on it give 1 + 3 + 1 + 5 = 10 rows. ADD and REMOVE modes use
     * mGeneralApps with no title rows.
     */
    @Override
    public int getCount() {
        int i = 0;
        if(mIsEditing){
        	 if(mEditType == BoxEditType.UNINSTALL){
	        	if(!mUninstallNoExistInLauncherApps.isEmpty() || !mUninstallExistInLauncherApps.isEmpty()){
	        		if(!mUninstallNoExistInLauncherApps.isEmpty()) {
	                    i++;
	                    i += mUninstallNoExistInLauncherApps.size();
	                }
	                if(!mUninstallExistInLauncherApps.isEmpty()) {
	                    i++;
	                    i += mUninstallExistInLauncherApps.size();
	                }
	        	}
	        }else{
	        	if (mGeneralApps != null) {
	        		i = mGeneralApps.size();
	            }
	        }
        }else{
        	if(!mNoExistInLauncherApps.isEmpty() || (mExistInLauncherApps != null && !mExistInLauncherApps.isEmpty())){
        		if(!mNoExistInLauncherApps.isEmpty()) {
                    i++;
                    i += mNoExistInLauncherApps.size();
                }
                if(!mExistInLauncherApps.isEmpty()) {
                    i++;
                    i += mExistInLauncherApps.size();
                }
        	}
        }
        return i;        
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Maps a flat position to a row kind. With 3 items off the launcher, position 0 is the
     * off-launcher title, positions 1 to 3 are its items, 4 is the on-launcher title and 5 onward
     * are on-launcher items. When the off-launcher section is empty, position 0 is the on-launcher
     * title.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if(mIsEditing){
        	if(mEditType == BoxEditType.UNINSTALL){
	            if(!mUninstallNoExistInLauncherApps.isEmpty() && position == 0) {
	            	type = TYPE_BOX_OUT_LAUNCHER_TITLE;
	            } else if(!mUninstallNoExistInLauncherApps.isEmpty() && position <= mUninstallNoExistInLauncherApps.size()) {
	            	type = TYPE_BOX_OUT_LAUNCHER_LIST;
	            } else if(!mUninstallNoExistInLauncherApps.isEmpty() && position == mUninstallNoExistInLauncherApps.size() + 1) {
	                type = TYPE_BOX_IN_LAUNCHER_TITLE;
	            } else if(mUninstallNoExistInLauncherApps.isEmpty() && !mUninstallExistInLauncherApps.isEmpty() && position == 0) {
	                type = TYPE_BOX_IN_LAUNCHER_TITLE;
	            } else {
	                type = TYPE_BOX_IN_LAUNCHER_LIST;
	            }
	            
        	}else{
        		// In ADD and REMOVE modes getView never calls this method; it passes type 0
        		// straight to getBoxEditView.
        		type = TYPE_BOX_OUT_LAUNCHER_TITLE;
        	}
        }else{
        	if(!mNoExistInLauncherApps.isEmpty() && position == 0) {
        		type = TYPE_BOX_OUT_LAUNCHER_TITLE;
            } else if(!mNoExistInLauncherApps.isEmpty() && position <= mNoExistInLauncherApps.size()) {
            	type = TYPE_BOX_OUT_LAUNCHER_LIST;
            } else if(!mNoExistInLauncherApps.isEmpty() && position == mNoExistInLauncherApps.size() + 1) {
                type = TYPE_BOX_IN_LAUNCHER_TITLE;
            } else if(mNoExistInLauncherApps.isEmpty() && !mExistInLauncherApps.isEmpty() && position == 0) {
                type = TYPE_BOX_IN_LAUNCHER_TITLE;
            } else {
                type = TYPE_BOX_IN_LAUNCHER_LIST;
            }
        }
        
        return type;
    }

    /**
     * Returns the position itself, not an item, so callers cannot get the ItemData through
     * getItem.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Expects a position that is already relative to its section (see transformPos). In sectioned
     * layouts the view type picks the list: TYPE_BOX_OUT_LAUNCHER_LIST reads the off-launcher list
     * and any other type reads the on-launcher list.
     */
    private ItemData getItemData(int position, int viewType) {
        if(mIsEditing){
        	return (mEditType == BoxEditType.UNINSTALL) 
        			? (viewType == TYPE_BOX_OUT_LAUNCHER_LIST ? mUninstallNoExistInLauncherApps.get(position) : mUninstallExistInLauncherApps.get(position)) 
        			: mGeneralApps.get(position);
        }else{
        	return (viewType == TYPE_BOX_OUT_LAUNCHER_LIST ? mNoExistInLauncherApps.get(position) : mExistInLauncherApps.get(position));
        }
    }
    
    /**
     * Inflates a new title view on every call and ignores convertView; such views carry no
     * ViewItemModel tag.
     */
    private View getBoxOutTitleView(int position, View convertView, ViewGroup parent) {
    	convertView = mLayoutInflater.inflate(R.layout.item_box_title, null);
    	TextView mTextBoxTitle = (TextView) convertView.findViewById(R.id.text_box_title);
    	mTextBoxTitle.setText(mContext.getString(R.string.box_launcher_out_title));
        return convertView;
    }
    
    private View getBoxInTitleView(int position, View convertView, ViewGroup parent) {
    	convertView = mLayoutInflater.inflate(R.layout.item_box_title, null);
    	TextView mTextBoxTitle = (TextView) convertView.findViewById(R.id.text_box_title);
    	mTextBoxTitle.setText(mContext.getString(R.string.box_launcher_in_title));
        return convertView;
    }

    /**
     * Reuses convertView only when its tag is a ViewItemModel. Recycled title rows have no such
     * tag and fall through to a fresh inflate.
     */
    private View getBoxView(int position, View convertView, ViewGroup parent, int viewType) {
        ViewItemModel itemModel;
        if (convertView != null && convertView.getTag() instanceof ViewItemModel) {
            itemModel = (ViewItemModel) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.item_box_app, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        }
        
        final ItemData data = getItemData(position, viewType);
        itemModel.mTextAppName.setText(data.mLabel);
        itemModel.mImageAppIcon.setImageDrawable(data.getIcon());
        itemModel.mLayoutRoot.setBackgroundResource(R.drawable.box_list_item_bg);
        itemModel.mLayoutOp.setVisibility(View.GONE);
        
        // Tapping the row launches the item's intent. Any exception, such as an activity that no
        // longer exists, is caught and printed, so the tap does nothing visible.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try{
            		mContext.startActivity(data.getIntent()); 
            		// The custom transition is applied only when the context is an Activity.
            		if(mContext instanceof Activity){
        				((Activity)mContext).overridePendingTransition(R.anim.anim_in, R.anim.anim_nothing);
        			}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
        });
        
        return convertView;
    }
    
    /**
     * Binds an item row for the edit modes. The operation button and the row click act differently
     * depending on mEditType.
     */
    private View getBoxEditView(int position, View convertView, ViewGroup parent, int viewType) {
        ViewItemModel itemModel;
        if (convertView != null && convertView.getTag() instanceof ViewItemModel) {
            itemModel = (ViewItemModel) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.item_box_app, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        }
        final ItemData data = getItemData(position, viewType);
        itemModel.mImageAppIcon.setImageDrawable(data.getIcon());
        itemModel.mTextAppName.setText(data.mLabel);
        itemModel.mLayoutRoot.setBackgroundResource(R.drawable.box_list_item_bg);
        
       // The delete-style operation button is shown only in UNINSTALL mode. In the other modes it
       // is hidden and a selection marker is shown instead.
       if(mEditType == BoxEditType.UNINSTALL) {
    	   itemModel.mLayoutOp.setVisibility(View.VISIBLE);
           itemModel.mImageOpIco.setImageResource(R.drawable.box_list_delete_ico_selector);
    	   itemModel.mLayoutOp.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (data.itemType == ItemType.APP) {
	                	// Without a sub-app, the button confirms an uninstall; with a sub-app, it
	                	// offers to bind the sub-app to this item. Unlike the row click below, it
	                	// makes no launcher-presence check first.
	                	if(mSubApp == null){
	                		dialogUninstall((AppItemData)data);
	                	}else{
	                		dialogSelectSubApp((AppItemData)data);
	                	}
	                	
	                }
	            }
	        });
       } else if(mEditType == BoxEditType.ADD || mEditType == BoxEditType.REMOVE) {
    	   // The marker's selected state mirrors membership in mSelectedApps, so it stays correct
    	   // when rows are recycled.
    	   itemModel.mImageSelect.setVisibility(View.VISIBLE);
           itemModel.mLayoutOp.setVisibility(View.GONE);
           boolean selected = false;
           if (mSelectedApps != null) {
        	   selected = mSelectedApps.contains(data);
           }
           itemModel.mImageSelect.setSelected(selected);
       }
        
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	if(mEditType == BoxEditType.UNINSTALL){
            		if (data.itemType == ItemType.APP) {
            			if(mSubApp == null){
	                		dialogUninstall((AppItemData)data);
	                	}else{
	                		// With a sub-app set, items already on the launcher only show a hint
	                		// toast; only off-launcher items open the binding dialog.
	                		if(mLauncherHelper.hasExistInLauncher(data)){
	                			ToastUtil.showTimeShort(mContext.getString(R.string.delete_system_app_hint));
	                		}else{
	                			dialogSelectSubApp((AppItemData)data);
	                		}
	                		
	                	}
            		}
            	}else if(mEditType == BoxEditType.ADD || mEditType == BoxEditType.REMOVE){
            		// Toggles membership: the first tap adds the item and a second tap removes it.
            		if(mSelectedApps == null) {
                    	   mSelectedApps = new ArrayList<ItemData>();
                       }
                       if(!mSelectedApps.contains(data)) {
                           mSelectedApps.add(data);
                       } else {
                           mSelectedApps.remove(data);
                       }
            	}
               // Redraws after every row click so the selection markers match mSelectedApps.
               notifyDataSetChanged();
            }
        });       
        
        return convertView;
    }
    
    /**
     * Turns a flat list position into an index within its section by removing the title rows
     * before it. With 3 off-launcher items, position 2 becomes 1, and position 6 becomes 6 - 3 - 2
     * = 1, the second on-launcher item. With the off-launcher section empty, position 3 becomes 2.
     * Title positions come back unchanged, but getView never passes them here.
     */
    private int transformPos(int pos){
    	int i = pos;
    	if(mEditType == BoxEditType.UNINSTALL){
    		if(!mUninstallNoExistInLauncherApps.isEmpty() && i != 0 && i <= mUninstallNoExistInLauncherApps.size()){
    			i--;
    		}else if(!mUninstallNoExistInLauncherApps.isEmpty() && i > (mUninstallNoExistInLauncherApps.size()+1)){
    			i = i - mUninstallNoExistInLauncherApps.size() - 2;
    		}else if(mUninstallNoExistInLauncherApps.isEmpty() && mUninstallExistInLauncherApps != null && !mUninstallExistInLauncherApps.isEmpty() && i != 0){
    			i--;
    		}
    	}else {
    		if(!mNoExistInLauncherApps.isEmpty() && i != 0 && i <= mNoExistInLauncherApps.size()){
    			i--;
    		}else if(!mNoExistInLauncherApps.isEmpty() && i > (mNoExistInLauncherApps.size()+1)){
    			i = i - mNoExistInLauncherApps.size() - 2;
    		}else if(mNoExistInLauncherApps.isEmpty() && mExistInLauncherApps != null && !mExistInLauncherApps.isEmpty() && i != 0){
    			i--;
    		}
    	}
	    
	    return i;
    }

    /**
     * Title rows are built by the title helpers; item rows are converted with transformPos and
     * bound either for editing or for plain launching.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mIsEditing){
        	if(mEditType == BoxEditType.UNINSTALL){
        		int type = getItemViewType(position);
        		if (type == TYPE_BOX_OUT_LAUNCHER_TITLE) {
                    convertView = getBoxOutTitleView(position, convertView, parent);
                } else if (type == TYPE_BOX_IN_LAUNCHER_TITLE) {
                	convertView = getBoxInTitleView(position, convertView, parent);
                } else {
                	int value = transformPos(position);
                    convertView = getBoxEditView(value, convertView, parent, type);
                }
        	}else{
        		// ADD and REMOVE lists have no titles, so the position already indexes
        		// mGeneralApps.
        		convertView = getBoxEditView(position, convertView, parent, 0);
            }
        }else{
        	int type = getItemViewType(position);
    		if (type == TYPE_BOX_OUT_LAUNCHER_TITLE) {
                convertView = getBoxOutTitleView(position, convertView, parent);
            } else if (type == TYPE_BOX_IN_LAUNCHER_TITLE) {
            	convertView = getBoxInTitleView(position, convertView, parent);
            } else {
            	int value = transformPos(position);
                convertView = getBoxView(value, convertView, parent, type);
            }
        }
        
        return convertView;
    }
    
    /**
     * On OK, it sends ACTION_DELETE with a package: URI, which opens the platform's uninstall
     * confirmation. It then calls reload(mIsEditing, UNINSTALL) right away. That call only
     * repartitions the in-memory lists, so a removed package stays listed until reload() rescans.
     */
    private void dialogUninstall(final AppItemData app) {
    	if(app != null){
    		final ComponentName cn = app.mComponentName;
    		
            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
            builder.setContent(mContext.getString(R.string.uninstall_app_dialog, app.mLabel));
            builder.setButtonOK(mContext.getString(R.string.alert_btn_ok_text),
                    new SyvariaAlertDialog.IDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            Uri uri = Uri.parse("package:" + cn.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                            mContext.startActivity(intent);
                            reload(mIsEditing, BoxEditType.UNINSTALL);
                        }
                    });
            builder.setButtonCancel(mContext.getString(R.string.alert_btn_cancel_text), null);
            builder.create().show();
    	}
        
    }
    
    /**
     * On OK, it records the chosen component as the target for the sub-app through
     * AppFinder.setTruthApp, launches that component and, if the context is an Activity, finishes
     * it.
     */
    private void dialogSelectSubApp(final AppItemData app) {
    	if(app != null && mSubApp != null){
    		final ComponentName cn = app.mComponentName;
    		
            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
            builder.setContent(mContext.getString(R.string.box_app_sub_dialog_hint, mSubApp.mSubAppLabel, app.mLabel));
            builder.setButtonOK(mContext.getString(R.string.alert_btn_ok_text),
                    new SyvariaAlertDialog.IDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                        	AppFinder.getInstance().setTruthApp(mSubApp.mSubAppPackageName, mSubApp.mSubAppClassName, cn.getPackageName(), cn.getClassName());
                        	AppManager.startActivity(mContext, cn);
                        	if(mContext instanceof Activity){
                        		((Activity)mContext).finish();
                            }
                        }
                    });
            builder.setButtonCancel(mContext.getString(R.string.alert_btn_cancel_text), null);
            builder.create().show();
    	}
        
    }
    
    /**
     * On success, moves the item from the on-launcher list to the off-launcher list and resorts.
     */
    private void removeFromLauncher(ItemData item){
    	if(item != null){
    		// Any result other than RESULT_SUCCEED or RESULT_LOCK_LAUNCHER leaves both lists unchanged
    		// and shows no message.
    		int result = mLauncherHelper.deleteItemToLauncher(item);
    		if(result == LauncherUtil.RESULT_SUCCEED) {
	            if (mExistInLauncherApps != null) {
	            	onRemoveInExistInLauncherApps(item);
	            }
    		}else if(result == LauncherUtil.RESULT_LOCK_LAUNCHER){
    			ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
    		}
    	}
    	
    }
    
    /**
     * Success means the launcher insert reported a count above zero. Only then does the item move
     * to the on-launcher list; a failure shows no message.
     */
    private void insertToLauncher(ItemData item){
        if(item != null){
        	boolean success = mLauncherHelper.insertItemToLauncher(item);
        	if(success) {
          		onRemoveInNoExistInLauncherApps(item);
            }
        }
    }
    
    /**
     * Sorts all five lists with the same comparator and redraws. mInstallApps must be non-null, so
     * this runs only after dataReady has set it.
     */
    private void resort(){
    	Collections.sort(mInstallApps, new AppComparator());
        Collections.sort(mNoExistInLauncherApps, new AppComparator());
        Collections.sort(mExistInLauncherApps, new AppComparator());
        Collections.sort(mUninstallExistInLauncherApps, new AppComparator());
        Collections.sort(mUninstallNoExistInLauncherApps, new AppComparator());
        notifyDataSetChanged();
    }
    
    /**
     * Removes the first element equal to the item (same component for apps, same URL for light
     * apps), appends the item to the other list and resorts, so both sections stay ordered.
     */
    private void onRemoveInExistInLauncherApps(ItemData item) {
    	Iterator<ItemData> iter = mExistInLauncherApps.iterator();
        while (iter.hasNext()) {
        	ItemData i = iter.next();
            if (item.equals(i)) {
                iter.remove();
                break;
            }
        }
        if(item != null) {
        	mNoExistInLauncherApps.add(item);
        }
        resort();
    }
    
    private void onRemoveInNoExistInLauncherApps(ItemData item) {
        if (mNoExistInLauncherApps != null) {
            Iterator<ItemData> iter = mNoExistInLauncherApps.iterator();
            while (iter.hasNext()) {
            	ItemData i = iter.next();
                if (i.equals(item)) {
                    iter.remove();
                    break;
                }
            }
        }
        if(item != null) {
        	mExistInLauncherApps.add(item);
        }
        resort();
    }
    
    /**
     * Runs on the UI thread from onPostExecute. It drops apps already held in launcher folders,
     * skips the filtered classes, then splits what is left by launcher presence. The input is
     * already sorted and items are appended in order, so both sections come out sorted.
     */
    private void dataReady(List<ItemData> data) {
        mInstallApps = data;
        //过滤掉房间中已有的应用程序
        filterFolderApp();
        mNoExistInLauncherApps.clear();
        mExistInLauncherApps.clear();
        // Only when folders are enabled is the health center main activity also skipped.
        boolean isEnableFolder = LauncherBiz.getInstance().checkEnableFolder();
        for(ItemData itemData : mInstallApps) {
        	if(itemData.itemType == ItemType.APP) {
        		AppItemData item = (AppItemData)itemData;
        		//过滤掉相册、计算器、相机、音乐、健康
                if(filterApp.contains(item.mComponentName.getClassName()) || (isEnableFolder && item.mComponentName.getClassName().equals("com.syvaria.healthcenter.MainActivity"))){
                	continue;
                }
        	}
        	
        	boolean existInLauncher = mLauncherHelper.hasExistInLauncher(itemData);
        	if(existInLauncher) {
        		mExistInLauncherApps.add(itemData);
        	}else{
        		mNoExistInLauncherApps.add(itemData);
        	}
            
        }
        
        // Only the uninstall lists are rebuilt here. In ADD or REMOVE mode, mGeneralApps keeps its
        // previous copy until reload(boolean, int) runs again.
        if(mIsEditing && mEditType == BoxEditType.UNINSTALL){
        	loadGeneralApps();
        }
        notifyDataSetChanged();
    }
    
    /**
     * Removes from mInstallApps every app found in any folder entry's intent string. For packages
     * whose name contains the given substring, a match needs "package/class", so other activities
     * of that package stay. For every other package the name alone is enough, so all its
     * activities are dropped.
     */
    private void filterFolderApp(){
    	List<LauncherAppInfo> appInfos = LauncherBiz.getInstance().getAllFolderApp();
    	Iterator<ItemData> iterator = mInstallApps.iterator();
        while(iterator.hasNext()) {
        	ItemData data = iterator.next();
           	if(data.itemType == ItemType.APP) {
           		AppItemData item = (AppItemData)data;
           		for(LauncherAppInfo folderApp : appInfos){
           			if(item.mComponentName.getPackageName().contains("com.syvaria.family.j1")){
                      	 if(folderApp.strIntent.contains(item.mComponentName.getPackageName()+"/"+item.mComponentName.getClassName())){
                      		iterator.remove();
                      		break;
                      	 }
                    }else{
                    	if(folderApp.strIntent.contains(item.mComponentName.getPackageName())){
                   	 		iterator.remove();
                   	 		break;
                    	}
                    }
           		}
           	}
        }
    }

    /**
     * Starts a new task only when none exists or the last one has finished; AsyncTask runs
     * doInBackground off the UI thread.
     */
    private void asyncLoadData() {
        if (mAsyncTask == null || !mAsyncTask.isRunning()) {
            mAsyncTask = new AppAsyncTask();
            mAsyncTask.execute();
        }
    }
    
    private class AppAsyncTask extends AsyncTask<Object, Object, List<ItemData>> {
        /**
         * Set on the worker thread and cleared on the UI thread after dataReady; both writes lock
         * on the task instance.
         */
        private boolean mIsRunning = false;

        @Override
        protected List<ItemData> doInBackground(Object... arg0) {
            synchronized (this) {
                mIsRunning = true;
            }
            // Components listed by getAllTruthApp are skipped below, so they never appear in this
            // adapter.
            mTruthApps = AppFinder.getInstance().getAllTruthApp();
            // Must run before dataReady, because hasExistInLauncher reads the launcher lists this
            // call loads.
            mLauncherHelper.loadLauncherData();
            List<ItemData> installedComponents = new ArrayList<ItemData>();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = mContext.getPackageManager();
            // A MAIN action with the LAUNCHER category matches the activities that have a
            // home-screen entry point.
            List<ResolveInfo> installedApps = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo ri : installedApps) {
                String packageName = ri.activityInfo.packageName;
                String className  = ri.activityInfo.name;
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                    if(AppManager.getInstance().isFilterAppByPn(packageName, className)) {
                    	continue;
                    }
                    ComponentName cn = new ComponentName(packageName, className);
                    if (mTruthApps != null && mTruthApps.contains(cn)) {
                        continue;
                    }
                    // The two-argument factory sets mCanUninstall from isSystemApp, so for these
                    // apps the flag is true for system apps and for this app's own package.
                    AppItemData app = ItemUtil.createAppItemData(mContext, cn);
                    installedComponents.add(app);
                }
            }
            
            // Light apps are added only when the build flag is on and the manager returns a
            // non-null list.
            if(BuildInfo.ENABLE_LIGHT_APP){
	            List<LightApp> installedLams = LightAppManager.getInstance().getAllLightApp();
	            if (installedLams != null) {
	            	for(LightApp lam : installedLams){
	            		LamItemData itemData = ItemUtil.createLamItemData(mContext, lam);
	            		installedComponents.add(itemData);
	            	}
	            }
            }
            
            for(ComponentName cn : presetComponents) {
                AppItemData data = ItemUtil.createAppItemData(mContext, cn, true);
                installedComponents.add(data);
            }
            
            if(mSubApp == null){
            	for(ComponentName cn : subappComponents) {
                    AppItemData data = ItemUtil.createAppItemData(mContext, cn, true);
                    installedComponents.add(data);
                }
            }
            
            List<ItemData> extraApps = getExtraApp();
            installedComponents.addAll(extraApps);
            
            // Sorting once here lets dataReady's in-order partition produce sorted sections
            // without sorting again.
            Collections.sort(installedComponents, new AppComparator());
            return installedComponents;
        }

        @Override
        protected void onPostExecute(List<ItemData> result) {
            dataReady(result);
            synchronized (this) {
                mIsRunning = false;
            }
        }
        
        /**
         * Read on the UI thread by asyncLoadData to decide whether to start another task.
         */
        private boolean isRunning() {
            return mIsRunning;
        }
        
        /**
         * Each optional screen is added only when its build flag is on and the activity exists in
         * this app's own package. Each is created with canUninstall true.
         */
        private List<ItemData> getExtraApp(){
            List<ItemData> extraApps = new ArrayList<ItemData>();
            
            if(BuildInfo.ENABLE_LAUNCHER_STORE && SystemUtil.isExistActivity(mContext, mContext.getPackageName(), "com.syvaria.store.ui.StoreActivity")){
            	ComponentName cnStore = new ComponentName(mContext.getPackageName(), "com.syvaria.store.ui.StoreActivity");
            	AppItemData dataStore = ItemUtil.createAppItemData(mContext, cnStore, true);
              	extraApps.add(dataStore);
            }
            
            if(BuildInfo.ENABLE_LAUNCHER_KNOWLEDGE && SystemUtil.isExistActivity(mContext, mContext.getPackageName(), "com.syvaria.knowledge.ui.WebViewActivity")){
            	ComponentName cnKnowledge = new ComponentName(mContext.getPackageName(), "com.syvaria.knowledge.ui.WebViewActivity");
            	AppItemData dataKnowledge = ItemUtil.createAppItemData(mContext, cnKnowledge, true);
               	extraApps.add(dataKnowledge);
            }
            
          return extraApps;
        }
    }
    
    /**
     * Expects mSelectedApps to exist, which means at least one row was tapped in ADD or REMOVE
     * mode. Each selected item is inserted or removed according to the mode, the selection is
     * cleared, and reload(boolean, int) recopies mGeneralApps from the updated section lists.
     */
    public void updateInsertAndRemove(){
    	for(ItemData item : mSelectedApps){
    		 if(mEditType == BoxEditType.ADD){
    			 insertToLauncher(item);
	    	  }else if(mEditType == BoxEditType.REMOVE){
	    		  removeFromLauncher(item);
	    	  } 
    	}
    	mSelectedApps.clear();
    	reload(mIsEditing, mEditType);
    }
    
    /**
     * Decides which subclass an ItemData is. Code checks this field before casting to AppItemData
     * or LamItemData.
     */
    private enum ItemType {
        APP, LAM // APP 表示 Application, LAM 表示 LightApp, 
    }
    
    /**
     * NONE is the default and is treated as plain browsing with no edit list loaded.
     */
    public class BoxEditType {
        public static final int NONE = 0;
        public static final int UNINSTALL = 1;
        public static final int REMOVE = 2;
        public static final int ADD = 3;
    }
    
    /**
     * Base for list entries. Its constructor is private, so only the nested subclasses below can
     * extend it. mCanUninstall starts false and is set by the factory methods.
     */
    private static abstract class ItemData {
    	protected abstract Intent getIntent();
    	
    	protected abstract Drawable getIcon();
    	
    	protected String mLabel;
    	protected boolean mCanUninstall = false;
    	protected ItemType itemType = ItemType.APP;
    	protected Context mContext;
    	
    	private ItemData(Context context, ItemType itemType){
    		mContext = context;
    		this.itemType = itemType;
    	}
    }
    
    /**
     * Identified by its component name: equals and hashCode use only mComponentName, so two items
     * for the same activity count as one in list lookups.
     */
    private static class AppItemData extends ItemData {
        private ComponentName mComponentName;

        private AppItemData(Context context) {
        	super(context, ItemType.APP);
        }
        
		/**
		 * NEW_TASK is set because the intent may be started from a non-Activity context.
		 */
		@Override
		public Intent getIntent() {
			Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(mComponentName);
            return intent;
		}
		
		/**
		 * Loads the activity icon from the package manager on every bind. Any failure, such as a
		 * removed package, returns null and the row shows no icon.
		 */
		@Override
        protected Drawable getIcon() {
            Drawable di = null;
            try {
                PackageManager mgr = mContext.getPackageManager();
                ActivityInfo info = mgr.getActivityInfo(mComponentName, 0);
                di = info.loadIcon(mgr);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            return di;
        }
        
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object == null || !(object instanceof AppItemData)) {
                return result;
            } 
            
            AppItemData data = (AppItemData)object;
            if (this.mComponentName == data.mComponentName || mComponentName.equals(data.mComponentName)) {
                result = true;
            } 
            return result;
        }
        
        @Override
        public int hashCode() {
            return mComponentName.hashCode();
        }
        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("package=" + mComponentName.getPackageName() + " class=" + mComponentName.getClassName());
            return sb.toString();
        }

    }
    
    /**
     * Identified by its URL: equals and hashCode use only mAppUrl. The constructor always marks it
     * uninstallable.
     */
    private static class LamItemData extends ItemData {
    	private String mAppUrl;
    	private String mIconPath;
    	private LamItemData(Context context) {
        	super(context, ItemType.LAM);
        	mCanUninstall = true;
        }
    	
		@Override
		public Intent getIntent() {
			return LightAppHelper.decorateOpenAppActivityIntent(mContext, mAppUrl);
		}
		
		@Override
        public Drawable getIcon(){
			// Decodes the icon file from local storage on every call, and this method is called on
			// every row bind.
			return new BitmapDrawable(BitmapUtil.getBitmapByLocalPath(mIconPath));
        }
		
		@Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object == null || !(object instanceof LamItemData)) {
                return result;
            } 
            
            LamItemData data = (LamItemData)object;
            if (this.mAppUrl == data.mAppUrl || mAppUrl.equals(data.mAppUrl)) {
                result = true;
            } 
            return result;
        }
        
        @Override
        public int hashCode() {
            return mAppUrl.hashCode();
        }
        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("appUrl=" + mAppUrl);
            return sb.toString();
        }
    	
    }
    
    /**
     * Holds the row's child views so recycled rows skip the findViewById lookups; it is stored as
     * the view's tag.
     */
    private static class ViewItemModel {
        private View mLayoutRoot;
        private View mImageSelect;
        private ImageView mImageAppIcon;
        private TextView mTextAppName;
        private ImageView  mImageOpIco;
        private View mLayoutOp;

        private ViewItemModel(View view) {
            mLayoutRoot = view.findViewById(R.id.layout_root);
            mImageSelect = view.findViewById(R.id.image_select);
            mImageAppIcon = (ImageView)view.findViewById(R.id.image_app_ico);
            mTextAppName = (TextView)view.findViewById(R.id.text_app_name);
            mImageOpIco = (ImageView)view.findViewById(R.id.image_remove);
            mLayoutOp = view.findViewById(R.id.layout_image_remove);
        }
    }
	
	static class ItemUtil {
		/**
		 * A null component returns null. Otherwise the uninstall flag comes from isSystemApp.
		 */
		private static AppItemData createAppItemData(Context context, ComponentName cn) {
			if(cn == null){
				return null;
			}
	        return createAppItemData(context, cn, isSystemApp(context, cn.getPackageName()));
	    }
		
		/**
		 * If the activity lookup fails, the exception is printed and mLabel stays null;
		 * AppComparator treats a null or empty label as an empty key.
		 */
		private static AppItemData createAppItemData(Context context, ComponentName cn, boolean canUninstall) {
			AppItemData data = new AppItemData(context);
	        data.mComponentName = cn;
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(data.mComponentName, 0);
                data.mLabel = info.loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            data.mCanUninstall = canUninstall;
	        return data;
		}
		
		private static LamItemData createLamItemData(Context context, LightApp lightApp) {
			LamItemData itemData = new LamItemData(context);
			itemData.mAppUrl = lightApp.appUrl;
			itemData.mCanUninstall = true;
			itemData.mIconPath = lightApp.iconFilePath;
			itemData.mLabel = lightApp.appLabel;
	        return itemData;
		}
		
		/**
		 * This app's own package counts as system. Other packages are checked for the FLAG_SYSTEM
		 * bit in ApplicationInfo.flags, and any lookup error counts as not system.
		 */
		private static boolean isSystemApp(Context context, String packageName) {
	        boolean isSystem = false;
	        try {
	            if (context.getPackageName().equals(packageName)) {
	                isSystem = true;
	            } else {
	                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
	                isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	            }
	        } catch (Exception e) {
	            isSystem = false;
	        }
	        return isSystem;
	    }
	}
	
	/**
	 * Orders by the pinyin sort key of each label's first character. When both keys are non-empty
	 * and start with non-letters, the labels are compared ignoring case. When exactly one key
	 * starts with a letter, that item sorts after the other. Labels with an empty key compare as
	 * "", so they sort before non-empty keys.
	 */
	private class AppComparator implements Comparator<ItemData> {
        @Override
        public int compare(ItemData v1, ItemData v2) {
            int result = 0;
            String v1FirstKey = TextUtils.isEmpty(v1.mLabel) ? "" : JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(v1.mLabel.substring(0, 1)); 
            String v2FirstKey = TextUtils.isEmpty(v2.mLabel) ? "" : JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(v2.mLabel.substring(0, 1)); 

            if (!TextUtils.isEmpty(v1FirstKey) && !TextUtils.isEmpty(v2FirstKey)) {
                boolean v1IsLetter = Character.isLetter(v1FirstKey.charAt(0)); 
                boolean v2IsLetter = Character.isLetter(v2FirstKey.charAt(0)); 
                if (!v1IsLetter && !v2IsLetter) {
                    result = v1.mLabel.compareToIgnoreCase(v2.mLabel);
                    return result;
                }
                if (!v1IsLetter || !v2IsLetter) {
                    if (v1IsLetter) {
                        result = 1;
                    } else {
                        result =  -1;
                    }
                    return result;
                }

            }

            // Different first keys decide the order. With equal keys but different first
            // characters, the labels themselves are compared. Only when the first characters match
            // too are the full-label sort keys compared.
            if (!v1FirstKey.equals(v2FirstKey)) {
                result = v1FirstKey.compareToIgnoreCase(v2FirstKey);
            } else {
                if (!TextUtils.isEmpty(v1.mLabel) && !TextUtils.isEmpty(v2.mLabel) && v1.mLabel.charAt(0) != v2.mLabel.charAt(0)) {
                    result = v1.mLabel.compareToIgnoreCase(v2.mLabel);
                } else {
                    String v1SortKey = !TextUtils.isEmpty(v1.mLabel) ? 
                                            JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(v1.mLabel) : "";
                    String v2SortKey = !TextUtils.isEmpty(v2.mLabel) ? 
                                            JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(v2.mLabel) : "";
                    result = v1SortKey.compareToIgnoreCase(v2SortKey);
                }
            }

            return result;
        }
    }
	
	/**
	 * Caches the launcher's app components and light apps, loaded on the worker thread. Insert and
	 * delete update these caches directly, so hasExistInLauncher reflects the change without
	 * reloading.
	 */
	private static class LauncherHelper {
		private Context mContext;
		private List<ComponentName> mLauncherApps;
		private List<LightApp> mLauncherLightApps;
		private LauncherHelper(Context context){
			mContext = context;
		}
		
		private void loadLauncherData() {
			mLauncherApps = LauncherUtil.getAllAppInLauncher(mContext);
	        mLauncherLightApps = LauncherUtil.getAllLightAppInLauncher(mContext);
	    }
		
		/**
		 * 插入到桌面
		 */
		private boolean insertItemToLauncher(final ItemData item) {
			// A count above zero is treated as success. The cache is updated whether or not the
			// insert succeeded.
			int count = 0;
			if(item.itemType == ItemType.APP) {
				AppItemData app = (AppItemData)item;
				count = LauncherUtil.insertAppToLauncher(mContext, app.mComponentName.getPackageName(), app.mComponentName.getClassName());
	            if (mLauncherApps != null) {
	                mLauncherApps.add(app.mComponentName);
	            }  
			}else if(item.itemType == ItemType.LAM){
				LamItemData app = (LamItemData)item;
				LightApp lightApp = new LightApp();
				lightApp.appUrl = app.mAppUrl;
				lightApp.appLabel = app.mLabel;
				lightApp.iconFilePath = app.mIconPath;
				count = LauncherUtil.insertLightAppToLauncher(mContext, lightApp);
				if(mLauncherLightApps != null) {
	                mLauncherLightApps.add(lightApp);
	            }
			}
			
			return (count > 0) ? true : false;
		}
		
		/**
		 * 从桌面删除
		 */
		private int deleteItemToLauncher(final ItemData item) {
			// Starts as RESULT_FAILED, so an item of neither type returns failure. The result code
			// is passed back so the caller can tell a locked launcher from other outcomes.
			int result  = LauncherUtil.RESULT_FAILED;
			if(item.itemType == ItemType.APP) {
				AppItemData app = (AppItemData)item;
				result = LauncherUtil.removeAppFromLauncher(mContext, app.mComponentName.getPackageName(), app.mComponentName.getClassName());
	            if (mLauncherApps != null) {
	                mLauncherApps.remove(app.mComponentName);
	            }
			}else if(item.itemType == ItemType.LAM){
				LamItemData app = (LamItemData)item;
				result = LauncherUtil.removeLightAppFromLauncher(mContext, app.mAppUrl);
				LightApp lightApp = new LightApp();
				lightApp.appUrl = app.mAppUrl;
				lightApp.appLabel = app.mLabel;
				lightApp.iconFilePath = app.mIconPath;
				if(mLauncherLightApps != null) {
	                mLauncherLightApps.remove(lightApp);
	            }
			}
			return result;
		}
		
		/**
		 * Apps are matched by component name in the cached list. Light apps are matched by
		 * comparing URLs against each cached entry. A null cache always counts as not present.
		 */
		private boolean hasExistInLauncher(ItemData item){
			boolean result = false;
			if(item.itemType == ItemType.APP) {
				AppItemData app = (AppItemData)item;
	            result = (mLauncherApps == null) ? false : mLauncherApps.contains(app.mComponentName); 
			}else{
				LamItemData lam = null;
				if(mLauncherLightApps != null){
					lam = (LamItemData)item;
					for(LightApp lightApp : mLauncherLightApps){
			            if (lightApp.appUrl.equals(lam.mAppUrl)) {
			                result = true;
			                break;
			            }
			        }
				}else{
					return false;
				}
			}
			
			
			return result;
		}
	}

}
