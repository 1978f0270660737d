/*
 * Menu screen with three buttons: back closes it, and the photo and video buttons each open
 * BrowseActivity with a "Mode" extra of "Photo" or "Video".
 */
package com.melbelio.jinxingda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melbelio.jjrc.R;

public class BrowseSelActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_sel);
        initViews();
    }

    void initViews() {
        findViewById(R.id.BtnBack).setOnClickListener(this);
        findViewById(R.id.BtnBrowsePhoto).setOnClickListener(this);
        findViewById(R.id.BtnBrowseVideo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()){
            case R.id.BtnBack:
                finish();
                break;

            case R.id.BtnBrowsePhoto:
                i = new Intent(BrowseSelActivity.this, BrowseActivity.class);
                // BrowseActivity only tests for "Video", case-insensitively, so "Photo" reaches
                // image mode through its default branch.
                i.putExtra("Mode", "Photo");
                startActivity(i);
                break;

            case R.id.BtnBrowseVideo:
                i = new Intent(BrowseSelActivity.this, BrowseActivity.class);
                i.putExtra("Mode", "Video");
                startActivity(i);
                break;
        }
    }
}
