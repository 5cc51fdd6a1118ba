/*
 * Shared named loggers, each fetched once from LoggerFactory by name. Where each one's output goes
 * is decided by the logging configuration for that name. Handshake and record-data tracing use the
 * debug.ssl names.
 */
package cfca.sadk.tls.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

public final class Loggings {

    public static final Logger DEBUG = LoggerFactory.getLogger("debugLogger");

    public static final Logger INFO = LoggerFactory.getLogger("systemLogger");

    public static final Logger ERROR = LoggerFactory.getLogger("exceptionLogger");

    public static final Logger ENVIRONMENT = LoggerFactory.getLogger("environmentLogger");

    public static final Logger handshaker = LoggerFactory.getLogger("debug.ssl.handshaker");

    public static final Logger datashaker = LoggerFactory.getLogger("debug.ssl.datashaker");
}
