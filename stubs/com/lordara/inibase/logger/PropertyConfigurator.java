// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.inibase.logger;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the vendor's log configurator: the "inilog4j." keys are handed on to reload4j as
 * "log4j." keys; other keys are ignored.
 */
public class PropertyConfigurator {

    private static final String PREFIX = "inilog4j.";

    public static void configure(Properties props) {
        Properties log4j = new Properties();
        Iterator keys = props.stringPropertyNames().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.startsWith(PREFIX)) {
                log4j.setProperty("log4j." + key.substring(PREFIX.length()), props.getProperty(key));
            }
        }
        org.apache.log4j.PropertyConfigurator.configure(log4j);
    }
}
