/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Texts of the platform (lang/platform/zh-cn.properties) and of every plug-in
 * (lang/zh-cn.properties) on the class path; a key without a text gives the key.
 */
public class Lang {
	private static Properties texts;

	public static synchronized String get(String key) {
		if (texts == null) {
			texts = new Properties();
			try {
				for (String name : new String[] { "lang/platform/zh-cn.properties", "lang/zh-cn.properties" }) {
					Enumeration<URL> urls = Lang.class.getClassLoader().getResources(name);
					while (urls.hasMoreElements()) {
						try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
							texts.load(r);
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return texts.getProperty(key, key);
	}
}
