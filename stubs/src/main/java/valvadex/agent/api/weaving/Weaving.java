// Stand-in for the monitoring agent: marks a plug-in class as the twin of the library class of
// the same name; the agent's weaver (valvadex.agent.weave) merges it into that class as it loads.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weaving {
}
