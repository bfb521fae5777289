package com.norvero.go.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; nothing in the project says what it does, so it has no methods. */
@CapacitorPlugin(name = "MdUpdate")
public class MdUpdatePlugin extends Plugin {}
