/*
 * Defines the message keys looked up in the biservice resource bundle, each key an object whose
 * IMessageKey.ParamN interface fixes how many arguments its buildMessage method accepts. A shared
 * base class stores the key name and an optional error code and names the bundle file, while one
 * small subclass per arity from zero to ten forwards the key and its arguments, in order, to a new
 * Message. Callers such as IndexPage and ErrorTemplatePage hand these constants to Message to get
 * localized text.
 */
package com.ibm.bi.webapp;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Error messages and biservice.properties keys.
 *
 */
public class BiServiceError {

	/**
	 * String key names to be referenced by getter for message values.
	 * Static inner classes generic boilerplate code to allow up to ten params.
	 */
	public final static IMessageKey.Param0 SYSTEM_ERROR_TITLE = new MessageKey0Param("SYSTEM_ERROR_TITLE");
	/**
	 * Takes one argument: IndexPage passes the unrecognized template path, which the bundle text
	 * can then show.
	 */
	public final static IMessageKey.Param1 UNKNOWN_HTML_TEMPLATE = new MessageKey1Param("UNKNOWN_HTML_TEMPLATE");
	/**
	 * Used by IndexPage when the passport check returns a status that none of its switch cases
	 * handle.
	 */
	public final static IMessageKey.Param0 INVALID_PASSPORT_CHECK_RESPONSE = new MessageKey0Param("INVALID_PASSPORT_CHECK_RESPONSE");
	public final static IMessageKey.Param0 ERROR_RETRIEVING_SESSION_INFO = new MessageKey0Param("ERROR_RETRIEVING_SESSION_INFO");
	public final static IMessageKey.Param0 ERROR_RETRIEVING_LOGIN_INFO = new MessageKey0Param("ERROR_RETRIEVING_LOGIN_INFO");

	/**
	 * The name is both the bundle lookup key and the toString result, so logging a key prints the
	 * same string that is looked up.
	 */
	private static class MessageKey implements IMessageKey {
		private String name;
		/**
		 * Defaults to an empty string, so keys made with the one-argument constructor report ""
		 * from getErrorCode, never null.
		 */
		private String errorCode = "";

		public MessageKey(String name) {
			this.name = name;
		}
		
		/**
		 * Calls the one-argument constructor first because Java requires this(...) to be the first
		 * statement; errorCode is then overwritten with the supplied value.
		 */
		public MessageKey (String errorCode, String name) {
		    this( name );
			this.errorCode = errorCode;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getBundleFileName() {
			// Every key, whatever its arity, resolves against the same bundle named "biservice".
			return "biservice";
		}

		@Override
		public String getErrorCode() {
			return this.errorCode;
		}
	}
	
	/**
	 * Zero-argument key: buildMessage wraps only the key, so the bundle text is used without
	 * substitution.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
		public MessageKey0Param(String name) {
			super( name );
		}

		public MessageKey0Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage() {
			return new Message(this);
		}
	}
	
	/**
	 * One-argument key, the type of UNKNOWN_HTML_TEMPLATE: the argument goes to Message unchanged
	 * and in position zero.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
		public MessageKey1Param(String name) {
			super( name );
		}

		public MessageKey1Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0) {
			return new Message(this, arg0);
		}
	}

	/**
	 * From here to ten arguments each subclass repeats one pattern: the number in the class name
	 * equals the count of Object arguments that buildMessage passes, in the same order, to the
	 * Message constructor.
	 */
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
		public MessageKey2Param(String name) {
			super( name );
		}

		/**
		 * As in the base class, the error code comes first and the name second, the reverse of the
		 * order a reader might expect.
		 */
		public MessageKey2Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1) {
			return new Message(this, arg0, arg1);
		}

	}

	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		public MessageKey3Param(String name) {
			super( name );
		}

		public MessageKey3Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2) {
			return new Message(this, arg0, arg1, arg2);
		}
	}
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
		public MessageKey4Param(String name) {
			super( name );
		}

		public MessageKey4Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3) {
			return new Message(this, arg0, arg1, arg2, arg3);
		}
	}
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		public MessageKey5Param(String name) {
			super( name );
		}

		public MessageKey5Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4);
		}
	}
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
		public MessageKey6Param(String name) {
			super( name );
		}

		public MessageKey6Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5);
		}
	}
	
	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {
		public MessageKey7Param(String name) {
			super( name );
		}

		public MessageKey7Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
		}
	}
	
	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {
		public MessageKey8Param(String name) {
			super( name );
		}

		public MessageKey8Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}
	}
	
	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {
		public MessageKey9Param(String name) {
			super( name );
		}

		public MessageKey9Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
		}
	}
	
	/**
	 * Ten is the largest arity defined here, so a key whose text needs more substitutions has no
	 * matching type in this class.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {
		public MessageKey10Param(String name) {
			super( name );
		}

		public MessageKey10Param (String errorCode, String name) {
			super( errorCode, name );
		}

		@Override
		public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
			return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}
	}
	
}
