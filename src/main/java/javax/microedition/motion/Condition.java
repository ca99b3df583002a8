package javax.microedition.motion;

/**
 * A test on a channel's values; the operators compare a value with a condition's limit.
 */
public interface Condition {
	String OPERATOR_LESS =  "lt";
	String OPERATOR_GREATER =  "gt";
	String OPERATOR_EQUAL =  "eq";
	String OPERATOR_LESS_EQUAL =  "le";
	String OPERATOR_GREATER_EQUAL =  "ge";

	boolean isMet2(double N1);

	boolean isMet3(Object N1);
}
