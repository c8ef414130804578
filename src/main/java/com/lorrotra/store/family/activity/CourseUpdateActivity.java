/*
 * Shows live progress of one package's update. onCreate reads the package name from the intent,
 * registers the activity as a tickable under that name and builds the list once through
 * updateTextDirect. Later ticks that pass the trigger run updateTextDirect again on the UI thread:
 * it looks up the task, refills mData, rebinds MyAdapter and refreshes the title and
 * total-progress line. The screen closes itself when no task exists or the task has finished.
 * Cancel drops both the task and the tickable entry before closing.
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
import com.lorrotra.store.family.update.FUpdateTask;
import com.lorrotra.store.family.update.FUpdater;
import com.sollevik.core.Debug;
import com.sollevik.core.Tickable;
import com.sollevik.core.Trigger;
import com.sollevik.util.XTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CourseUpdateActivity extends BaseFragmentActivity implements Tickable {

    private static final String TAG = "update-list-ui";

    private String INIT;
    private String PREPARE;
    private String DELETE;
    private String UNINSTALL;
    private String INSTALL;
    private String CHECK;
    private String FINISH;

    AppsMarket SOLLEVIK = AppsMarket.app;

    ListView mListView;
    TextView mTitle;
    TextView mTitlePercent;
    Button mBtnCancel;
    Button mBtnBack ;

    /**
     * Cleared and refilled on every refresh, so it holds only those updaters of the current task
     * that report a new version.
     */
    List<FUpdater> mData = new ArrayList<FUpdater>();
    String mPackageName;

    /**
     * updateText runs only on the tick calls where tri.test(dt) returns true, so the list is not
     * necessarily rebuilt on every tick.
     */
    Trigger tri = new Trigger(1000);

    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        mPackageName = getIntent().getStringExtra("packageName");

        mListView = (ListView) findViewById(R.id.au_list);
        mListView.setFocusable( false );
        mAdapter = new MyAdapter();

        mTitle = (TextView) findViewById(R.id.au_title);
        mTitlePercent= (TextView) findViewById(R.id.au_title_percent);
        mBtnCancel = (Button) findViewById(R.id.au_cancel);
        mBtnBack = (Button) findViewById(R.id.au_back);

        INIT = getString(R.string.update_state_init);
        PREPARE = getString(R.string.update_state_prepare);
        DELETE = getString(R.string.update_state_delete);
        UNINSTALL = getString(R.string.update_state_uninstall);
        INSTALL = getString(R.string.update_state_install);
        CHECK = getString(R.string.update_state_check);
        FINISH = getString(R.string.update_state_finish);

        // The same package name keys this registration and the update-manager lookup, so the
        // removals in Cancel and onDestroy must use this same value.
        SOLLEVIK.getTickableManager().addTickable(mPackageName, this);
        mBtnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both entries are removed before finish(); onDestroy later removes the tickable
                // again under the same key.
                SOLLEVIK.getUpdateManager().remove(mPackageName);
                SOLLEVIK.getTickableManager().removeTickable(mPackageName);
                finish();

            }
        } );

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateTextDirect();

    }

    public void closeThis() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with addTickable in onCreate, so the entry is also removed when the screen closes
        // through Back or through updateTextDirect.
        SOLLEVIK.getTickableManager().removeTickable(mPackageName);

    }

    @Override
    public void tick(long now, long dt) throws Exception {

        if (tri.test(dt)) {
            updateText();
        }

    }

    /**
     * Touches views, so it must run on the UI thread; onCreate calls it directly and updateText
     * posts it. A missing task or a finished task closes the screen at once, so the rest of the
     * method runs only for a task still in progress.
     */
    private void updateTextDirect() {
        FUpdateTask updateTask = SOLLEVIK.getUpdateManager().lookup(mPackageName);
        if (updateTask == null) {
            Debug.e(TAG, "no update task found! [" + mPackageName + "]");
            finish();
            return;
        }
        // state 6: the update task has finished
        if (updateTask.getState() == FUpdateTask.STATE_FINISH) {
            Debug.e(TAG, "update finish! [" + mPackageName + "]");
            finish();
            return;
        }

        mData.clear();
        mTitle.setText(getString(R.string.app_updating, updateTask.getName()));

        long totalBytes = 0;
        long curBytes = 0;
        // Only updaters with a positive total size add to the byte sums, so an updater whose size
        // is still unknown gets a row but does not change the percentage.
        for (FUpdater updater : updateTask.getUpdaters()) {
            if (updater.hasNewVersion()) {
                mData.add(updater);
                if (updater.getTotalBytes() > 0) {
                    curBytes += updater.getCurBytes();
                    totalBytes += updater.getTotalBytes();
                }
            }
        }

        // Setting the adapter again makes the ListView query getCount and getView against the
        // refilled mData.
        mListView.setAdapter(mAdapter);

        // With no known sizes the percentage line keeps its old text. Example: 50 of 200 bytes
        // gives 25.0, printed as "25.00"; 1 of 200 gives 0.5, printed as ".50" because # drops a
        // leading zero.
        if (totalBytes > 0) {
            DecimalFormat dFormat = new DecimalFormat("#.00");
            mTitlePercent.setText("容量： " + XTools.toHRSize( totalBytes ) + "  总进度：" + dFormat.format(curBytes / (double) totalBytes * 100) + "%");
        }

    }

    /**
     * Safe to call from any thread: runOnUiThread runs the refresh at once when already on the UI
     * thread and posts it otherwise.
     */
    public void updateText() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                updateTextDirect();
            }
        } );
    }

    public class MyAdapter extends BaseAdapter {


        private LayoutInflater inflater;

        public MyAdapter() {
            inflater = LayoutInflater.from( CourseUpdateActivity.this );
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {

            if (position >= 0 && position < mData.size()) {
                return mData.get( position );
            } else {
                return null;
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate( R.layout.update_item, null );
            }

            TextView mText = (TextView) convertView.findViewById( R.id.au_text );
            TextView mPercent = (TextView) convertView.findViewById(R.id.au_text_percent);

            // Both branches set a background because a recycled row still carries the colour of
            // its previous position; even rows are gray and odd rows black.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.bg_gray);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_black);
            }

            FUpdater updater = mData.get( position );

            mText.setText( updater.getLatestName() + "..." );

            StringBuilder s = new StringBuilder();
            switch (updater.getState()) {
                case FUpdater.STATE_INIT:
                    s.append(INIT);
                    break;
                case FUpdater.STATE_PREPARE:
                    s.append(PREPARE);
                    break;
                case FUpdater.STATE_DOWNLOAD:
                    float progress = updater.getProgress();
                    if (progress > 0 && progress < 0.01f) {
                        s.append(1);
                    } else {
                        s.append((int) (progress * 100));
                    }
                    s.append('%');
                    break;
                case FUpdater.STATE_UNINSTALL:
                    s.append(UNINSTALL);
                    break;
                case FUpdater.STATE_INSTALL:
                    s.append(INSTALL);
                    break;
                case FUpdater.STATE_CHECK:
                    s.append(CHECK);
                    break;
                case FUpdater.STATE_FINISH:
                    s.append(FINISH);
                    break;
                default:
                    break;
            }

            // The percent column shows getProgress() scaled and truncated in every state; for
            // example, 0.456 becomes 45.
            int progressPercent = (int) (updater.getProgress() * 100);
            mPercent.setText("   " + progressPercent +"%");

            return convertView;
        }
    }
}
