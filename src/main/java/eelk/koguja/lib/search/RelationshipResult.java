/*
 * One row of relationship search output; used only as the result type argument of MRelationship.
 */
package eelk.koguja.lib.search;

public class RelationshipResult extends Result
{
}
