/*
 * Holds a fixed message and link to share; it never supplies a subject, so getSubject always
 * returns null.
 */
package com.quavaren.wallaby.data;

public class SimpleShareable implements Shareable {
	public final String _fullMessage;
	public final String _link;

	public SimpleShareable(final String fullMessage, final String link) {
		_fullMessage = fullMessage;
		_link = link;
	}
	
	@Override
	public final String getSubject() {
		return null;
	}

	@Override
	public final String getFullMessage() {
		return _fullMessage;
	}

	@Override
	public final String getLink() {
		return _link;
	}

}
