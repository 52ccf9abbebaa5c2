package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * Root context class for a finite state machine context hierarchy. Embodies the
 * notion of a current NamedState for the finite state machine.
 */
public abstract class StateMachineContext implements java.io.Serializable {
	/**
	 * Every field is transient. After deserialization, state, stream and changeSupport are null
	 * and debugEnabled is false.
	 */
	protected transient String contextName;

	/**
	 * The current NamedState of this context object representing the FSM.
	 * 
	 */
	protected transient NamedState state;

	/**
	 * Name of the transition currently being executed.
	 * 
	 */
	protected transient String transitionName;

	protected transient NamedState previousState;

	protected transient java.util.Stack stateStack;

	protected transient boolean debugEnabled;

	protected transient java.io.PrintStream debugStream;

	private transient java.beans.PropertyChangeSupport changeSupport;

	/**
	 * <p>
	 * StateMachineContext constructor.
	 * </p>
	 * 
	 * @param initState
	 *            a NamedState
	 */
	protected StateMachineContext(NamedState initState) {
		super();

		contextName = "FSMContext";

		state = initState;
		transitionName = "";
		previousState = null;
		stateStack = null;

		debugEnabled = false;
		// Debug output goes to System.err by default but stays off until setDebugEnabled(true).
		debugStream = System.err;

		changeSupport = new java.beans.PropertyChangeSupport(this);
	}

	/**
	 * <p>
	 * Sets the state to the argument NamedState. Fires a property change event
	 * on the "State" property.
	 * </p>
	 * 
	 * @param currentState
	 *            a NamedState
	 */
	public void setState(NamedState currentState) {
		// The debug line is printed before the switch, so the log names the state being entered.
		if (isDebugging())
			getDebugStream().println("ENTER STATE     : " + currentState.getName());

		// Remember the outgoing state, then notify listeners.
		if (state != null)
			previousState = state;
		// previousState keeps the last non-null state. After exitState, it already holds the
		// exited state and is not overwritten with null.
		state = currentState;
		// PropertyChangeSupport fires no event when old and new are equal and non-null, e.g.
		// re-entering the same state.
		changeSupport.firePropertyChange("State", previousState, state);
	}

	/**
	 * <p>
	 * Sets the PrintStream for debug output to the argument.
	 * </p>
	 * 
	 * @param debugStream
	 *            a PrintStream
	 */
	public void setDebugStream(java.io.PrintStream debugStream) {
		this.debugStream = debugStream;
	}

	/**
	 * <p>
	 * Enables or disables debugging of this context.
	 * </p>
	 * 
	 * @param enable
	 *            a boolean
	 */
	public void setDebugEnabled(boolean enable) {
		debugEnabled = enable;
	}

	/**
	 * <p>
	 * Determines if debugging is currently enabled.
	 * </p>
	 * 
	 * @return a boolean
	 */
	public boolean isDebugging() {
		// Needs both the flag and a stream, so setting the stream to null silences debugging even
		// when enabled.
		return debugEnabled && debugStream != null;
	}

	/**
	 * <p>
	 * Answers the PrintStream for debug output. If no explicit PrintStream has
	 * been set, return System.err.
	 * </p>
	 * 
	 * @return a PrintStream
	 */
	public java.io.PrintStream getDebugStream() {
		// The fallback only applies to callers that skip isDebugging.
		if (debugStream == null)
			return System.err;
		return debugStream;
	}

	/**
	 * <p>
	 * Answers the currently executing or pending transition for the attached
	 * finite state machine.
	 * </p>
	 * 
	 * @return a String
	 */
	public String getTransitionName() {
		return transitionName;
	}

	/**
	 * <p>
	 * Sets the state of this context to null.
	 * </p>
	 */
	public void exitState() {
		// The current state is cleared but remembered in previousState. Transitions dispatched
		// before the next setState find no state.
		previousState = state;
		state = null;
	}

}
