package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

import java.util.Vector;

/**
 * Interface which will be implemented by classes that can handle XSS 
 * protection actions.
 */
interface CAFIActionHandler
{
    /**
     * Performs XSS protection or unwrap action.
     *  
     * @param passport user's passport
     * @param actions ordered vector of actions to perform on user input
     * @param attributes ordered vector of HTML attributes where user 
     * input is found
     * @param data data being processed
     * @return the processed input value
     * @throws CAFException
     */
    String doActions( String passport, Vector actions, Vector attributes, CAFActionHandlerData data) throws CAFException;
}
