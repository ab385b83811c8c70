/*
 * String-keyed marker kept only in source; the compiler drops it from class files.
 */
package app.crypto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;

@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
public @interface LookupKey {
    String value();
}
