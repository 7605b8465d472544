package eye.util.charactoristic;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker is required */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
