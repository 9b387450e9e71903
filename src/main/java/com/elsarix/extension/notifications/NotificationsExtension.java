package com.elsarix.extension.notifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class the AIR runtime instantiates for the notifications extension.
 */
public class NotificationsExtension implements FREExtension
{

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return new NotificationsContext();
	}

	@Override
	public void dispose()
	{
	}

}
