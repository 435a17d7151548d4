/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.i18n;

/**
 * The same texts as Lang under another name.
 */
public class LangMapping extends Lang {
}
