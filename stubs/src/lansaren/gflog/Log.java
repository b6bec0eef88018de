// Stand-in for the maker's logging library: hands each message on to java.util.logging.
package lansaren.gflog;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void trace(String message) {
        logger.log(Level.FINEST, message);
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void fatal(String message) {
        logger.log(Level.SEVERE, "FATAL " + message);
    }
}
