package ae.mivovio.staysafe.stayathome.utils.precompile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//Use for documenting weakly referenced objects
@Retention(RetentionPolicy.CLASS)
public @interface Weak {
}
