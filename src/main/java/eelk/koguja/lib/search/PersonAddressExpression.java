/*
 * Criteria of a person-address search; used only as the expression type argument of MPersonAddress.
 */
package eelk.koguja.lib.search;

public class PersonAddressExpression extends Expression
	{
	}
