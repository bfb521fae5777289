/*
 * Prints the current WebView page as an A4 document through the Android print service, using a job
 * name taken from the call.
 */
package com.norvero.go.plugins;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MdPrint")
public class MdPrintPlugin extends Plugin {
    // يطبع محتوى الـWebView الحالي على ورق A4، على خيط الواجهة
    @PluginMethod
    public void print(PluginCall call) {
        String name = call.getString("name", "NorveRo Go");
        // The WebView and its print adapter are used on the UI thread, so all work is posted
        // there. The call resolves once the print dialog is launched, not when the job finishes,
        // and any exception rejects with print_failed.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                pm.print(
                    name,
                    getBridge().getWebView().createPrintDocumentAdapter(name),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
                );
                call.resolve();
            } catch (Exception error) {
                call.reject("print_failed", error);
            }
        });
    }
}
