// Stand-in server: the server logger, printing "[LEVEL] text", and plug-in loggers, adding "[Name] ".
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class ServerLog extends Logger {
    private final String prefix;

    /** The server logger. */
    ServerLog(StandInServer server) {
        super("StandIn", null);
        this.prefix = "";
        setLevel(Level.INFO);
        setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                StringBuilder text = new StringBuilder("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                server.print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** A plug-in's logger, handing its lines to the server logger. */
    ServerLog(String pluginName, Logger serverLogger) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        setParent(serverLogger);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
