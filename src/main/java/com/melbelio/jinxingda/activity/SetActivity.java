/*
 * Settings screen that edits a definition level and a splic flag and returns them to the caller.
 * Starting values come from the "mDefinition" and "mSplic" extras. Three check boxes act as a
 * single choice among levels 1, 5 and 9. The back button sends "definition" and "splic" back with
 * result code 1.
 */
package com.melbelio.jinxingda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melbelio.jjrc.R;

public class SetActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.set_back)
    Button mSetBack;
    @BindView(R.id.smooth_cb)
    CheckBox mSmoothCb;
    @BindView(R.id.low_cb)
    CheckBox mLowCb;
    @BindView(R.id.high_cb)
    CheckBox mHighCb;
    @BindView(R.id.splic_cb)
    CheckBox mSplicCb;

    /**
     * Starts at 5, which matches the default of the "mDefinition" extra.
     */
    private int definition = 5;
    private boolean splicEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        ButterKnife.bind(this);
        // Listeners are attached before the extras are applied, so the setChecked calls below run
        // onCheckedChanged and copy incoming values into definition and splicEnabled.
        bindListeners();
        Intent intent = getIntent();
        int mDefinition = intent.getIntExtra("mDefinition", 5);
        boolean mSplic = intent.getBooleanExtra("mSplic", false);
        mSplicCb.setChecked(mSplic);
        // An mDefinition other than 1, 5 or 9 leaves every level box unchecked, while definition
        // stays 5.
        if (mDefinition == 1) {
            mSmoothCb.setChecked(true);
        }
        if (mDefinition == 5) {
            mLowCb.setChecked(true);

        }
        if (mDefinition == 9) {
            mHighCb.setChecked(true);
        }
    }

    private void bindListeners() {
        mSetBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("definition", definition);
                intent.putExtra("splic", splicEnabled);
                // Only this button returns data; a system back press finishes without a result
                // intent.
                setResult(1, intent);
                finish();
            }
        });
        mSmoothCb.setOnCheckedChangeListener(this);
        mLowCb.setOnCheckedChangeListener(this);
        mHighCb.setOnCheckedChangeListener(this);
        mSplicCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a level box unchecks the other two. Unchecking never changes definition, so the
        // last level checked is returned even if all three boxes end up clear.
        switch (buttonView.getId()) {
            case R.id.smooth_cb:
                if (isChecked) {
                    definition = 1;
                    mLowCb.setChecked(false);
                    mHighCb.setChecked(false);
                }
                break;
            case R.id.low_cb:
                if (isChecked) {
                    definition = 5;
                    mSmoothCb.setChecked(false);
                    mHighCb.setChecked(false);
                }
                break;
            case R.id.high_cb:
                if (isChecked) {
                    definition = 9;
                    mSmoothCb.setChecked(false);
                    mLowCb.setChecked(false);
                }
                break;
            case R.id.splic_cb:
                if (isChecked) {
                    splicEnabled = true;
                } else {
                    splicEnabled = false;
                }
                break;
        }

    }
}
