package com.norvero.go;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host and plays the web page:
 *  mvn -B -q test -Dtest=AppHost [-Dcalls=FILE], FILE holding one {pluginId, methodName, options} a line. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Device device = Device.start();
        System.out.println("plugins: " + device.plugins());
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            System.out.println("> " + line);
            String id = device.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            // a listener gets no reply, only later events
            if (!"addListener".equals(call.getString("methodName")) && device.reply(id) == null)
                System.out.println("(no reply in 10 s)");
            for (JSONObject m : device.fresh()) System.out.println("< " + m);
        }
    }
}
