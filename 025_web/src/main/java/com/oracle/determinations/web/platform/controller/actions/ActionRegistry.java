package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;

/**
 * A utility class which maps a passed action name to the implementation
 * of the corresponding Action.
 */
public final class ActionRegistry
{
	/**
	 * Gets the Action implementation identified by the name passed in.
	 * @param actionName The name of the Action.
	 * @return The Action implementation associated with the name passed in.
	 */
	public static Action getAction(final String actionName)
	{
		if (InvestigateAction.NAME.equals(actionName))
		{
			return new InvestigateAction();
		}
		else if ("save".equals(actionName))
		{
			return new SaveAction();
		}
		else if (LoadAction.NAME.equals(actionName))
		{
			return new LoadAction();
		}
		else if (DocumentAction.NAME.equals(actionName))
		{
			return new DocumentAction();
		}
		else if ("content".equals(actionName))
		{
			return new StaticContentAction();
                }
		else if ( "screen".equals(actionName))
		{
			return new ScreenAction();
		}
		else if ( "startsession".equals(actionName))
		{
			return new StartSessionAction();
		}
		else if ( actionName.equals("") || actionName.toLowerCase().equals("default"))
                {
                    return new StartSessionAction();
                }
		else if ( ImageAction.NAME.equals(actionName))
		{
			return new ImageAction();
                }
		else if ( "resources".equals(actionName))
		{
			return new ResourcesAction();
                }
		else if ( EndSessionAction.NAME.equals(actionName))
		{
			return new EndSessionAction();
                }
		else if ( CommentaryAction.NAME.equals(actionName))
		{
			return new CommentaryAction();
		}
		else if ( "remote.action".equals(actionName) )
		{
		    return new RemoteAction();
		}
		else if ( actionName.equals("") )
		{
			return new StartSessionAction();
		}
		else
		{
			throw new InvalidActionError(actionName);
		}
	}

	/**
	 * Converts an action class into a Haley Web URI action string.
	 * @param action The action to convert
	 * @return A Haley Web URI action string.
	 */
   public static String toString(final Action action)
   {
      if (action instanceof InvestigateAction)
      {
         return InvestigateAction.NAME;
      }
      else if (action instanceof ScreenAction)
      {
         return "screen";
      }
      else if (action instanceof StartSessionAction)
      {
         return "startsession";
      }
      throw new InvalidActionError(action.getClass().toString());
   }
}
