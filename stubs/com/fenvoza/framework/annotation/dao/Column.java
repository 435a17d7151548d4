/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.annotation.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * type: 7 long, 8 int, 1 text, 12 date.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	int type();

	int length() default 0;

	boolean mandatory() default false;

	boolean pk() default false;
}
