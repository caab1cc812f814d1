/*
 * Criteria of an address search; used only as the expression type argument of the address DAO.
 */
package eelk.koguja.lib.search;

public class AddressExpression extends Expression
	{
	}
