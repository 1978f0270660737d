/*
 * Shows a scan progress bar above a list of BleDevice rows. The rows come from a DeviceAdapter
 * that wraps the public devices list itself, so filling that list and notifying the adapter is
 * what changes the rows. A row tap passes that device's key and name to MainActivity.connectDevice
 * and then dismisses the dialog.
 */
package com.melbelio.jinxingda.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melbelio.jinxingda.activity.MainActivity;
import com.melbelio.jinxingda.adapter.DeviceAdapter;
import com.melbelio.jinxingda.b.BleDevice;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jjrc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan dialog: a spinner over the list of devices found. The list and its adapter exist from
 * construction on; tapping a row connects to that device and closes the dialog.
 */
public class BlueDialogFragment extends DialogFragment {
    public ProgressBar progressBar;
    public List<BleDevice> devices = new ArrayList<BleDevice>();
    /**
     * Built with the application context rather than the fragment's, so it can exist before the
     * fragment is attached to any activity.
     */
    public DeviceAdapter adapter = new DeviceAdapter(MyApplication.getInstance(), devices);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blue_dialog, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_scan);
        ListView list = (ListView) view.findViewById(R.id.lv_devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row position indexes devices directly, which holds because the adapter shows
                // that same list in the same order.
                BleDevice device = devices.get(position);
                ((MainActivity) getActivity()).connectDevice(device.key, device.name);
                dismiss();
            }
        });
        return view;
    }
}
