/*
 * Hosts the Capacitor web app and registers this app's native plugins so the bridge can expose
 * them to JavaScript. Every registration happens in onCreate before the base class runs, which is
 * where BridgeActivity builds the bridge from the registered plugin list.
 */
package com.norvero.go;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.norvero.go.plugins.AppLauncherPlugin;
import com.norvero.go.plugins.MdBackupPlugin;
import com.norvero.go.plugins.MdGooglePlugin;
import com.norvero.go.plugins.MdLockPlugin;
import com.norvero.go.plugins.MdNotifyPlugin;
import com.norvero.go.plugins.MdPrintPlugin;
import com.norvero.go.plugins.MdScannerPlugin;
import com.norvero.go.plugins.MdSecurePlugin;
import com.norvero.go.plugins.MdUpdatePlugin;

public class MainActivity extends BridgeActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MdSecurePlugin.class);
        registerPlugin(MdPrintPlugin.class);
        registerPlugin(AppLauncherPlugin.class);   // emit appUrl deep links + native back handling
        registerPlugin(MdScannerPlugin.class);
        registerPlugin(MdGooglePlugin.class);      // native Google account + Drive authorization
        registerPlugin(MdLockPlugin.class);        // biometric lock + FLAG_SECURE
        registerPlugin(MdBackupPlugin.class);      // daily backup reminder via WorkManager
        registerPlugin(MdNotifyPlugin.class);
        registerPlugin(MdUpdatePlugin.class);
        // Must come after every registerPlugin call, because plugins registered once the bridge is
        // built would not be loaded into it.
        super.onCreate(savedInstanceState);

    }

}
