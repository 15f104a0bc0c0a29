package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/**
 * The CAFBlock interface represents a block that
 * can be protected by the CAFProtector.
 * Implementations of this interface process the contents of
 * a block of data and prepare a variant to put back in the
 * original location of the block.
 */
interface CAFBlock
{

    /**
     * Protects the block contents.
     *
     * @param from Has the action handler which produces the contents
     * and actions of the block.
     * @param data The state holding the actions, action values, signing session
     * and passport used while doing the protection action.
     * @throws CAFException Any Exception must be reported
     * as a CAFException.
     * @returns The contents to be replaced in the original buffer.
     */
    String protect(CAFIActionHandler from, CAFActionHandlerData data)
        throws CAFException;


}
