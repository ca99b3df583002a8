/*
 * A command value whose label, type and priority are fixed at construction. Screen2 keeps commands
 * in a list and removes them through equals.
 */
package javax.microedition.androidwrapper;

public class Command {
	
	public int flags = 0;

	/**
	 * The constructor takes any int as the type, so these constants are not checked against it.
	 */
	public static final int COMMAND_TYPE_1 = 1;
	public static final int COMMAND_TYPE_2 = 2;
	public static final int COMMAND_TYPE_3 = 3;
	public static final int COMMAND_TYPE_4 = 4;
	public static final int COMMAND_TYPE_5 = 5;
	public static final int COMMAND_TYPE_6 = 6;
	public static final int COMMAND_TYPE_7 = 7;
	public static final int COMMAND_TYPE_8 = 8;		
	
	private String label;
	private int type;
	private int priority;
	
	public Command(String label, int commandType, int priority){
		this.label = label;
		this.type = commandType;
		this.priority = priority;
	}

	public Command(String label, String longLabel, int commandType, int priority){
		this(label, commandType, priority);
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getLongLabel(){
		return label;
	}
	
	public int getType(){
		return type;
	}
	
	public int getPriority(){
		return priority;
	}
	
	@Override
	public boolean equals(Object o){
		if (o == null) return false;
		if (!(o instanceof Command)) return false;
		Command c = (Command) o;
		if (c.type != this.type) return false;
		if (c.priority != this.priority) return false;
		if (c.label == null) return false;
		// Labels are compared as references, so two commands built from equal but distinct strings
		// are not equal. Screen2.removeCommand2 finds its match through this test.
		if (c.label != this.label) return false;
		return true;
	}
}
