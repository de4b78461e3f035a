/*
 * Shows the list of authentication records. onCreate sets up the title bar with a back action and
 * creates the presenter with this activity as its view. It then binds an adapter over the
 * presenter's record list and asks the presenter to load. The presenter answers through
 * showMessage, and through onDataChanged, which only redraws the list.
 */
package com.prinevia.suremobilekey.module.record;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

import records.RecordAdapter;
import records.RecordPresenter;
import records.RecordPresenterImpl;
import records.RecordView;

/**
 * 认证记录
 */
public class RecordActivity extends BaseActivity implements RecordView{
    private ListView listView;
    private RecordPresenter recordPresenter;
    private RecordAdapter recordAdapter;

    @Override
    public void showMessage(String message) {
        displayMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_log);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("认证记录");
        ImageView titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = findViewById(R.id.lvContact);
        recordPresenter = new RecordPresenterImpl(this);
        // The adapter gets the list returned by getRecords. onDataChanged only calls
        // notifyDataSetChanged, so rows appear only as the presenter fills that same list. This
        // cast requires the presenter to be a RecordPresenterImpl.
        recordAdapter = new RecordAdapter(this, ((RecordPresenterImpl)recordPresenter).getRecords());

        listView.setAdapter(recordAdapter);
        recordPresenter.loadRecords();
    }

    @Override
    public void onDataChanged() {
        recordAdapter.notifyDataSetChanged();
    }
}
