// Stand-in for org.bukkit.configuration.InvalidConfigurationException (not the real Bukkit API): text that is not a readable configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
