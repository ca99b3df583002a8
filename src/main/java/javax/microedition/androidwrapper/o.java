package javax.microedition.androidwrapper;

/**
 * The short name of Command, as the game's command handlers take it.
 */
public class o extends Command {

	public o(String label, int commandType, int priority) {
		super(label, commandType, priority);
	}
}
