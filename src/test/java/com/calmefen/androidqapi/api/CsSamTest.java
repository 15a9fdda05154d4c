/*
 * Checks CsSam against a LoopbackCcReader or a failing binder under Robolectric. Each test
 * registers the binder that the shadow application returns for the reader bind intent, then builds
 * a CsSam. Most tests idle the main looper so the connection arrives before any call. The loopback
 * only echoes what was written, so the frames it returns show what CsSam sent. Each test's last
 * CsSam is destroyed afterwards.
 */
package com.calmefen.androidqapi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.calmefen.androidqapi.api.Utils.SamServiceUtil;
import com.sr.ccreader.LoopbackCcReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsSamTest {
    private static final ComponentName READER = new ComponentName("com.sr.ccreader", "Reader");
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackCcReader reader = new LoopbackCcReader();
    private CsSam sam;

    /** The reader app's part: it answers the bind intent with this binder. */
    private CsSam bind(IBinder service) {
        // The shadow hands the binder back only to a bind whose intent matches this one, so the
        // action and package must agree with what CsSam sends.
        Intent intent = new Intent("sr.intent.action.CONN_CCREADER_SERVICE_AIDL").setPackage("com.sr.ccreader");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, READER, service);
        // The connection is not delivered yet, and until the main looper is idled this CsSam has
        // no service.
        sam = new CsSam(app);
        return sam;
    }

    private CsSam connect(IBinder service) {
        bind(service);
        shadowOf(Looper.getMainLooper()).idle();
        return sam;
    }

    /**
     * Some tests have already destroyed sam themselves, so destroy runs a second time on it here.
     */
    @After
    public void destroy() {
        if (sam != null) {
            sam.destroy();
        }
    }

    @Test
    public void bindsTheReaderAndReleasesIt() {
        CsSam first = connect(reader);
        connect(reader);
        // Destroying one of two connected instances leaves the shared service in place. Only after
        // the last one is destroyed is it null, with nothing still bound and exactly one
        // connection unbound.
        first.destroy();
        assertSame(reader, SamServiceUtil.getSamService());
        sam.destroy();
        assertNull(SamServiceUtil.getSamService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void openAndCloseReachTheReader() {
        connect(reader);
        sam.open(0);
        assertTrue(sam.setSpeed(0, 9600));
        sam.close(0);
        // The loopback answers setSpeed only for open ports, so false here shows that close
        // reached the reader.
        assertFalse(sam.setSpeed(0, 9600));
    }

    @Test
    public void writeAndReadPassFramesBothWays() {
        connect(reader).open(1);
        byte[] frame = {0x65, 0x00, 0x00, 0x00, 0x00, 0x01, 0x07, 0x00, 0x00, 0x00};
        // Port 2 was never opened, so the loopback refuses the frame. Port 1 stores it, the first
        // read returns it, and the second finds nothing.
        assertFalse(sam.write(2, frame));
        assertTrue(sam.write(1, frame));
        assertArrayEquals(frame, sam.read(1));
        assertNull(sam.read(1));
    }

    @Test
    public void powerFramesAreTheFixedOnes() {
        connect(reader).open(0);
        // Both arrays are the frames CsSam wrote, echoed back by the loopback.
        assertArrayEquals(new byte[]{0x62, 0, 0, 0, 0, 0, 0x02, 0, 0, 0}, sam.IccPowerOn(0));
        assertArrayEquals(new byte[]{0x63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sam.IccPowerOff(0));
    }

    @Test
    public void sendApduFramesTheLengthLittleEndian() {
        connect(reader).open(0);
        byte[] apdu = new byte[300];
        apdu[0] = 0x11;
        apdu[299] = 0x22;
        byte[] frame = sam.sendApdu(0, apdu);
        assertEquals(310, frame.length);
        // 300 is 0x012C, so after the 0x6F byte the header holds 0x2C then 0x01. The 300 APDU
        // bytes follow the 10-byte header unchanged.
        assertArrayEquals(new byte[]{0x6F, 0x2C, 0x01, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(frame, 10));
        assertArrayEquals(apdu, Arrays.copyOfRange(frame, 10, 310));
    }

    /** Opens port 0 first, so that each call would answer if the service were reached. */
    private static void assertCallsFail(CsSam sam) {
        sam.open(0);
        assertFalse(sam.write(0, new byte[]{0x01}));
        assertNull(sam.read(0));
        assertFalse(sam.setSpeed(0, 9600));
        assertNull(sam.IccPowerOn(0));
        assertNull(sam.IccPowerOff(0));
        assertNull(sam.sendApdu(0, new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}));
        sam.close(0);
    }

    @Test
    public void callsWithoutTheServiceReturnNullOrFalse() {
        // Calls must fail before the looper delivers the connection and after
        // onServiceDisconnected. They must also fail after destroy, even though the connection was
        // handed the reader again just before.
        assertCallsFail(bind(reader));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(READER);
        assertCallsFail(sam);
        connection.onServiceConnected(READER, reader);
        sam.destroy();
        assertCallsFail(sam);
    }

    @Test
    public void remoteExceptionsGiveNullOrFalse() {
        // Every transaction on this binder throws RemoteException, and CsSam must turn that into
        // the same null or false results.
        assertCallsFail(connect(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException();
            }
        }));
    }
}
