/*
 * Lists BLE scan results in a RecyclerView. Each row shows the device name followed by the second
 * half of its formatted MAC, plus a bind button. The adapter keeps the caller's list itself:
 * addResult2Adapter appends to it and announces the insert, and getScanList returns that same
 * list. A bind click reports the row position to the listener set through setOnBindClickListener,
 * and getItemResult turns that position back into the scan result.
 */
package com.bradavan.romantoothbrush.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {
    private static final String TAG = ScanAdapter.class.getSimpleName();
    private List<RxBleScanResult> mData;
    private onBindClickListener bindClickListener;

    /**
     * A null list is rejected here, so mData is non-null afterwards.
     */
    public ScanAdapter(List<RxBleScanResult> data) {
        if (data == null) {
            throw new NullPointerException("data list can not be NULL");
        }
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RxBleScanResult result = mData.get(position);
        String deviceName = getDeviceName(result.getBleDevice());
        holder.setDataToView(deviceName);
        //为绑定按钮添加点击事件
        holder.bindTv.setOnClickListener(view -> onBindClick(position, view));
    }

    final void onBindClick(int position, View view) {
        // With no listener registered, taps are ignored.
        if (bindClickListener != null) {
            bindClickListener.onBind(position);
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public void addResult2Adapter(RxBleScanResult result) {
        mData.add(result);
        // After the append the new item is last. For example, a list of 3 grows to 4 and position
        // 3 is announced.
        notifyItemInserted(mData.size() - 1);
    }

    public RxBleScanResult getItemResult(int position) {
        return mData.get(position);
    }

    public List<RxBleScanResult> getScanList() {
        return mData;
    }

    /**
     * 绑定按钮点击接口
     */
    public interface onBindClickListener {
        /**
         * rv中绑定按钮点击回调，返回点击的item下标
         *
         * @param position 下标
         */
        void onBind(int position);
    }

    public void setOnBindClickListener(onBindClickListener listener) {
        this.bindClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceNameTv;
        private TextView bindTv;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceNameTv = (TextView) itemView.findViewById(R.id.tvname);
            bindTv = (TextView) itemView.findViewById(R.id.tvbind);
        }

        public void setDataToView(String deviceName) {
            // An empty name falls back to the unname_device string resource.
            String name = deviceName.isEmpty() ?
                    deviceNameTv.getContext().getString(R.string.unname_device) : deviceName;

            deviceNameTv.setText(name);
        }
    }

    private String getDeviceName(RxBleDevice mRxBleDevice) {
        String deviceName = mRxBleDevice.getName();
        String deviceMac = BinaryUtils.getMac(mRxBleDevice.getMacAddress());
        // Keeps the characters from half the length to the end. A 12-character MAC string keeps
        // its last 6, and a 13-character one starts at index 6 and keeps 7.
        String macname = deviceMac.substring(deviceMac.length() / 2, deviceMac.length());
        return deviceName + macname;
    }

}
