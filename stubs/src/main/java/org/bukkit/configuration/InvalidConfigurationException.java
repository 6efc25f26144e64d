/*
 * Stand-in for the real server API: a configuration file that is no valid YAML.
 */
package org.bukkit.configuration;

/** Thrown when a configuration cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
