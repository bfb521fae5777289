package com.norvero.go.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import d.a_2;

import h5.p_2;
import h5.q_2;

@CapacitorPlugin(name = "MdScanner")
public class MdScannerPlugin extends Plugin {
    @ActivityCallback
    private void onScan(PluginCall call, a_2 result) {
        // With no saved call there is nobody to answer.
        if (call == null) return;
        p_2 scan = p_2.b(result.b(), result.a());
        JSObject out = new JSObject();
        // الإلغاء يعيد نصاً فارغاً لا رفضاً
        out.put("text", scan.a() == null ? "" : scan.a());
        call.resolve(out);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        q_2 integrator = new q_2();
        integrator.h("QR_CODE")
            .j("")
            .g(false)
            .i(false);
        // The string "onScan" must match the callback method name.
        startActivityForResult(call, integrator.c(getActivity()), "onScan");
    }
}
