/*
 * Hooks a listener into Log4j's root logger by reflection, so no compile-time Log4j dependency is
 * needed. attach builds a dynamic proxy implementing Log4j's Appender and backed by Handler, then
 * registers it on the root logger. Each event is unpacked through cached Method handles and passed
 * to the Lines callback. close clears the callback first, so events arriving during removal are
 * dropped, then removes the appender and asks ConsoleTap to forget it in the configuration.
 */
package eu.mc.sync.logic.services.console;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogTap implements AutoCloseable {

	public static final String APPENDER_PREFIX = "mc-sync-command-";

	/**
	 * Gives each tap a distinct appender name, such as mc-sync-command-1 and then -2, so several
	 * taps can coexist.
	 */
	private static final AtomicInteger NUMBERS = new AtomicInteger();

	private final Object root;
	private final Object appender;
	private final Class<?> appenderType;
	private final Handler handler;

	private LogTap(Object root, Object appender, Class<?> appenderType, Handler handler) {
		this.root = root;
		this.appender = appender;
		this.appenderType = appenderType;
		this.handler = handler;
	}

	public static LogTap attach(Lines run) {
		try {
			var coreLogger = Class.forName("org.apache.logging.log4j.core.Logger");
			var root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
			// Returns null when the root logger is not the Log4j core implementation.
			if (!coreLogger.isInstance(root)) return null;
			var appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
			var eventType = Class.forName("org.apache.logging.log4j.core.LogEvent");
			var messageType = Class.forName("org.apache.logging.log4j.message.Message");
			var handler = new Handler(run, APPENDER_PREFIX + NUMBERS.incrementAndGet(),
					eventType.getMethod("getLoggerName"), eventType.getMethod("getThreadName"),
					eventType.getMethod("getTimeMillis"), eventType.getMethod("getMessage"),
					messageType.getMethod("getFormattedMessage"),
					AppenderAnswers.silentErrorHandler(), AppenderAnswers.startedState());
			var proxy = Proxy.newProxyInstance(appenderType.getClassLoader(),
					new Class<?>[]{ appenderType }, handler);
			coreLogger.getMethod("addAppender", appenderType).invoke(root, proxy);
			return new LogTap(root, proxy, appenderType, handler);
		} catch (Exception | LinkageError e) {
			// A missing class or method, or a failed reflective call, yields null instead of an
			// exception.
			return null;
		}
	}

	@Override
	public void close() {
		handler.run = null;
		try {
			root.getClass().getMethod("removeAppender", appenderType).invoke(root, appender);
		} catch (Exception | LinkageError ignored) {
		}
		ConsoleTap.forgetInConfiguration(root, appender, handler.name);
	}

	static final class Handler implements InvocationHandler {

		private final String name;
		private final Method loggerName;
		private final Method threadName;
		private final Method timeMillis;
		private final Method message;
		private final Method formatted;
		private final Object errorHandler;
		private final Object startedState;

		/**
		 * volatile so that close on one thread stops appends on logging threads without locking.
		 */
		private volatile Lines run;

		Handler(Lines run,
				String name,
				Method loggerName,
				Method threadName,
				Method timeMillis,
				Method message,
				Method formatted,
				Object errorHandler,
				Object startedState) {
			this.run = run;
			this.name = name;
			this.loggerName = loggerName;
			this.threadName = threadName;
			this.timeMillis = timeMillis;
			this.message = message;
			this.formatted = formatted;
			this.errorHandler = errorHandler;
			this.startedState = startedState;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			var called = method.getName();
			if ("append".equals(called) && args != null && args.length == 1) {
				append(args[0]);
				return null;
			}
			if ("getName".equals(called) || "toString".equals(called)) return name;
			if ("isStarted".equals(called) || "ignoreExceptions".equals(called)) return Boolean.TRUE;
			if ("isStopped".equals(called)) return Boolean.FALSE;
			if ("getState".equals(called)) return startedState;
			if ("getHandler".equals(called)) return errorHandler;
			if ("equals".equals(called) && args != null && args.length == 1) return proxy == args[0];
			if ("hashCode".equals(called)) return System.identityHashCode(proxy);
			return AppenderAnswers.emptyAnswer(method.getReturnType());
		}

		void append(Object event) {
			// Reads the field once, so a concurrent close cannot null it between the check and the
			// call.
			var target = run;
			if (target == null || event == null) return;
			try {
				var logger = loggerName.invoke(event);
				var thread = threadName.invoke(event);
				var time = timeMillis.invoke(event);
				var text = message.invoke(event);
				var line = text == null ? null : formatted.invoke(text);
				// Events without a logger name, a Long timestamp or message text are skipped; a
				// null thread name becomes "null".
				if (logger == null || !(time instanceof Long) || line == null) return;
				target.line(logger.toString(), String.valueOf(thread), (Long) time, line.toString());
			} catch (Exception | LinkageError ignored) {
			}
		}
	}

	public interface Lines {

		/**
		 * Called from whichever thread Log4j appends on.
		 */
		void line(String loggerName, String threadName, long timeMillis, String text);
	}
}
