package com.ibm.bi.platform.commons.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A message of a resource bundle with its arguments, formatted with MessageFormat.
 */
public class Message
{
	private final IMessageKey key;
	private final Object[] args;

	public Message(IMessageKey key, Object... args)
	{
		this.key = key;
		this.args = args;
	}

	/** @return the message in the bundle's default language */
	public String getMessage()
	{
		return format(Locale.ROOT);
	}

	/** @return the message in the language of this server's default locale */
	public String getLocalizedMessage()
	{
		return format(Locale.getDefault());
	}

	private String format(Locale locale)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(key.getBundleFileName(), locale);
		return new MessageFormat(bundle.getString(key.getName()), locale).format(args);
	}

	@Override
	public String toString()
	{
		return getLocalizedMessage();
	}
}
