package com.quavaren.wallaby.data;

/**
 * Something that can be shared as text: an optional subject, the message and its link.
 */
public interface Shareable {
	String getSubject();

	String getFullMessage();

	String getLink();
}
