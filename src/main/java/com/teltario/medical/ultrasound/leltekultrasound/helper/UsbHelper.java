/*
 * Watches for one USB device, matched by product id 770 and vendor id 11237, and reports its
 * attach, detach and granted access to a Probe.UsbListener. The constructor registers this
 * receiver for the system attach and detach broadcasts and for a private permission action. It
 * also creates the PendingIntent that UsbManager fires back with that action. enumDev finds the
 * device and requests permission; when the grant arrives, onReceive opens the device and passes
 * its file descriptor to the listener.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.teltario.medical.ultrasound.utils.CommonUtils;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.util.HashMap;
import java.util.Iterator;

public class UsbHelper extends BroadcastReceiver {
    private static final String ACTION_USB_PERMISSION = "com.teltario.medical.ultrasound.leltekultrasound.USB_PERMISSION";

    private UsbManager um;
    private PendingIntent permissionIntent;
    private Probe.UsbListener listener;

    public UsbHelper(Context context, Probe.UsbListener listener) {
        this.listener = listener;
        register(context);
    }

    /**
     * Registers the same receiver twice. From API 33 the permission filter is
     * RECEIVER_NOT_EXPORTED, and the intent names this package, so the system's result reaches
     * this receiver. FLAG_MUTABLE lets the system add the device and grant extras to the intent.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(this, filter);
        um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        Intent permission = new Intent(ACTION_USB_PERMISSION);
        permission.setPackage(context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_MUTABLE);

    }

    /**
     * One call removes this receiver from both filters registered in register.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    private UsbDevice deviceFromIntent(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device;
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
            device = (UsbDevice) intent.getExtras().get("device");
            // Devices with other ids are ignored and the listener is not called.
            if(device != null && device.getProductId() == 770 && device.getVendorId() == 11237){
                CommonUtils.showToast(context,"USB device attached OK. Wi-Fi scan will be disabled !!!",Toast.LENGTH_LONG);
                listener.onUsbDeviceAttached();
            }
        }else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
            device = (UsbDevice) intent.getExtras().get("device");
            if(device != null && device.getProductId() == 770 && device.getVendorId() == 11237){
                CommonUtils.showToast(context,"USB device detached",Toast.LENGTH_SHORT);

                listener.onUsbDeviceDetached();
            }
        }else if (action.equals(ACTION_USB_PERMISSION)){
            device = (UsbDevice) intent.getExtras().get("device");

            if(device != null && device.getProductId() == 770 && device.getVendorId() == 11237) {
                device = deviceFromIntent(intent);
                // A denied request, or a missing grant extra, does nothing and the listener is not
                // told.
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        // openDevice returns null when the device cannot be opened, and then the
                        // listener is not called. The connection is not closed here, so the
                        // descriptor stays open.
                        UsbDeviceConnection udc = um.openDevice(device);
                        if (udc != null) {
                            listener.onUsbDeviceGranted(udc.getFileDescriptor());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when a permission request was sent and 0 when the probe is not attached. Devices
     * with other ids are skipped. The grant result arrives later in onReceive.
     */
    public int enumDev(Context context){

        showMsg("enum devices.");

        HashMap<String, UsbDevice> deviceList = um.getDeviceList();
        showMsg("size=" + deviceList.size());
        if (deviceList.size() == 0) {
            return 0;
        }
        Iterator<UsbDevice> deviceIterator =
                deviceList.values().iterator();
        // only the probe is asked for permission
        while (deviceIterator.hasNext()) {
            UsbDevice dev = deviceIterator.next();
            int vid = dev.getVendorId();
            int pid = dev.getProductId();
            showMsg("vendorId=" + vid);
            showMsg("productId=" + pid);
            if (pid != 770 || vid != 11237) {
                continue;
            }

            requestPermission(dev);
            return 1;
        }
        return 0;
    }

    /**
     * The answer comes later to onReceive through permissionIntent, so register must have run
     * first, which the constructor does.
     */
    public void requestPermission(UsbDevice dev){
        um.requestPermission(dev, permissionIntent);
    }

    private void showMsg(String string) {
    }
}
