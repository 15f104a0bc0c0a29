/*
 * Defines the message keys that web filters use to build localized messages, all bound to the
 * "webfilters" bundle. A private base key holds a name and an error code. One subclass per
 * argument count from zero to ten implements the matching IMessageKey.ParamN interface, and each
 * builds a Message from itself plus exactly that many arguments. The public constants at the end
 * are the only entry points; callers pick a constant and call its buildMessage with the arguments
 * its arity requires.
 */
package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class MessageKeys
{
	/**
	 * Shared state for every arity: the name serves as both getName and toString, and the bundle
	 * name is fixed, so subclasses differ only in how many arguments buildMessage accepts.
	 */
	private static class MessageKey implements IMessageKey
	{
		private String name;
		/**
		 * Keys built with the name-only constructor keep this empty default, so getErrorCode
		 * returns "" rather than null for them.
		 */
		private String errorCode="";

		public MessageKey(String name)
		{
			this.name = name;
		}

		/**
		 * The code comes first and the name second; the call delegates to the name constructor and
		 * then overwrites the empty default code.
		 */
		public MessageKey(String code, String name)
		{
			this(name);
			errorCode = code;
		}

		@Override
		public String toString()
		{
			return name;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getBundleFileName()
		{
			// Every key returns the same bundle whatever its name, so all keys here must be
			// defined in that one bundle.
			return "webfilters";
		}

		@Override
		public String getErrorCode()
		{
			return errorCode;
		};
	}

	/**
	 * Implementing IMessageKey.Param0 restricts callers to the no-argument buildMessage, so the
	 * argument count is checked at compile time rather than when the message is formatted.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{
		public MessageKey0Param(String name)
		{
			super(name);
		}

		public MessageKey0Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage()
		{
			// The key itself is passed to Message, which lets the message reach the name, bundle
			// and error code through the key.
			return new Message(this);
		}
	}

	/**
	 * Declaring the constant's type as IMessageKey.Param1 exposes only buildMessage(Object), so
	 * callers must supply exactly one argument.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{
		public MessageKey1Param(String name)
		{
			super(name);
		}

		public MessageKey1Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1)
		{
			return new Message(this, arg1);
		}
	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{
		public MessageKey2Param(String name)
		{
			super(name);
		}

		public MessageKey2Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2)
		{
			return new Message(this, arg1, arg2);
		}
	}


	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
	{
		public MessageKey3Param(String name)
		{
			super(name);
		}

		public MessageKey3Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3)
		{
			return new Message(this, arg1, arg2, arg3);
		}
	}


	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
	{
		public MessageKey4Param(String name)
		{
			super(name);
		}

		public MessageKey4Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4)
		{
			return new Message(this, arg1, arg2, arg3, arg4);
		}
	}

	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{
		public MessageKey5Param(String name)
		{
			super(name);
		}

		public MessageKey5Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5);
		}
	}

	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param(String name)
		{
			super(name);
		}

		public MessageKey6Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
				Object arg6)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
		}
	}

	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
	{
		public MessageKey7Param(String name)
		{
			super(name);
		}

		public MessageKey7Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
				Object arg6, Object arg7)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}
	}

	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
	{
		public MessageKey8Param(String name)
		{
			super(name);
		}

		public MessageKey8Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
				Object arg6, Object arg7, Object arg8)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
		}
	}

	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
	{
		public MessageKey9Param(String name)
		{
			super(name);
		}

		public MessageKey9Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
				Object arg6, Object arg7, Object arg8, Object arg9)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}
	}

	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
	{
		public MessageKey10Param(String name)
		{
			super(name);
		}

		public MessageKey10Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
				Object arg6, Object arg7, Object arg8, Object arg9,
				Object arg10)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
		}
	}

	/**
	 * Built with the name-only constructor, so its error code is the empty string and its name
	 * equals the constant's name.
	 */
	public static final IMessageKey.Param0 DISPATCHER_NOTREADY = new MessageKey0Param("DISPATCHER_NOTREADY");
	/**
	 * Calling PROXY_CONNECTION_FAILURE.buildMessage(x) yields new Message(key, x), with x as the
	 * single argument for the bundle text.
	 */
	public static final IMessageKey.Param1 PROXY_CONNECTION_FAILURE = new MessageKey1Param("PROXY_CONNECTION_FAILURE");
}
