package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.common.CAFException;

import java.util.Locale;
import java.util.Vector;

/**
 *  This class is used to hold state information between the CAFActionHandler and CAFText, CAFCdata classes.
 */
class CAFActionHandlerData
{
    public SigningSession signingSession;   // signing session for !UNSIGND! actions
    public String passport;                 // passport for !UNSIGND! actions
    public Locale locale;                          // locale for pattern matching
    public Vector actions;                  // vector of the actions to do on the input
    public Vector values;                   // vector of the values
    public String component;                // name of the component loading the action handler

    /**
     * CAFActionHandlerData constructor.
     * @param ss The signing session object.
     * @param p The passport string. this doesn't get trimmed.
     */
    CAFActionHandlerData(SigningSession ss, String p)
    {
        signingSession = ss;
        passport = p;
        locale = null;
        actions = null;
        values = null;
        component = null;
    }
    
    /**
     * Get the action as a string in underbar format (ie: action1_value1_action2_value2).
     * value could be null
     */
    public String actionValuesAsString() throws CAFException
    {
        // Each action is paired with the value at the same index, so values must hold at least as
        // many entries as actions. A null value is appended as the text "null". For example,
        // actions [A,B] with values [x,y] give "A_x_B_y".
        StringBuffer buf = new StringBuffer(256);
        // A null actions vector yields an empty string.
        if (actions != null)
        {
            for (int i = 0; i < actions.size(); i++)
            {
                buf.append((String)actions.get(i));
                buf.append('_'); 
                buf.append((String)values.get(i));
                if (i < actions.size()-1)
                    buf.append('_');
            }
        }
        return buf.toString();
    }
}
