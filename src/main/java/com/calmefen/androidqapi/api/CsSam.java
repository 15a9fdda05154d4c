/*
 * Wraps a card-reader service reached over AIDL as per-port calls: opening and closing a port, raw
 * writes and reads, speed setting, power on and off, and APDU exchange. The constructor starts the
 * shared binding in SamServiceUtil, and destroy releases it. Each call fetches the current service
 * handle and does nothing if none is connected. Commands that expect a reply write a framed byte
 * block and then read the port once. A missing service or a RemoteException gives null or false.
 */
package com.calmefen.androidqapi.api;

import android.content.Context;
import android.os.RemoteException;

import com.calmefen.androidqapi.api.Utils.SamServiceUtil;
import com.sr.ccreader.CcReaderInterface;

public class CsSam {
    private Context mContext;

    public CsSam(Context mContext) {
        this.mContext = mContext;
        // Binding completes asynchronously, so calls made right after construction may find no
        // service and return null or false.
        SamServiceUtil.bindService(this.mContext);
    }
    /**
     * Call once per instance so the shared user count in SamServiceUtil can fall back to zero and
     * the service gets unbound.
     */
    public void destroy()
    {
        SamServiceUtil.unbindService(mContext);
    }
    public void open(int port)
    {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        if (aidlService != null) {
            try {
                aidlService.open(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public void close(int port) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        if (aidlService != null) {
            try {
                aidlService.close(port);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public byte[] IccPowerOn(int port) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        // Sends this fixed ten-byte block and returns whatever the next read on the port yields;
        // the write's boolean result is not checked.
        byte[] cmdData = new byte[]{0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00};
        byte[] retData = null;
        if (aidlService != null) {
            try {
                aidlService.write(port, cmdData);
                retData = aidlService.read(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }
        return retData;

    }
    public byte[] read(int port)
    {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        byte[] retData = null;
        if (aidlService != null) {
            try {
                retData = aidlService.read(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return retData;
    }
    /**
     * Passes the service's own result through; false also covers an absent service or a thrown
     * RemoteException.
     */
    public boolean write(int port,byte[] cmdData) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        boolean res = false;
        if (aidlService != null) {
            try {
                res = aidlService.write(port, cmdData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    public boolean setSpeed(int port, int speed) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        boolean res = false;
        if(aidlService != null) {
            try {
                res = aidlService.setSpeed(port, speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public byte[] IccPowerOff(int port) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        // Same write-then-read pattern as IccPowerOn, with a different fixed block.
        byte[] cmdData = new byte[]{0x63, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] retData = null;
        if (aidlService != null) {
            try {
                aidlService.write(port, cmdData);
                retData = aidlService.read(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retData;
    }
    /**
     * Returns a new array holding data1 followed by data2; neither input is changed, and a null
     * input throws.
     */
    private byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }
    /**
     * Frames the APDU as 0x6F, then its length as four little-endian bytes, then five zero bytes,
     * then the APDU itself. For a 5-byte APDU the block is 6F 05 00 00 00, then 00 00 00 00 00,
     * then the five APDU bytes, 15 bytes in all.
     */
    public byte[] sendApdu(int port, byte[] apduSend) {
        CcReaderInterface aidlService = SamServiceUtil.getSamService();
        byte[] cmdData = new byte[]{0x6F};
        byte[] sendBuf = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] retData = null;

        // apduSend.length is read before the service check, so a null APDU throws even when no
        // service is bound.
        cmdData = addBytes(cmdData, intToBytes(apduSend.length));
        cmdData = addBytes(cmdData, sendBuf);
        cmdData = addBytes(cmdData, apduSend);

        if (aidlService != null) {
            try {
                aidlService.write(port, cmdData);
                retData = aidlService.read(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retData;
    }
    /**
     * Example: 258 becomes 02 01 00 00, and a negative value keeps its two's-complement bits.
     */
    private byte[] intToBytes(int i) {
        byte[] src = new byte[4];
        src[0] = (byte) (i & 0xFF);        //最低位
        src[1] = (byte) ((i >> 8) & 0xFF);    //次低位
        src[2] = (byte) ((i >> 16) & 0xFF);    //次高位
        src[3] = (byte) ((i >> 24) & 0xFF);    //最高位
        return src;
    }

}
