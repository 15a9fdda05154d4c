/*
 * Runs CsSam on port 0 against the loopback reader under Robolectric and prints each result, with
 * byte arrays in hex. The shadow application must be told to answer the reader bind intent before
 * CsSam is built. The main looper must be idled before the first call. The calls then run from
 * open to destroy.
 */
package com.calmefen.androidqapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calmefen.androidqapi.api.CsSam;
import com.sr.ccreader.LoopbackCcReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses CsSam, run with `mvn test -Dtest=CsSamExample`. The reader app is the
 * LoopbackCcReader stand-in, so each answer is the frame that reached it.
 */
@RunWith(RobolectricTestRunner.class)
public class CsSamExample {
    @Test
    public void run() {
        // The host's part: the reader app answers the bind intent, and the main looper delivers it.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("sr.intent.action.CONN_CCREADER_SERVICE_AIDL").setPackage("com.sr.ccreader");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.sr.ccreader", "Reader"), new LoopbackCcReader());
        CsSam sam = new CsSam(app);
        // Without this idle the connection has not reached CsSam yet, and every call below gives
        // null or false, as CsSamTest checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The app's part.
        sam.open(0);
        System.out.println("open(0)");
        System.out.println("setSpeed: " + sam.setSpeed(0, 9600));
        System.out.println("IccPowerOn: " + hex(sam.IccPowerOn(0)));
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        // The 7-byte APDU comes back inside its frame: 6F, the length 07, eight zero bytes, then
        // the APDU itself.
        System.out.println("sendApdu SELECT: " + hex(sam.sendApdu(0, select)));
        System.out.println("write: " + sam.write(0, new byte[]{0x65, 0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00}));
        // The loopback hands back the frame just written, once.
        System.out.println("read: " + hex(sam.read(0)));
        System.out.println("IccPowerOff: " + hex(sam.IccPowerOff(0)));
        sam.close(0);
        System.out.println("close(0)");
        sam.destroy();
        System.out.println("destroy()");
    }

    /**
     * Null prints as "null". Each byte becomes two uppercase hex digits and a space, and the last
     * space is trimmed, so {0x0A, (byte) 0xFF} gives "0A FF".
     */
    private static String hex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
