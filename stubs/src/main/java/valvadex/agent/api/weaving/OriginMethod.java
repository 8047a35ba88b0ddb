// Stand-in for the monitoring agent: inside a woven method, stands for the original method's body.
package valvadex.agent.api.weaving;

public class OriginMethod {

	/**
	 * The weaver replaces each call with a call of the original method, passing the current values
	 * of this and the parameters; its result comes back boxed, null for void. Reached only in a
	 * class that was not woven.
	 */
	public static Object call() {
		throw new IllegalStateException("OriginMethod.call() outside a woven class");
	}
}
