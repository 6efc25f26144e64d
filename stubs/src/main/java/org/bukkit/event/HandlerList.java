/*
 * Stand-in for the real server API: the registry of listeners, which the host fills on
 * registerEvents and reads when it calls an event.
 */
package org.bukkit.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** The registered listeners, each with the plugin that registered it. */
public final class HandlerList {

    /** Registered listeners in registration order; the host adds, calls and drops them. */
    public static final Map<Listener, Plugin> LISTENERS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HandlerList() {}

    /** Removes every handler of {@code listener}. */
    public static void unregisterAll(Listener listener) {
        LISTENERS.remove(listener);
    }
}
