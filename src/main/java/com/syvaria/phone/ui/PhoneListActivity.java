/*
 * Drives the call-log screen: the adapter loads and groups calls, and this activity switches
 * between browsing and an edit mode that selects groups for deletion. Edit mode hides the bottom
 * bar and menu button and shows the delete bar and a select-all control, kept in step with the
 * adapter's selection both ways. Deleting runs on the work thread behind a progress dialog, then a
 * posted task leaves edit mode; store changes reload the list through a watcher registered for the
 * activity's life.
 */
package com.syvaria.phone.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.widget.SelectView;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.util.CallInfoHelper;
import com.syvaria.contact.ui.ContactListActivity;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.phone.ui.widget.PhoneListAdapter;

import java.util.List;

/**
 * The call log, as the box lists it: the calls grouped by number, loaded again whenever the call
 * store changes; an edit mode deletes the chosen groups, and the bottom bar opens the contacts and
 * the dial pad.
 */
public class PhoneListActivity extends BaseActivity {
    private PhoneListAdapter mAdapter;
    private View mLayoutBottombar;
    private View mLayoutDeleteConv;
    private View mTopbarMenu;
    private SelectView mSelectView;
    private boolean mIsEditing = false;
    private ProgressDialog mDialog = null;

    /**
     * Only call-data changes reload the list; call-situation changes are ignored.
     */
    private final CallBiz.ICallBizWatcher mWatcher = new CallBiz.ICallBizWatcher() {
        @Override
        public void onCallDataChanged() {
            mAdapter.reload();
        }

        @Override
        public void onCallSituationChanged() {
        }
    };

    /**
     * Posted to the main thread after a delete; onDestroy removes it so it cannot run for a
     * finished activity.
     */
    private final Runnable mRemoveTask = new Runnable() {
        @Override
        public void run() {
            setEditing(false);
            ToastUtil.showTimeShort(getString(R.string.delete_success));
            // Guarded because the dialog may already have been dismissed.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_phone_list);
        SyvariaListView listView = (SyvariaListView) findViewById(R.id.listview_contact_call_record);
        mLayoutBottombar = findViewById(R.id.layout_phone_list_bottombar);
        mLayoutDeleteConv = findViewById(R.id.layout_delete_conv);
        mTopbarMenu = findViewById(R.id.image_topbar_menu);
        mSelectView = (SelectView) findViewById(R.id.widget_list_select);
        mAdapter = new PhoneListAdapter(this, listView);
        mAdapter.setSelectListener(new PhoneListAdapter.ISelectListener() {
            @Override
            public void onSelected() {
                // A selection that is neither empty nor full leaves the select control as it was.
                if (mAdapter.isSelectedEmpty()) {
                    mSelectView.toggle(false);
                } else if (mAdapter.isSelectedAll()) {
                    mSelectView.toggle(true);
                }
            }
        });
        mSelectView.setListener(new SelectView.ISelectListener() {
            @Override
            public void onChanged(boolean selected) {
                // Outside edit mode the control is hidden, so its changes are ignored; inside, it
                // selects all or nothing.
                if (mIsEditing) {
                    mAdapter.reload(mIsEditing, selected);
                }
            }
        });
        listView.getListView().setAdapter(mAdapter);
        listView.setEmptyHint(getString(R.string.phone_list_empty_hint));
        bindEvent();
        mAdapter.reload();
        // Registered here and unregistered in onDestroy, so the watcher lives as long as the
        // activity.
        CallBiz.getInstance().registerWatcher(mWatcher);
    }

    @Override
    protected void onDestroy() {
        // The pending task is removed first so it cannot dismiss a dialog or reset a destroyed
        // screen after this point.
        SyvariaApplication.getInstance().removeFromMainThread(mRemoveTask);
        CallBiz.getInstance().unregisterWatcher(mWatcher);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode before it leaves the screen.
        if (mIsEditing) {
            setEditing(false);
        } else {
            super.onBackPressed();
        }
    }

    private void bindEvent() {
        mTopbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        findViewById(R.id.layout_phone_list_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactListActivity.startContactListActivity(PhoneListActivity.this, true);
            }
        });
        findViewById(R.id.layout_phone_list_dial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dial pad opens as a plain activity start; the call log stays beneath it.
                startActivity(new Intent(PhoneListActivity.this, DialActivity.class));
            }
        });
        mLayoutDeleteConv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<CallInfo> selected = mAdapter.getSelectedCalls();
                // An empty selection stops here with a hint; no confirmation is shown.
                if (selected.isEmpty()) {
                    ToastUtil.showTimeShort(getString(R.string.selected_phone_list_empty_hint));
                    return;
                }
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(PhoneListActivity.this);
                builder.setContent(getString(R.string.phone_menu_delete_selected_callinfo_hint));
                builder.setButtonOK(getString(R.string.text_delete), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // The progress dialog is kept in mDialog so both the remove task and
                        // onDestroy can dismiss it.
                        mDialog = ProgressDialog.show(PhoneListActivity.this, "", getString(R.string.remove_loading));
                        // The start time is taken on the main thread before the work is queued, so
                        // queueing delay counts toward the second.
                        final long curTime = TimeUtil.getCurTimeInMillis();
                        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                            @Override
                            public void run() {
                                CallInfoHelper.deleteCallInfos(selected);
                                long time = TimeUtil.getCurTimeInMillis();
                                // The dialog stays up at least a moment: a delete of 300 ms posts
                                // the task 1000 ms later, 1.3 s in all, while one over 1000 ms
                                // posts it at once.
                                SyvariaApplication.getInstance().runOnMainThread(mRemoveTask,
                                        time - curTime > 1000 ? 0 : 1000);
                            }
                        });
                    }
                });
                builder.setButtonCancel(getString(R.string.text_cancel), null);
                builder.create().show();
            }
        });
    }

    private void setEditing(boolean editing) {
        mIsEditing = editing;
        // Delete bar and bottom bar take turns, and the menu button shows only outside edit mode.
        mLayoutDeleteConv.setVisibility(editing ? View.VISIBLE : View.GONE);
        mLayoutBottombar.setVisibility(editing ? View.GONE : View.VISIBLE);
        mTopbarMenu.setVisibility(editing ? View.GONE : View.VISIBLE);
        if (editing) {
            mSelectView.show();
        } else {
            mSelectView.hide();
        }
        // Entering or leaving edit mode always clears the selection.
        mAdapter.reload(mIsEditing, false);
    }

    private void showMenuDialog() {
        final SyvariaMenuDialog dialog = new SyvariaMenuDialog(this);
        dialog.addMenuItem(getString(R.string.text_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is hidden first; edit mode opens only when the list has rows, otherwise
                // a hint is shown.
                dialog.hide();
                if (mAdapter.getCount() <= 0) {
                    ToastUtil.showTimeShort(getString(R.string.phone_list_empty_hint));
                } else {
                    setEditing(true);
                }
            }
        });
        dialog.addMenuItem(getString(R.string.menu_dialog_cancel_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
