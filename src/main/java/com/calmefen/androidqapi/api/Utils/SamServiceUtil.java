/*
 * Holds one process-wide AIDL connection to the card-reader service and hands its interface to
 * callers. bindService and unbindService count users, so only the first bind registers a
 * connection and only the unbind that brings the count to zero releases it. The handle is filled
 * in later by the connection callback. getSamService therefore returns null until then, and again
 * after a disconnect.
 */
package com.calmefen.androidqapi.api.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sr.ccreader.CcReaderInterface;

/**
 * State is static, so every CsSam shares one connection, bound through the application context;
 * the last instance's destroy unbinds it.
 */
public class SamServiceUtil {
    private static final String TAG = "SamServiceUtil";
    /**
     * Only the connection callback and unbindService change this, so callers must handle null.
     */
    public static CcReaderInterface atService = null;
    static ServiceConnection serviceConnection;
    // Readers sharing serviceConnection.
    static int users = 0;

    public static void bindService(Context mContext) {
        // Post-increment: the first call sees 0 and goes on to bind, while later calls only raise
        // the count.
        if (users++ > 0) {
            return;
        }
        serviceConnection = new ServiceConnection() {
            // 连接成功
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e(TAG, "aidl connect success");
                atService = CcReaderInterface.Stub.asInterface(service);
            }
            // 连接断开
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "aidl connect fail");
                // Android keeps the binding registered after this, so a later onServiceConnected
                // can set the handle again.
                atService = null;
            }
        };

        // 绑定读卡服务 Service
        mContext.getApplicationContext().bindService(getPrintIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // 解绑服务
    public static void unbindService(Context mContext) {
        // Once the connection is gone, further unbinds leave the count unchanged.
        if (null != serviceConnection) {
            // Example: with users at 2, the first call leaves 1 and returns; the second reaches 0
            // and unbinds.
            if (--users > 0) {
                return;
            }
            Log.e(TAG, "断开连接 connection = null");
            mContext.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            // Cleared here because unbinding does not trigger onServiceDisconnected.
            atService = null;
        } else {
            Log.e(TAG, "已经断开了连接");
        }
    }

    public static CcReaderInterface getSamService() {
        return atService;
    }

    public static Intent getPrintIntent() {
        Intent aidlIntent = new Intent();
        aidlIntent.setAction("sr.intent.action.CONN_CCREADER_SERVICE_AIDL");
        // setPackage makes the intent explicit, which recent Android releases require for
        // bindService.
        aidlIntent.setPackage("com.sr.ccreader");
        return aidlIntent;
    }
}
