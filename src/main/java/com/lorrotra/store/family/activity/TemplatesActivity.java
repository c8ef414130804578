/*
 * Lists every template known to the app's template manager, showing each one's name and its
 * current state or download percent. The activity registers as a tickable under its TAG and
 * unregisters in onDestroy. Each time the 1000-interval trigger fires, update is posted to the UI
 * thread. It re-copies the manager's templates into mData and tells the adapter to redraw. The OK
 * button only closes the screen.
 */
package com.lorrotra.store.family.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.install.Template;
import com.sollevik.core.Debug;
import com.sollevik.core.Tickable;
import com.sollevik.core.Trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类主要是用来展示教管中的所有模板信息
 *
 */

public class TemplatesActivity extends BaseFragmentActivity implements Tickable{
    private final static String TAG = "TemplatesActivity";
    ListView mListView ;
    TextView mTitle;
    Button btnOk;

    MyAdapter mAdapter;
    /**
     * This is the adapter's backing list. It is cleared and refilled in place by update, so it
     * should only change on the UI thread, where getView reads it.
     */
    List<Template> mData = new ArrayList<>();

    Trigger refreshTrigger = new Trigger(1000);


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_templates);
        Debug.e(TAG, "onCreate");

        mTitle = (TextView) findViewById(R.id.tpl_title);
        mListView = (ListView) findViewById(R.id.tpl_list);
        btnOk = (Button) findViewById(R.id.tpl_ok);


        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        mTitle.setText(getString(R.string.template_list));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AppsMarket.app.getTickableManager().addTickable(TAG, this);
        // This fills the list immediately instead of waiting for the first trigger.
        update();
        // Key navigation starts on the OK button.
        btnOk.requestFocus();
    }


    @Override
    protected void onDestroy() {
        AppsMarket.app.getTickableManager().removeTickable(TAG);
        super.onDestroy();
    }

    @Override
    public void tick(long tick, long dt) throws Exception {
        if(refreshTrigger.test(dt)){
            notifyUpdate();
        }
    }
    /**
     * update is posted to the UI thread because it changes mData and notifies the adapter, both of
     * which the list reads while drawing.
     */
    private void notifyUpdate(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }


    private void update(){

        // The list is rebuilt from scratch each time, so templates the manager no longer returns
        // disappear, and the order follows the manager's order.
        mData.clear();
        for(Template v: AppsMarket.app.getTemplateManager().templates()){
            mData.add(v);
        }


        // notify data set changed for update view list.
        mAdapter.notifyDataSetChanged();
    }

    public class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MyAdapter(){
            inflater = LayoutInflater.from(TemplatesActivity.this);
        }

        @Override
        public int getCount() {
            return mData==null?0:mData.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position returns null rather than throwing.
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

            // A fresh row is inflated on every call and convertView is ignored. This keeps the
            // gray background set on even rows from carrying over to odd rows.
            View view = inflater.inflate(R.layout.update_item,null);

            TextView mText = (TextView) view.findViewById(R.id.au_text);
            TextView mPercent = (TextView) view.findViewById(R.id.au_text_percent);

            // Rows 0, 2, 4 and so on get the gray background, which gives alternating stripes.
            if(position%2 ==0){
                view.setBackgroundResource(R.drawable.bg_gray);
            }

            Template v = mData.get(position);
            mText.setText("" + v.getDisplayName());
            String msg = "";

            int state = v.getState();
            switch(state){
                case Template.STATE_INIT:{
                    msg = getString(R.string.template_display_state_init);
                }break;
                case Template.STATE_INIT_COMPLETE:{
                    msg = getString(R.string.template_display_state_init_complete);
                }break;
                case Template.STATE_DOWNLOAD:{
                    // The fraction is turned into a percent and truncated to two decimals. A
                    // progress of 0.12345 gives (int)1234.5 = 1234, which becomes 12.34 and shows
                    // as "12.34%".
                    float percent = (int)(100*100*v.getProgress())/100f;
                    msg = ""+percent+"%";
                }break;
                case Template.STATE_DOWNLOAD_COMPLETE:{
                    msg = getString(R.string.template_display_state_download_complete);
                }break;
                case Template.STATE_UNINSTALL:{
                    msg = getString(R.string.template_display_state_uninstall);
                }break;
                case Template.STATE_UNINSTALLED:{
                    msg = getString(R.string.template_display_state_uninstalled);
                }break;
                case Template.STATE_INSTALL:{
                    msg = getString(R.string.template_display_state_install);
                }break;
                case Template.STATE_INSTALLED:{
                    msg = getString(R.string.template_display_state_installed);
                }break;
                default:{
                    // An unrecognised state is shown with its number instead of being hidden.
                    msg = "Err state "+state;
                }break;
            }
            mPercent.setText(msg);

            return view;

        }
    }
}
