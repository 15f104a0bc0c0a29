package com.norbevia.caf;

import java.util.Stack;

/**
 * Mutable parser state. Its fields are package-visible and read and written directly.
 */
class CAFParseContext
{
    // non secure contexts that we are in
    Stack m_states;
    int m_token;
    int m_nexttoken;

    int m_nextindex = -1;

    CAFParseContext()
    {
        m_states = new Stack();
        m_token = 0;
        m_nexttoken = 0;
    }
}
