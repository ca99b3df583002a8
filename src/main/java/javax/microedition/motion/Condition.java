package javax.microedition.motion;

/**
 * Every operator constant is null, so the operators can't be told apart by value.
 */
public interface Condition {
	String OPERATOR_LESS =  null;
	String OPERATOR_GREATER =  null;
	String OPERATOR_EQUAL =  null;
	String OPERATOR_LESS_EQUAL =  null;
	String OPERATOR_GREATER_EQUAL =  null;

	boolean isMet2(double N1);

	boolean isMet3(Object N1);
}
