package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * Base class of the states of the state machines, known by name.
 */
public abstract class NamedState implements java.io.Serializable {
	private final String name;

	protected NamedState(String name, int ordinal) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
