/*
 * A Command that also carries a tooltip and a description, passing only label, type and priority
 * on to the Command constructor.
 */
import javax.microedition.lcdui.Command;

final class LabelledCommand extends Command {
    private final String hint = null;
    private final String description;
    private final String tooltip;

    public LabelledCommand(String unused, int commandType, int priority, String tooltip, String description, String label) {
        super(label, commandType, priority);
        this.tooltip = tooltip;
        this.description = description;
    }

    public LabelledCommand(String tooltip, String label, int commandType, int priority) {
        // The short form leaves description null.
        this(null, commandType, priority, tooltip, null, label);
    }

    /**
     * hint is fixed at null, so this returns null for every instance.
     */
    public final String getHint() {
        return this.hint;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getTooltip() {
        return this.tooltip;
    }
}
