// Stand-in for the monitoring agent: a message step, a title and its text.
package valvadex.lang.step;

public class MessageStep extends StepX {

	public final String title;
	public final String desc;

	public MessageStep(String title, String desc) {
		this.title = title;
		this.desc = desc;
	}

	public String toText() {
		return "message " + title + (desc == null ? "" : " {" + desc.trim().replace("\n", ", ") + "}");
	}
}
