package com.e1c.annotations;

import java.lang.annotation.Documented;

/** Stand-in: marks a parameter, field or result that may be null. */
@Documented
public @interface Nullable {
}
