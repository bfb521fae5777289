/*
 * Opens a camera scanner for QR codes and returns the decoded text to JavaScript. scan starts the
 * scanner activity, and onScan, named by string, receives its result and resolves the saved call.
 */
package com.norvero.go.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.activity.result.ActivityResult;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

@CapacitorPlugin(name = "MdScanner")
public class MdScannerPlugin extends Plugin {
    @ActivityCallback
    private void onScan(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        ScanIntentResult scan = ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());
        JSObject out = new JSObject();
        // الإلغاء يعيد نصاً فارغاً لا رفضاً
        out.put("text", scan.getContents() == null ? "" : scan.getContents());
        call.resolve(out);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        ScanOptions options = new ScanOptions();
        // Restricts decoding to QR codes, shows no prompt text, stays silent and lets the screen
        // rotate.
        options.setDesiredBarcodeFormats("QR_CODE")
            .setPrompt("")
            .setBeepEnabled(false)
            .setOrientationLocked(false);
        // The string onScan must match the callback method's name; renaming one without the other
        // leaves the result undelivered.
        startActivityForResult(call, options.createScanIntent(getActivity()), "onScan");
    }
}
