// Stand-in for a server's logging setup: log4j-core with java.util.logging bridged to it, as Spigot and Paper log.
package standin.server;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;

import org.bukkit.Bukkit;

/**
 * Sets up logging once per JVM: a log4j console appender writing "[HH:mm:ss LEVEL]: message" to
 * standard output, the JUL bridge on the JUL root logger (so plugin loggers reach log4j under their
 * own names, on the logging thread), and an appender that keeps each line in the running server's
 * transcript.
 */
final class Logging {

    private static boolean installed;

    private Logging() {
    }

    static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("standin-server");
        builder.add(builder.newAppender("Console", "Console").addAttribute("target", "SYSTEM_OUT")
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "[%d{HH:mm:ss} %level]: %msg%n%throwable")));
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("Console")));
        LoggerContext context = Configurator.initialize(builder.build());
        if (context == null || !"standin-server".equals(context.getConfiguration().getName())) {
            Configurator.reconfigure(builder.build());
            context = LoggerContext.getContext(false);
        }
        Configuration config = context.getConfiguration();
        Transcript transcript = new Transcript(PatternLayout.newBuilder().withPattern("[%level]: %msg").build());
        transcript.start();
        config.addAppender(transcript);
        config.getRootLogger().addAppender(transcript, null, null);
        context.updateLoggers();
        Log4jBridgeHandler.install(true, null, true);
    }

    /** Keeps each logged line, as the console shows it without the time, in the server's transcript. */
    private static final class Transcript extends AbstractAppender {

        Transcript(Layout<? extends Serializable> layout) {
            super("StandinTranscript", (Filter) null, layout, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            if (Bukkit.getServer() instanceof StandinServer) {
                ((StandinServer) Bukkit.getServer()).remember(getLayout().toSerializable(event).toString());
            }
        }
    }
}
