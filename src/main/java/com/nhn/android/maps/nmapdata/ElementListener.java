/*
 * Tracks the names of the open XML elements as a stack, with an empty string at the bottom, and
 * joins the innermost names into paths.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.util.Assertion;

import java.util.Stack;

public class ElementListener {

	private final Stack<String> elementStack;
	
	public ElementListener() {
		super();
		elementStack = new Stack<String>();
		elementStack.add("");
	}
	
	/**
	 * Joins levelDepth+1 names ending at the innermost with "___". With layer then name open,
	 * getPath(1) is "layer___name". The empty bottom entry adds nothing, so getPath(2) gives the
	 * same, and a depth past the bottom returns null.
	 */
	public String getPath(int levelDepth) {
		int top = elementStack.size() - 1;
		if (levelDepth == 0) {
			Assertion.checkBoundary(top, 0, elementStack.size());
			return elementStack.elementAt(top);
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = levelDepth; i >= 0; --i) {
			int key = top - i;
			
			if (key < 0 || key > top) {
				return null;
			}
			
			if (sb.length() > 0) {
				sb.append("___");
			}
			sb.append(elementStack.elementAt(key));
		}
		
		return sb.toString();
	}
	
	/**
	 * The element levelDepth levels up joined to its descendants down to the current one, as
	 * getPath builds it.
	 */
	public String getElementName(int levelDepth) {
		return getPath(levelDepth);
	}

	public void onStartElement(String element) {
		push(element);
	}

	public void onEndElement() {
		pop();
	}

	public void pop() {
		elementStack.pop();
	}
	
	public void push(String element) {
		elementStack.push(element);
	}
}
