/*
 * Walks a message array by index: each constant supplies a start index, a step and a bound test.
 * EmailReader calls getFirstMessage once, then hasMoreMessages before each read and nextMessage
 * after it. BACKWARD starts at length-1, so an empty array gives -1 and stops at once.
 */
package com.mirotro.datapipeline.email;

import javax.mail.Message;

public enum EmailReadDirection {

	FORWARD {
		@Override
		public int getFirstMessage(Message[] messages) {
			return 0;
		}

		@Override
		public int nextMessage(int messageNumber) {
			return messageNumber + 1;
		}

		@Override
		public boolean hasMoreMessages(int messageNumber, Message[] messages) {
			return messageNumber < messages.length;
		}
	},
	BACKWARD {
		@Override
		public int getFirstMessage(Message[] messages) {
			return messages.length - 1;
		}

		@Override
		public int nextMessage(int messageNumber) {
			return messageNumber - 1;
		}

		@Override
		public boolean hasMoreMessages(int messageNumber, Message[] messages) {
			return messageNumber >= 0;
		}
	};

	public abstract int getFirstMessage(Message[] messages);

	public abstract int nextMessage(int messageNumber);

	public abstract boolean hasMoreMessages(int messageNumber, Message[] messages);

}
