/*
 * Pairs one parsed Argument with the token stack left after parsing it, so getArguments gets both
 * back from a single getArgument call.
 */
package com.brarenex.proteus.utils;

import java.util.Map;
import java.util.Stack;

public class ArgumentEntry implements Map.Entry<Argument, Stack<String>> {
	private Argument _key;
	private Stack<String> _value;
	
	public ArgumentEntry(Argument key, Stack<String> value) {
		_key = key;
		_value = value;
	}
	
	@Override
	public Argument getKey() {
		return _key;
	}

	@Override
	public Stack<String> getValue() {
		return _value;
	}

	@Override
	public Stack<String> setValue(Stack<String> value) {
		_value = value;
		return _value;
	}
}
