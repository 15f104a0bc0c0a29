/*
 * Declares an empty class with no fields or methods.
 */
package com.norbevia.caf.rule;

public class CAFValidationFunction 
{

}
