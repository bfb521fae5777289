/*
 * Checks that a posted MdScanner scan opens CaptureActivity restricted to QR codes, and that its
 * reply carries the scanned text, or an empty text when the scan is cancelled.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MdScannerTest {
    /**
     * Posts the scan and checks the launched intent. It then hands resultCode and data back
     * through the Robolectric shadow as that activity's result, which lets the call with this id
     * reply.
     */
    static JSONObject scan(Device d, int resultCode, Intent data) throws Exception {
        String id = d.post("MdScanner", "scan", null);
        ShadowActivity.IntentForResult launched = d.launched();
        assertEquals(CaptureActivity.class.getName(), launched.intent.getComponent().getClassName());
        assertEquals("QR_CODE", launched.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(d.activity).receiveResult(launched.intent, resultCode, data);
        return d.reply(id).getJSONObject("data");
    }

    @Test
    public void scanResolvesTheScannedTextOrEmptyWhenCancelled() throws Exception {
        Device d = Device.start();
        assertEquals("ORDER-42", scan(d, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ORDER-42")).getString("text"));
        // A cancel with null data must still give an empty text rather than no text key, since
        // getString throws on a missing key.
        assertEquals("", scan(d, Activity.RESULT_CANCELED, null).getString("text"));
    }
}
