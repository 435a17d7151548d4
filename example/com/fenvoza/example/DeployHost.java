/* Example host: does the platform's part of loading the deploy plug-in (not the platform's code). */
package com.fenvoza.example;

import com.fenvoza.contentcore.bl.SiteBL;
import com.fenvoza.contentcore.point.AfterStaticFileChange;
import com.fenvoza.framework.UIFacade;
import com.fenvoza.framework.annotation.Alias;
import com.fenvoza.framework.cache.CacheDataProvider;
import com.fenvoza.framework.cache.CacheManager;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.extend.AbstractExtendService;
import com.fenvoza.framework.extend.IExtendItem;
import com.fenvoza.framework.extend.plugin.AbstractPlugin;
import com.fenvoza.framework.i18n.LangMapping;
import com.fenvoza.framework.schedule.SystemTask;
import com.fenvoza.framework.ui.control.DataGridAction;
import com.fenvoza.framework.ui.control.TreeAction;
import com.fenvoza.framework.utility.Errorx;
import com.fenvoza.platform.ILogMenu;
import com.fenvoza.platform.privilege.AbstractMenuPriv;
import com.fenvoza.schema.ZCSite;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the plug-in from its descriptor, hands each class to its service, starts the plug-in and
 * then runs one command a line from standard input: "Alias.method Key=Value&Key=Value", "task" or
 * "publish PATH". At the end of input it stops the plug-in. Setting: cms.siteName, the current
 * site's name (default 主站).
 */
public class DeployHost {
	/**
	 * Class-path resource that load reads as a Properties file. Each key other than "id" and
	 * "class" decides how the comma-separated classes in its value are registered, and "class"
	 * names the plug-in class itself.
	 */
	public static final String Descriptor = "plugins/com.fenvoza.deploy.properties";

	/**
	 * Created and started only after every descriptor item has been registered. main stops it once
	 * standard input ends.
	 */
	public AbstractPlugin plugin;

	/**
	 * Filled from the "task" key. run("task") executes these in list order.
	 */
	public final List<SystemTask> tasks = new ArrayList<>();

	/**
	 * Filled from keys that begin with "action.". run("publish ...") hands each usable one the
	 * published path.
	 */
	public final List<AfterStaticFileChange> actions = new ArrayList<>();

	/**
	 * Maps a UI class's Alias value to the class. call makes a fresh instance for each command, so
	 * no facade state is carried from one command to the next.
	 */
	public final Mapx<String, Class<?>> facades = new Mapx<>();

	/**
	 * Holds one readable line per registered item, in the order the descriptor's keys were
	 * iterated. main prints these lines and the tests search their joined text.
	 */
	public final List<String> registered = new ArrayList<>();

	/**
	 * One answer of a UI method: status, message, response values and the bound or returned table.
	 */
	public static class Answer {
		/**
		 * Copied from facade.getStatus after the call. The tests expect 1 for an accepted add,
		 * edit or del and 0 for a refused one.
		 */
		public int status;

		public String message;

		public Mapx<String, Object> response;

		public DataTable table;

		/**
		 * Root node text when the method took a TreeAction; null for every other method.
		 */
		public String rootText;

		/**
		 * Starts as "" so that toString can test isEmpty without a null check.
		 */
		public String errors = "";

		@Override
		public String toString() {
			// Builds the header line first, then one key=value line per response entry, then
			// errors and root only when present, then the table as tab-separated rows. Every value
			// passes through text, so @{Key} placeholders appear translated.
			StringBuilder sb = new StringBuilder("status=" + status + " message=" + text(message) + "\n");
			for (String key : response.keySet()) {
				sb.append(key).append("=").append(text(response.get(key))).append("\n");
			}
			if (!errors.isEmpty()) {
				sb.append("errors=").append(errors).append("\n");
			}
			if (rootText != null) {
				sb.append("root=").append(text(rootText)).append("\n");
			}
			if (table != null) {
				sb.append(String.join("\t", table.getColumnNames())).append("\n");
				for (DataRow row : table) {
					// Reads each cell by column name in header order, so every row lines up under
					// the header line.
					for (int i = 0; i < table.getColumnNames().size(); i++) {
						sb.append(i > 0 ? "\t" : "").append(text(row.get(table.getColumnNames().get(i))));
					}
					sb.append("\n");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Puts @{Key} texts through LangMapping.
	 */
	public static String text(Object o) {
		// The group captures everything between "@{" and the next "}". For example, "Saved
		// @{Common.OK}!" becomes "Saved " plus LangMapping.get("Common.OK") plus "!". A null input
		// yields "".
		Matcher m = Pattern.compile("@\\{([^}]+)}").matcher(o == null ? "" : o.toString());
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement stops a "$" or "\" in the translated text from being read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(LangMapping.get(m.group(1))));
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * The order is fixed: read the descriptor, make sure the current site row exists, instantiate
	 * and register every listed class, and only then create and start the plug-in. This way start
	 * runs after all registrations.
	 */
	public static DeployHost load() throws Exception {
		DeployHost host = new DeployHost();
		Properties desc = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (InputStream in = DeployHost.class.getClassLoader().getResourceAsStream(Descriptor)) {
			desc.load(in);
		}
		ZCSite site = new ZCSite();
		site.setID(SiteBL.getCurrentSite());
		// When no row exists for the current site ID, one is inserted. Its name comes from
		// cms.siteName, so later code that reads the site, such as the tree root text, finds a
		// name.
		if (!site.fill()) {
			site.setName(System.getProperty("cms.siteName", "主站"));
			site.insert();
		}
		for (String key : desc.stringPropertyNames()) {
			String value = desc.getProperty(key);
			// These two keys describe the plug-in, not items. "class" is read after the loop.
			if (key.equals("id") || key.equals("class")) {
				continue;
			}
			for (String className : value.split(",")) {
				// Each listed class needs a no-argument constructor. The instance is made before
				// the key is examined, so even schema classes are instantiated.
				Object item = Class.forName(className).getDeclaredConstructor().newInstance();
				if (key.startsWith("extendService.")) {
					@SuppressWarnings("unchecked")
					Class<? extends AbstractExtendService<?>> service = (Class<? extends AbstractExtendService<?>>) Class.forName(key.substring(14));
					AbstractExtendService.findInstance(service).register((IExtendItem) item);
					host.registered.add("deploy type " + ((IExtendItem) item).getExtendItemID() + ": " + text(((IExtendItem) item).getExtendItemName()));
				} else if (key.equals("cacheProvider")) {
					CacheManager.register((CacheDataProvider) item);
					host.registered.add("cache provider " + ((CacheDataProvider) item).getExtendItemID());
				} else if (key.equals("task")) {
					host.tasks.add((SystemTask) item);
					host.registered.add("task " + ((SystemTask) item).getExtendItemID() + " (" + ((SystemTask) item).getDefaultCronExpression() + "): " + text(((SystemTask) item).getExtendItemName()));
				} else if (key.startsWith("action.")) {
					host.actions.add((AfterStaticFileChange) item);
					host.registered.add(key.substring(7) + " action " + className);
				} else if (key.equals("priv")) {
					// Privilege and log-menu items are only read for their ids and recorded in
					// registered. Nothing here registers them anywhere else.
					host.registered.add("privileges " + ((AbstractMenuPriv) item).getMenuID() + " " + ((AbstractMenuPriv) item).getItems().keySet());
				} else if (key.equals("logMenu")) {
					host.registered.add("log menu " + ((ILogMenu) item).getExtendItemID() + ": " + ((ILogMenu) item).getExtendItemName() + " " + ((ILogMenu) item).getDetailURL());
				} else if (key.equals("ui")) {
					// The class must carry @Alias. Its value is the part before the last dot of a
					// call command.
					host.facades.put(item.getClass().getAnnotation(Alias.class).value(), item.getClass());
					host.registered.add("UI " + item.getClass().getAnnotation(Alias.class).value());
				} else {
					// Any other key is recorded as a schema class, and the instance made above is
					// dropped.
					host.registered.add("schema " + className);
				}
			}
		}
		host.plugin = (AbstractPlugin) Class.forName(desc.getProperty("class")).getDeclaredConstructor().newInstance();
		host.plugin.start();
		return host;
	}

	/**
	 * Calls a UI method as the page's Ajax call would: "Alias.method Key=Value&Key=Value".
	 */
	public Answer call(String line) throws Exception {
		// Splits at the first run of whitespace into at most two parts: the command and its query
		// string.
		String[] parts = line.trim().split("\\s+", 2);
		Mapx<String, Object> request = new Mapx<>();
		if (parts.length > 1) {
			for (String pair : parts[1].split("&")) {
				String[] kv = pair.split("=", 2);
				// Both halves are URL-decoded as UTF-8, so "+" becomes a space and "%0A" a
				// newline. A pair without "=" maps its key to "".
				request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		// Splits at the last dot, so "DeployCompare.bindGrid" gives alias "DeployCompare" and
		// method "bindGrid". A command with no dot makes substring throw.
		String alias = parts[0].substring(0, parts[0].lastIndexOf('.'));
		String name = parts[0].substring(parts[0].lastIndexOf('.') + 1);
		Class<?> clazz = facades.get(alias);
		if (clazz == null) {
			throw new IllegalArgumentException("no UI " + alias);
		}
		UIFacade facade = (UIFacade) clazz.getDeclaredConstructor().newInstance();
		facade.setRequest(request);
		Answer answer = new Answer();
		// Uses the first public method with that name. Its argument is chosen from the first
		// parameter type: none, a DataGridAction built from the same request, or otherwise a new
		// TreeAction.
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name)) {
				Object arg = m.getParameterCount() == 0 ? null
						: m.getParameterTypes()[0] == DataGridAction.class ? new DataGridAction(request) : new TreeAction();
				Object result;
				try {
					result = arg == null ? m.invoke(facade) : m.invoke(facade, arg);
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception, so main prints the real cause rather
					// than the reflection wrapper.
					throw (Exception) e.getCause();
				}
				// The table comes from the action when one was passed; otherwise it is the
				// method's return value cast to DataTable.
				answer.table = arg instanceof DataGridAction ? ((DataGridAction) arg).getDataTable()
						: arg instanceof TreeAction ? ((TreeAction) arg).getDataTable() : (DataTable) result;
				answer.rootText = arg instanceof TreeAction ? ((TreeAction) arg).getRootText() : null;
				answer.status = facade.getStatus();
				answer.message = facade.getMessage();
				answer.response = facade.getResponse();
				answer.errors = Errorx.getAllMessage();
				return answer;
			}
		}
		// Reached only when no public method has the requested name.
		throw new IllegalArgumentException("no method " + parts[0]);
	}

	/**
	 * Runs one command line and gives what it printed.
	 */
	public String run(String line) throws Exception {
		// Matches only the exact word, which works because main passes the trimmed line.
		if (line.equals("task")) {
			for (SystemTask task : tasks) {
				task.execute();
			}
			return "task done";
		}
		if (line.startsWith("publish ")) {
			for (AfterStaticFileChange action : actions) {
				if (action.isUsable()) {
					// The path after the 8-character "publish " prefix is trimmed and passed with
					// the current site ID.
					action.execute(line.substring(8).trim(), SiteBL.getCurrentSite());
				}
			}
			return "published";
		}
		// Every other line is treated as a UI call, and its Answer is returned in toString form.
		return call(line).toString();
	}

	public static void main(String[] args) throws Exception {
		DeployHost host = load();
		for (String r : host.registered) {
			System.out.println("registered " + r);
		}
		System.out.println("plug-in started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines and lines starting with "#" are skipped. An exception from one command
			// is printed as "error: ..." and the loop goes on to the next line.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				System.out.println(host.run(line.trim()));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		host.plugin.stop();
		System.out.println("plug-in stopped");
		// System.exit ends the JVM after stop, even if other threads are still running.
		System.exit(0);
	}
}
