/*
 * Criteria of a user search; used only as the expression type argument of MUser.
 */
package eelk.koguja.lib.search;

public class UserExpression extends Expression
	{
	}
