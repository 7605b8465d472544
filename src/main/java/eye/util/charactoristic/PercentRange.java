package eye.util.charactoristic;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation to tag a float as a percentage between 0 and 1 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PercentRange {
}
