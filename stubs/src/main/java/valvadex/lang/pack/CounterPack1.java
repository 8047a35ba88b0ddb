// Stand-in for the monitoring agent: the pack one counter pass fills and sends; the plug-in's task
// adds nothing to it, so it holds nothing here.
package valvadex.lang.pack;

public class CounterPack1 {
}
