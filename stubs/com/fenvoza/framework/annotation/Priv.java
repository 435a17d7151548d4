/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Priv {
	String value() default "";
}
