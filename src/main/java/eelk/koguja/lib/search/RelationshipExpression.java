/*
 * Criteria of a relationship search; used only as the expression type argument of MRelationship.
 */
package eelk.koguja.lib.search;

public class RelationshipExpression extends Expression
	{
	}
