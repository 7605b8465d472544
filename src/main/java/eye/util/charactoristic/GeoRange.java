package eye.util.charactoristic;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation to tag geo-range values */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface GeoRange {}
