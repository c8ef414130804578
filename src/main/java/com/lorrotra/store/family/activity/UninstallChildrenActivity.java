/*
 * Lists the installed child apps of one course package and lets the user uninstall them one at a
 * time. The course package and type come from intent extras. If either is missing, onCreate
 * returns before the list, click handler, observer or loading are set up. The children are fetched
 * through the app's request queue. The callback either fills mData or, when none are installed,
 * closes the screen. As package-deletion notices arrive, matching entries are marked
 * DELETE_SUCCEEDED, and the activity finishes once every entry is marked.
 */
package com.lorrotra.store.family.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;

import java.util.LinkedList;
import java.util.List;

/**
 * 卸载课程所需安装的全部APP
 *
 */

public class UninstallChildrenActivity extends BaseFragmentActivity implements AppsMarket.PackageChangeObserver {
    public static final String TAG = "uninstall-list";

    private ListView mListView;
    private MyAdapter mAdapter;
    private String mCoursePackageName;
    /**
     * TYPE_INVALID marks a type extra that was not supplied.
     */
    private int mCourseType = AppInfo.TYPE_INVALID;
    /**
     * mData stays null on the early-return path. The adapter's getCount treats that as an empty
     * list.
     */
    private List<AppInfo> mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uninstall_children_activity);

        Bundle tExtras  = getIntent().getExtras();
        mCoursePackageName = tExtras.getString("com.sollevik.uninstall.course_package");
        mCourseType = tExtras.getInt("com.sollevik.uninstall.course_type", AppInfo.TYPE_INVALID);

        // A null or empty package name, or a missing type, leaves the screen without any list.
        if(mCoursePackageName==null || mCoursePackageName.isEmpty()
           || mCourseType==AppInfo.TYPE_INVALID){
            return;
        }


        mData = new LinkedList<AppInfo>();
        mListView = (ListView)findViewById(R.id.uninstall_list);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current data are ignored.
                if(position<0 || position>=mData.size())
                    return;
                AppInfo inf = mData.get(position);
                // Rows already removed are skipped, so tapping them again does not start another
                // uninstall.
                if( inf == null || inf.getAppStatus()==AppStatus.DELETE_SUCCEEDED)
                    return;

                // type 0 is a native app, anything else is an hpk package
                if(inf.getType()==AppInfo.TYPE_APK){
                    Utils.uninstall(UninstallChildrenActivity.this, inf.getPackageName());
                } else {
                    Utils.uninstallHpk(UninstallChildrenActivity.this, inf.getPackageName());
                }
            }
        });

        // Registered before the list loads, so deletions are reported from the start; onDestroy
        // unregisters.
        AppsMarket.app.addObserver(this);
        loadChildren();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppsMarket.app.deleteObserver(this);
        super.onDestroy();
    }

    private void loadChildren(){
        // 加载子应用程序列表
        AppsMarket.app.getRequestQueue().put(new Request<List<AppInfo>>() {

            @Override
            public List<AppInfo> execute() {
                return AppsMarket.app.getInstalledChildren(mCoursePackageName);
            }

            @Override
            public void callback(List<AppInfo> result) {
                // If no children are installed there is nothing to uninstall, so the screen
                // closes.
                if(result==null || result.isEmpty()) {
                    // 一个未装, 不需要卸载
                    finish();
                    return;
                }

                // The list contents are replaced in place, so the adapter keeps reading the same
                // list object.
                mData.clear();
                mData.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }, true);
    }

    @Override
    public void onAddPackage(AppInfo pkg){

    }
    /**
     * Only the first entry with the matching package name is marked. The list is then checked as a
     * whole: with three children, two deletions leave it open, and the third finishes the
     * activity. A notice that arrives while mData is still empty also finishes, because the check
     * finds no entry left undeleted.
     */
    @Override
    public void onDeletePackage(String pkg){
        for(AppInfo v: mData){
            if(v.getPackageName().equals(pkg)){
                v.setAppStatus(AppStatus.DELETE_SUCCEEDED);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }

        boolean vIsFinished = true;
        for(AppInfo v : mData){
            if(v.getAppStatus() != AppStatus.DELETE_SUCCEEDED){
                vIsFinished = false;
                break;
            }
        }
        if(vIsFinished){
            finish();
        }
   }

    public class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MyAdapter(){
            inflater = LayoutInflater.from(UninstallChildrenActivity.this);
        }

        @Override
        public int getCount() {
            return mData==null?0:mData.size();
        }

        @Override
        public Object getItem(int position) {
            if(position<0 || position>= mData.size())
                return null;
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated every time, so a row once shown as removed never lends its
            // look to another position.
            View view = inflater.inflate(R.layout.uninstall_children_list_item, null);

            ImageView icon = (ImageView) view.findViewById(R.id.uninstall_list_item_icon);
            TextView  name = (TextView) view.findViewById(R.id.uninstall_list_item_name);
            Button btnUninstall = (Button) view.findViewById(R.id.uninstall_list_item_uninstall_btn);
            AppInfo inf = mData.get(position);

            // The icon is looked up by package name on each bind.
            Drawable d = AppsMarket.app.loadIcon(inf.getPackageName());
            icon.setImageDrawable(d);

            name.setText(inf.getName());

            // A removed app shows the uninstall_ok text on a transparent button, and its row is
            // made non-clickable.
            if(inf.getAppStatus()==AppStatus.DELETE_SUCCEEDED){
                btnUninstall.setText(UninstallChildrenActivity.this.getResources().getString(R.string.uninstall_ok));
                btnUninstall.setBackgroundColor(Color.TRANSPARENT);
                view.setClickable(false);
            }


            return view;
        }
    }
}
